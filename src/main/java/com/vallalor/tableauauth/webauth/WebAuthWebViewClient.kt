/*
 * Drives a WebView sign-in page and turns its navigation into one auth outcome for the
 * WebAuthCallbacks delegate. Each page start and finish goes through handleAuthUrl, which asks the
 * WebAuthSession whether the URL is the redirect target. When it is, deferResult stores an error
 * or the effective host and sends the WebView to about:blank, and only the finish of that blank
 * page calls finishAuth to report to the delegate. The result, finished and resetCount fields
 * carry this state across callbacks, and a repeated completion clears it up to five times. Other
 * callbacks forward errors and challenges to the delegate, open some links outside the WebView and
 * show a local page for SSL failures.
 */
package com.vallalor.tableauauth.webauth

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Base64
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.auth.R
import com.vallalor.auth.TableauException
import com.vallalor.http.redirect.RedirectPolicy
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.tableauauth.webauth.signin.SiteSelectionPolicy
import com.vallalor.tableauauth.webauth.signin.WebAuthUrlPolicy
import java.nio.charset.Charset
import okhttp3.HttpUrl

/**
 * WebAuth has a subtle WebView loading lifecycle that can trigger a false OAuth completion.
 *
 * WebView loads start off by loading an "about:blank" url.
 * - If that url is an OAuth completion url, we lack any signal to tell true completion from false
 * Later, the webview initiates the load for its initial url.
 *
 * Because there seems to be no reliable way to resume a disrupted WebView load, we settle on
 * retrying the entire login flow from scratch if we see this happening.
 *
 * Because there's no way to know whether we ever get the duplicate OAuth callback, we only terminate
 * the auth attempt after N restarts fail.
 *
 */

class WebAuthWebViewClient(
    private val webViewClientDelegate: WebAuthCallbacks,
    private val webAuthenticator: WebAuthSession
) : WebViewClient() {
    // Defer our final result so that WebView's lifecycle has time to terminate
    private var result: Any? = null
    /**
     * Set by finishAuth once the delegate has been given a result; resetAndContinue acts only
     * while it is true and clears it on each reset.
     */
    private var finished = false
    /**
     * Only ever incremented, so at most five resets happen during this client's lifetime before a
     * repeat yields the reset-limit error.
     */
    private var resetCount = 0
    /**
     * Back-press state, handed to the delegate and updated on each page start.
     */
    private var backPressed = true

    override fun onLoadResource(view: WebView?, url: String?) {
        Logger.trace(LogCategory.WEBVIEW) { "request.url = $url" }
        super.onLoadResource(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        Logger.debug(LogCategory.WEBVIEW) { "Webview finished loading $url" }
        super.onPageFinished(view, url)

        // The blank page is where deferResult lands, so its finish delivers the stored result;
        // while result is still null, as for the WebView's initial about:blank load, nothing is
        // reported.
        when {
            url.startsWith("about:blank") -> result?.let { finishAuth(it) }
            else -> {
                if (! RedirectPolicy.isSchemeChange(webAuthenticator.authUrl, url)) {
                    Analytics.trackEventWithProperties(AuthEvent.REDIRECT_FROM_HTTPS_TO_HTTP.desc,
                            mapOf(EventProperty.POSITION.desc to "WebView",
                                    EventProperty.CONTEXT.desc to webAuthenticator.baseUrl.toString()))
                    Logger.debug(LogCategory.WEBVIEW) { "HTTPS -> HTTP redirect detected. Original: ${webAuthenticator.authUrl} Target: $url" }
                }
                // Checks the finished URL with started set to false, the only case in which a
                // repeated completion can reset the state.
                handleAuthUrl(view, url, false)
                // The delegate's dialog is dismissed after every finished page other than
                // about:blank, whether or not that URL completed auth.
                webViewClientDelegate.dismissDialog()
            }
        }
    }
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        Logger.debug(LogCategory.WEBVIEW) { "Webview starts loading $url" }
        // The delegate gets the current back-press state, and its return value becomes the state
        // passed on the next page start.
        backPressed = webViewClientDelegate.handleBackPressed(backPressed)
        // Runs disableOpenIdScript in the page through a javascript: URL on every page start,
        // before the default handling and the completion check.
        view.loadUrl("javascript: $disableOpenIdScript")
        super.onPageStarted(view, url, favicon)
        // A completion seen at page start is deferred at once; started being true keeps
        // resetAndContinue from resetting on this call.
        handleAuthUrl(view, url, true)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        Logger.debug(LogCategory.WEBVIEW) { "onReceivedClientCertRequest url: ${view?.url}" }
        // A non-null request is handed to the delegate, which then owns answering it; a null one
        // gets the default handling.
        if (request != null) {
            webViewClientDelegate.onClientCertRequest(request)
        } else {
            super.onReceivedClientCertRequest(view, request)
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Logger.debug(LogCategory.WEBVIEW) { "onReceivedError url: $failingUrl, errorCode: $errorCode -> $description" }
        // The delegate receives the legacy error code and description unchanged; the page itself
        // is not replaced.
        webViewClientDelegate.onReceivedError(errorCode, description)
    }

    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        // Only a non-null handler reaches the delegate, which must then proceed or cancel it.
        if (handler != null) {
            Logger.debug(LogCategory.WEBVIEW) { "HttpAuthRequest received" }
            webViewClientDelegate.onHttpAuthRequest(handler)
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        Logger.debug(LogCategory.WEBVIEW) { "receivedSslError for url: ${error?.url}, error: ${error?.toString()}" }
        // With both view and error present, the delegate learns the primary SSL error code and the
        // WebView shows a local page joining two resource strings, the second formatted with the
        // failing URL.
        if (view != null && error != null) {
            webViewClientDelegate.onReceivedError(error.primaryError, "SSL Error")
            val errorString = "%s<br><br>%s".format(webViewClientDelegate.hostContext?.getString(R.string.ssl_error_message),
                    webViewClientDelegate.hostContext?.getString(R.string.secure_connection_error_message, error.url))
            loadErrorPage(view, errorString)
        }
        // The handler is cancelled whether or not the error page was shown, so the request with
        // the certificate error does not proceed.
        handler?.cancel()
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Analytics.trackEventWithProperties(AuthEvent.WEB_VIEW_EVENT.desc,
            mapOf(EventProperty.TYPE.desc to "OnRenderProcessGone"))
        // didCrash and rendererPriorityAtExit come from the API 26 detail object, matching the
        // TargetApi annotation; a null detail prints null for both.
        val errorString = "WebView OnRenderProcessGone: ${detail?.didCrash()} : ${detail?.rendererPriorityAtExit()}"
        Logger.info (LogCategory.WEBVIEW) { errorString }
        webViewClientDelegate.onAuthError(TableauException(ErrorCode.APPLICATION_CANCELED, errorString))
        // Returning true tells WebView the app handled the lost renderer, so the app process is
        // not killed; the sign-in is ended through onAuthError with APPLICATION_CANCELED.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Logger.info(LogCategory.WEBVIEW) { "Being asked for ${request?.url}" }

        if (request != null) {
            val url: Uri = request.url

            // A logininfo.xml link is swallowed by returning true; a URL without a last segment
            // compares false against true and passes on.
            if (url.lastPathSegment?.endsWith("logininfo.xml") == true) {
                Logger.debug(LogCategory.WEBVIEW) { "logininfo.xml detected" }
                return true
            }

            // OkHttp's HttpUrl.parse yields null for non-http(s) or malformed URLs, so those skip
            // the checks below and get the default handling.
            HttpUrl.parse(request.url.toString())?.let { reqUrl ->
                if (view?.context != null && webAuthenticator is WebAuthUrlPolicy) {
                    // Only a session that also implements WebAuthUrlPolicy can route URLs out; a
                    // matching URL goes to CustomTabLauncher and is kept out of the WebView.
                    if (webAuthenticator.isOpenExternal(reqUrl)) {
                        val launcher = CustomTabLauncher(webAuthenticator, view.context)
                        launcher.openInCustomTab(reqUrl)
                        return true
                    }
                }

                val oldResult = this.result
                // Once a success is stored, a new load of the redirect URL whose path matches that
                // result's URL fragment is blocked and the success is deferred again; a stored
                // fragment /site/acme/home matches a loading path /t/acme.
                if (oldResult is EffectiveHost) {
                    // This check should avoid the WebView loading the same URL over and over.
                    // Note: *** make sure the shouldOverrideUrlLoading() trigger raised is for the same url referenced in result ***
                    if (webAuthenticator.isRedirectUrl(reqUrl)) {
                        val oldResultPath = oldResult.effectiveHostUrl.encodedFragment()
                        val loadingPath = reqUrl.encodedPath()
                        if (matchesPath(oldResultPath, loadingPath)) {
                            Logger.info(LogCategory.WEBVIEW) { "overriding previously seen auth completion url ${oldResult.effectiveHostUrl}" }
                            if (view != null) {
                                deferResult(view, webAuthenticator.effectiveHost)
                            }
                            return true
                        }
                    }
                }
            }
        }

        // Any other navigation falls to the default handling, which lets the WebView load the URL
        // itself.
        return super.shouldOverrideUrlLoading(view, request)
    }

    private fun resetAndContinue(view: WebView, urlText: String, started: Boolean) {
        // Nothing is reset until finishAuth has delivered a result; a completion that is deferred
        // but not yet finished is left alone.
        if (!finished)
            return
        if (started) {
            // When we detect a started load of a full auth url, don't trigger any extra loads.
            return
        }
        // With resetCount 0 to 4, the stored result and finished flag are cleared so the next
        // redirect yields a fresh result; on the sixth repeat, with resetCount at 5, the
        // reset-limit error is deferred instead.
        if (resetCount < 5) {
            Logger.debug(LogCategory.WEBVIEW) { "*** Auth continue loading $resetCount with $urlText" }
            result = null
            finished = false
            resetCount += 1
        } else {
            Logger.debug(LogCategory.WEBVIEW) { "*** Auth maximum reset reached. returning error" }
            deferResult(
                view,
                TableauException("Tableau", ErrorCode.GENERAL_ERROR, "Maximum reset reached")
            )
        }
    }

    /**
     * A null fragment never matches. Otherwise a path longer than one character matches when it
     * prefixes the fragment, so /site/acme matches /site/acme/views while a bare / never matches
     * through this test.
     */
    fun matchesPath(oldResultPath: String?, path: String): Boolean {
        if (oldResultPath == null) {
            return false
        }

        // Classic case of unwanted target matching redirect
        if (path.length > 1 && oldResultPath.startsWith(path)) {
            return true
        }

        /*
        Special next-gen case where the loading path lacks the "/site" portion of the real path.
         */
        if (path.startsWith("/t/")) {
            // Strips /site from the fragment and /t from the path before the prefix test, so
            // /site/acme/views and /t/acme compare as /acme/views and /acme.
            if (oldResultPath.removePrefix("/site").startsWith(path.removePrefix("/t"))) {
                return true
            }
        }
        return false
    }

    private fun loadErrorPage(view: WebView, errorString: String) {
        val htmlData = """
                <html>
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <style type="text/css">
                    body{
                        font-size: 18px;
                        padding: 30% 10%;
                        text-align: center;
                        font-family: -apple-system, BlinkMacSystemFont, "Segoe UI",
                             Roboto, Helvetica, Arial, sans-serif,
                             "Apple Color Emoji", "Segoe UI Emoji", "Segoe UI Symbol";
                    }
                    </style>
                    <body>$errorString</body>
                </html>
                """.trimIndent()
        // The page is encoded as Base64 without padding from the platform default charset,
        // matching the base64 encoding passed to loadData.
        val base64HtmlData = Base64.encodeToString(htmlData.toByteArray(Charset.defaultCharset()),
                Base64.NO_PADDING)
        view.stopLoading()
        view.loadData(base64HtmlData, "text/html", "base64")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Logger.debug (LogCategory.WEBVIEW) { "onReceivedError for request: ${request?.url}, error: ${error?.errorCode} -> ${error?.description}" }
        // This overload can fire for any resource request, not just the main page; only a non-null
        // error reaches the delegate.
        if (error != null) {
            webViewClientDelegate.onReceivedError(error.errorCode, error.description.toString())
        }
    }

    /**
     * For the redirect target the order of checks matters: an error held by the session wins, then
     * an already stored result goes to resetAndContinue, then an UnCLS sign-in on a trusted host
     * in another pod gives ONLINE_SITE_DIFFERENT_POD, and only otherwise is the effective host
     * taken as success.
     */
    private fun handleAuthUrl(view: WebView, urlText: String, started: Boolean) {
        try {
            val url: HttpUrl? = HttpUrl.parse(urlText)
            when {
                webAuthenticator.isRedirectUrl(url) -> {
                    when {
                        webAuthenticator.error != null -> {
                            Logger.debug(LogCategory.WEBVIEW) { "*** Auth completed with auth error from $urlText" }
                            deferResult(view, webAuthenticator.error!!)
                        }
                        result != null -> {
                            Logger.debug(LogCategory.WEBVIEW) { "*** skipping Auth completed due to non-null result from $urlText" }
                            resetAndContinue(view, urlText, started)
                        }
                        isOtherPodSite(webAuthenticator.authUrl, url) -> {
                            Logger.info(LogCategory.WEBVIEW) { "*** Auth completed for online site in a different pod with UnCLS - $urlText" }
                            deferResult(
                                view,
                                TableauException(
                                    ErrorCode.ONLINE_SITE_DIFFERENT_POD,
                                    url.toString()
                                )
                            )
                        }
                        else -> {
                            // Auth complete but we lack an error. Take it as success
                            Logger.info(LogCategory.WEBVIEW) { "*** Auth completed with $urlText" }
                            deferResult(view, webAuthenticator.effectiveHost)
                        }
                    }
                }
                else -> {
                    Logger.debug(LogCategory.WEBVIEW) { "*** Auth in progress with $urlText" }
                }
            }
        }
        catch(e: Exception) {
            // Any exception from parsing or the session's checks is deferred as a GENERAL_ERROR
            // carrying the exception as its cause.
            Logger.info(LogCategory.WEBVIEW) { "*** Auth completed with error: TableauErrorCode.GENERAL_ERROR > $e" }
            deferResult(view, TableauException(ErrorCode.GENERAL_ERROR, e.toString(), e))
        }
    }

    /**
     * True only for a parsed effective URL, a session signed in with UnCLS, an auth URL on a
     * trusted host, and the two URLs in different pods.
     */
    private fun isOtherPodSite(url: HttpUrl, effectiveUrl: HttpUrl?): Boolean {
        if (effectiveUrl == null || !isOpenIdAuthentication()) return false

        return TrustedHosts.isTrusted(url) && ! TrustedHosts.isSamePod(url, effectiveUrl)
    }

    /**
     * A session that is not a SiteSelectionPolicy counts as not signed in with UnCLS.
     */
    private fun isOpenIdAuthentication() = (webAuthenticator as? SiteSelectionPolicy)?.isAuthenticatedWithUnCLS == true

    /**
     * The outcome reaches the delegate only when the about:blank load finishes; a second call
     * before then overwrites the stored value.
     */
    private fun deferResult(view: WebView, result: Any?) {
        this.result = result
        view.stopLoading()
        view.loadUrl("about:blank")
    }

    private fun finishAuth(result: Any) {
        Logger.info(LogCategory.WEBVIEW) { "WebAuth finished with result" }

        // TableauException goes to onAuthError and EffectiveHost to onNavigationRequest; any other
        // value becomes an error naming it. finished is set only after the delegate call, which
        // enables later resets.
        when (result) {
            is TableauException -> webViewClientDelegate.onAuthError(result)
            is EffectiveHost -> webViewClientDelegate.onNavigationRequest(result)
            else -> {
                webViewClientDelegate.onAuthError(TableauException("Unexpected finish with result $result"))
            }
        }
        finished = true
    }

    /**
     * On a #/signin route, finds the page's AngularJS ServerService and makes
     * isAuthenticationOpenId return false, polling every 50 ms until the service exists; on other
     * routes it does nothing and does not poll.
     */
    private var disableOpenIdScript = """
        function disableOpenID() {
            console.log("checking for serverservice...");
            if (location.hash.startsWith('#/signin')) {
                var reschedule = true;

                if (typeof angular !== 'undefined') {
                    var el = angular.element('#ng-app');
                    if (el) {
                        var injector = el.injector();
                        if (injector) {
                            var server = injector.get('ServerService');
                            if (server != null) {
                                server.isAuthenticationOpenId = function() { return false };
                                reschedule = false;
                            }
                        }
                    }
                }

                if (reschedule) {
                    setTimeout(disableOpenID, 50);
                }
            }
        }

        disableOpenID();
    """.trimIndent()

}
