/*
 * Serves WebView loads in Robolectric tests with real HTTP requests made through OkHttp, and
 * reports each step to the view's WebViewClient. Every load takes a new navigation id. Each later
 * step, posted to the main looper or following a redirect or auth retry, compares that id with the
 * latest one and quietly stops if a newer load or stopLoading has come in. html and getUrl
 * describe only the last page actually shown, and submitForm and clickLink act on it.
 */
package standin

import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the WebView's renderer, which Robolectric does not have (use with
 * `@Config(shadows = [StandInWebView::class])`). Pages load over HTTP on the main looper, as a WebView
 * loads them: redirects go through `shouldOverrideUrlLoading`, the final page through `onPageStarted`
 * and `onPageFinished`, an HTTP auth challenge through `onReceivedHttpAuthRequest`, an untrusted
 * certificate through `onReceivedSslError`, a failed connection through `onReceivedError`. Cookies
 * live in the [CookieManager]. Scripts are not run. The test plays the user with [submitForm] and
 * [clickLink].
 */
@Implements(WebView::class)
class StandInWebView : ShadowWebView() {
    /**
     * The real WebView this shadow stands behind. It is the view passed back to every client
     * callback.
     */
    @field:RealObject
    private lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    /** Counts navigations; a navigation goes on only while it is the latest one. */
    private var navigation = 0
    private var current: String? = null

    /** The HTML of the page shown. */
    var html: String = ""
        private set

    @Implementation
    override fun loadUrl(url: String) = navigate(url, null)

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) = navigate(url, null)

    @Implementation
    fun postUrl(url: String, postData: ByteArray) = navigate(url, postData)

    @Implementation
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        // The id is taken at once, so a fetch still in flight for an older load is dropped.
        val id = ++navigation
        val page = if (encoding == "base64") String(Base64.decode(data, Base64.DEFAULT)) else data
        // The URL shown is a data: prefix with the MIME type and nothing after the comma, not the
        // data itself.
        main.post { show(id, "data:${mimeType ?: "text/html"},", page) }
    }

    @Implementation
    fun stopLoading() {
        // Bumping the counter with no new load cancels whatever is in flight, while the page
        // already shown stays.
        navigation++
    }

    @Implementation
    public override fun getUrl(): String? = current

    /** The user fills in the page's form with [values] (by field name) and sends it. */
    fun submitForm(values: Map<String, String>) {
        // Only the first form tag is used, and it must give method before action. If no tag
        // matches, the call fails with "no form".
        val form = Regex("<form[^>]*method=\"(\\w+)\"[^>]*action=\"([^\"]*)\"").find(html)
            ?: error("no form on $current")
        val body = FormBody.Builder()
        // Every named input and select anywhere in the page is sent, with an empty value when
        // values lacks its name. Names in values that the page does not have are not sent.
        Regex("<(?:input|select)[^>]*name=\"([^\"]+)\"").findAll(html).forEach {
            body.add(it.groupValues[1], values[it.groupValues[1]] ?: "")
        }
        val buffer = Buffer()
        body.build().writeTo(buffer)
        // The action is resolved against the current URL, so a relative action works. A page must
        // already be shown, or current is null and this throws.
        val action = HttpUrl.parse(current!!)!!.resolve(form.groupValues[2])!!.toString()
        navigate(action, buffer.readByteArray())
    }

    /** The user taps a link to [url]; a `target=_blank` link asks the chrome client for a window. */
    fun clickLink(url: String, newWindow: Boolean = false) {
        if (newWindow) {
            if (view.settings.supportMultipleWindows()) {
                // The hit test result is set first so that onCreateWindow can read the tapped URL
                // from it. Without multiple-window support the tap does nothing.
                setHitTestResult(createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
                webChromeClient?.onCreateWindow(view, false, true, Message.obtain(main))
            }
        } else if (!client().shouldOverrideUrlLoading(view, request(url, redirect = false))) {
            navigate(url, null)
        }
    }

    /** A page script opens a window with no link tapped, so the hit test gives no URL. */
    fun openWindowFromScript() {
        setHitTestResult(createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        webChromeClient?.onCreateWindow(view, false, false, Message.obtain(main))
    }

    /**
     * With no client set, a default WebViewClient takes the callbacks, so loads still go on.
     */
    private fun client(): WebViewClient = webViewClient ?: WebViewClient()

    private fun navigate(url: String, post: ByteArray?) {
        // javascript: URLs return before taking an id, so they do not cancel the load in progress.
        if (url.startsWith("javascript:")) return
        val id = ++navigation
        main.post {
            val target = HttpUrl.parse(url)
            // HttpUrl.parse gives null for anything but http or https, so such URLs are shown with
            // an empty page and no request.
            if (target == null) show(id, url, "") else fetch(id, target, post, null, 0)
        }
    }

    private fun fetch(id: Int, target: HttpUrl, post: ByteArray?, authorization: String?, hops: Int) {
        if (id != navigation) return
        val request = Request.Builder().url(target)
            .header("User-Agent", view.settings.userAgentString ?: "")
        // Cookies come from CookieManager, and Set-Cookie headers go back into it, so a session
        // carries across loads and is shared with the code under test.
        CookieManager.getInstance().getCookie(target.toString())?.let { request.header("Cookie", it) }
        authorization?.let { request.header("Authorization", it) }
        if (post != null) request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), post))
        // Each request gets its own trust manager, which records the chain the server showed for
        // the SSL error callback.
        val trust = RecordingTrust()
        val http = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .sslSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory, trust)
            .build()
        val response = try {
            http.newCall(request.build()).execute()
        } catch (e: SSLHandshakeException) {
            val certificate = trust.chain?.firstOrNull()
            // A handshake that reached a server certificate is reported as SSL_UNTRUSTED with that
            // certificate. One that failed before any certificate is reported as a handshake
            // error. Either way the load stops here.
            if (certificate != null) {
                client().onReceivedSslError(view, SslErrorHandler(), SslError(SslError.SSL_UNTRUSTED, certificate, target.toString()))
                return
            }
            @Suppress("DEPRECATION")
            client().onReceivedError(view, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, e.message, target.toString())
            return
        } catch (e: IOException) {
            @Suppress("DEPRECATION")
            client().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.message, target.toString())
            return
        }
        response.use {
            response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(target.toString(), it) }
            val location = response.header("Location")
            // hops counts the redirects followed. After 20, a further redirect response is shown
            // as a page instead of being followed.
            if (response.isRedirect && location != null && hops < 20) {
                val next = target.resolve(location)!!.let {
                    // A Location without a fragment keeps the redirecting URL's fragment. For
                    // example, /a#/signin redirected to /b goes on to /b#/signin.
                    if (it.fragment() == null && target.fragment() != null) it.newBuilder().fragment(target.fragment()).build() else it
                }
                // The client sees each redirect first and may take it over. The id is checked
                // again because that callback may itself have started a new load.
                if (client().shouldOverrideUrlLoading(view, request(next.toString(), redirect = true)) || id != navigation) return
                // Only 307 and 308 repeat the POST body. Other redirects go on as a bodiless GET,
                // and no Authorization is carried to the next hop.
                val keepBody = response.code() == 307 || response.code() == 308
                fetch(id, next, if (keepBody) post else null, null, hops + 1)
            } else if (response.code() == 401 && response.header("WWW-Authenticate") != null) {
                // The body is read now, while the response is still open, so that cancel can show
                // it later.
                val page = response.body()?.string() ?: ""
                // realm is null when the challenge names none.
                val realm = Regex("realm=\"([^\"]*)\"").find(response.header("WWW-Authenticate")!!)?.groupValues?.get(1)
                client().onReceivedHttpAuthRequest(view, object : HttpAuthHandler() {
                    override fun proceed(username: String, password: String) {
                        // proceed retries the same URL with Basic credentials and the same hop
                        // count, through the looper. The id check in fetch drops the retry if
                        // another load has begun meanwhile.
                        main.post { fetch(id, target, post, Credentials.basic(username, password), hops) }
                    }

                    override fun cancel() {
                        main.post { show(id, target.toString(), page) }
                    }
                }, target.host(), realm)
            } else {
                // Any other response is shown as the page, including an error status or a redirect
                // without a Location.
                show(id, target.toString(), response.body()?.string() ?: "")
            }
        }
    }

    private fun show(id: Int, url: String, page: String) {
        if (id != navigation) return
        // current and html are set before onPageStarted, so callbacks already see the new page.
        current = url
        html = page
        client().onPageStarted(view, url, null)
        // onPageStarted may have started another load, in which case onPageFinished is skipped for
        // this one.
        if (id != navigation) return
        client().onPageFinished(view, url)
    }

    /**
     * Every request handed to the client claims the main frame and GET, even for a form post. A
     * redirect has no gesture, while a tap has one.
     */
    private fun request(url: String, redirect: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = !redirect
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Checks certificates with the system's trusted roots, keeping the chain it was shown. */
    private class RecordingTrust : X509TrustManager {
        /**
         * The platform's default trust manager over the system roots; it makes the actual trust
         * decision.
         */
        private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        var chain: Array<X509Certificate>? = null

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            // The chain is stored before checking, so it is still there when the check throws.
            this.chain = chain
            system.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }
}
