/*
 * Runs blocking OkHttp calls and reports each outcome to a callback as a final URL, a body stream,
 * an interrupted-redirect flag or a TableauException. A network interceptor shared by all
 * instances sets the User-Agent and cancels calls on some redirects. It also cancels on responses
 * ReverseProxyDetector flags and records those in canceledUrls. execute maps status groups and
 * caught exceptions to error codes and consumes that record. fetchWithRedirects wraps execute and,
 * on a POST_REDIRECT error, replays the request once against the target carried in the error
 * message.
 */
package com.vallalor.http.redirect

import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.auth.cookie.CookieJarImpl
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.urlpolicy.ReverseProxyDetector
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.net.ssl.SSLException
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpFetcher(private val client: OkHttpClient) {
    constructor() : this(createClient())

    companion object {
        // Shared by every HttpFetcher and its interceptor: the interceptor adds a request URL
        // whose response ReverseProxyDetector flags, and execute removes it when its own request
        // URL matches, setting interruptedRedirect to true.
        val canceledUrls: HashSet<HttpUrl> = HashSet()

        private fun createCookieJar(): CookieJar = CookieJarImpl()

        // True for any non-303 response to a POST whatever its status, so callers check for the
        // 3xx group first: POST answered with 307 gives true, with 303 false, and a GET with 307
        // false.
        fun isPostRedirectResponse(response: Response): Boolean {
            val isPostRequest = response.request().method().equals("POST", true)
            val responseCode = response.code()
            return isPostRequest && responseCode != 303
        }

        // Each client gets a new cookie jar, and the interceptor is a network interceptor so it
        // sees every hop, including each redirect response.
        fun createClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .followSslRedirects(true)
                .addNetworkInterceptor(RedirectInterceptor())
                .cookieJar(
                    createCookieJar()
                )
                .build()
        }

        private class RedirectInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                    .newBuilder()
                    .header("User-Agent", UserAgent.androidVersion)
                    .build()
                val response = chain.proceed(request)
                // interrupt the original call before redirect
                if (HttpStatusClass.statusGroup(response.code()) == "3xx") {
                    val requestUrl = request.url()
                    val location = response.header("Location")
                    // With a Location header and isSchemeChangeOnResolve returning false the call
                    // is cancelled at once; otherwise only a non-303 answer to a POST cancels it.
                    // In every case the response itself is still returned.
                    if (location != null && RedirectPolicy.isSchemeChangeOnResolve(requestUrl, location).not()) {
                        chain.call().cancel()
                    } else {
                        Logger.debug(LogCategory.NETWORK) { "Checking ${response.code()} response for ${response.request().method()} request to ${response.request().url()}" }
                        if (isPostRedirectResponse(response)) {
                            chain.call().cancel()
                        } else {
                            Logger.debug(LogCategory.NETWORK) { "Not interrupting ${response.code()} response" }
                        }
                    }
                }

                // This runs for every status, not only 3xx, and records the URL before cancelling
                // so execute can flag the failure as an interrupted redirect.
                if (ReverseProxyDetector.isRedirectToProxy(response)) {
                    canceledUrls.add(request.url())
                    chain.call().cancel()
                }
                return response
            }
        }
    }

    fun fetch(
        url: HttpUrl,
        callback: (
            url: HttpUrl?,
            stream: InputStream?,
            interruptedRedirect: Boolean,
            error: TableauException?
        ) -> Unit
    ) {
        // Request.Builder defaults to GET, so fetch sends a plain GET with no replay of POST
        // redirects.
        val request = Request.Builder()
            .url(url)
            .build()
        execute(request, callback)
    }

    /*
     * Fetches url with request. If the server tries to redirect a POST request, this
     * method will check if follow redirects is set and will execute again if needed
     */
    fun fetchWithRedirects(
        request: Request,
        followRedirects: Boolean,
        callback: (
            url: HttpUrl?,
            stream: InputStream?,
            interruptedRedirect: Boolean,
            error: TableauException?
        ) -> Unit
    ) {

        // Only one replay happens: the inner execute hands its result straight to callback, so a
        // second POST redirect reaches the caller as a POST_REDIRECT error.
        execute(request) { url, stream, interruptedRedirect, error ->
            if (isPostRedirect(error) && followRedirects) {
                // The target is read back from the message execute wrote; if HttpUrl.parse rejects
                // it, the result is null and the INVALID_SERVER_RESPONSE error below wraps the
                // original one.
                val redirectRequest = parseRedirectUrl(error)?.let { redirectResponseUrl ->
                    Logger.debug(LogCategory.NETWORK) { "Following post redirect response to $redirectResponseUrl" }
                    // Method and body are kept, and Referer is added after headers() because
                    // headers() replaces the whole header set.
                    Request.Builder()
                        .url(redirectResponseUrl)
                        .method(request.method(), request.body())
                        .headers(redirectHeaders(request, redirectResponseUrl))
                        .addHeader("Referer", request.url().toString())
                        .build()
                }
                redirectRequest?.let {
                    execute(it) { url, stream, interruptedRedirect, error ->
                        callback(url, stream, interruptedRedirect, error)
                    }
                } ?: run {
                    callback(
                        null,
                        null,
                        false,
                        TableauException(
                            ErrorCode.INVALID_SERVER_RESPONSE,
                            "Failed to construct url from server redirect",
                            error
                        )
                    )
                }
            } else callback(url, stream, interruptedRedirect, error)
        }
    }

    fun execute(
        request: Request,
        callback: (
            url: HttpUrl?,
            stream: InputStream?,
            interruptedRedirect: Boolean,
            error: TableauException?
        ) -> Unit
    ) {
        @Suppress("TooGenericExceptionCaught")
        try {
            val response = client.newCall(request).execute()
            Logger.debug(LogCategory.NETWORK) { "response.url = ${response.request().url()}" }
            return when (HttpStatusClass.statusGroup(response.code())) {
                "1xx" -> callback(null, null, false, unexpectedResponseError(request, response))
                "2xx" -> {
                    // This is the URL of the last request OkHttp made, so after followed redirects
                    // it can differ from request.url(); the body is read fully into memory first.
                    val url = response.request()?.url()
                        ?: error("request of response is unexpectedly absent")
                    callback(
                        url,
                        ByteArrayInputStream(response.body()?.bytes()),
                        false,
                        null
                    )
                }
                "3xx" -> {
                    // The error message holds only the target URL string, which fetchWithRedirects
                    // parses back; any other 3xx goes through unexpectedResponseError.
                    if (isPostRedirectResponse(response)) {
                        response.close()
                        callback(
                            null,
                            null,
                            false,
                            TableauException(
                                ErrorCode.POST_REDIRECT,
                                response.redirectTarget().toString()
                            )
                        )
                    } else callback(
                        null,
                        null,
                        false,
                        unexpectedResponseError(request, response)
                    )
                }
                "4xx" -> {
                    // Only 401 gets its own code; every other 4xx, like 1xx, 5xx and codes outside
                    // 100..599, becomes UNEXPECTED_SERVER_RESPONSE.
                    when (response.code()) {
                        401 -> {
                            response.close()
                            callback(
                                null,
                                null,
                                false,
                                TableauException(
                                    ErrorCode.UNAUTHORIZED,
                                    "Unauthorized with Vendor Server"
                                )
                            )
                        }
                        else -> callback(
                            null, null, false,
                            unexpectedResponseError(request, response)
                        )
                    }
                }
                "5xx" -> callback(null, null, false, unexpectedResponseError(request, response))
                else -> callback(null, null, false, unexpectedResponseError(request, response))
            }
        } catch (e: Exception) {
            // Removing the entry keeps it from marking a later call to the same URL.
            var redirectInterrupted = false
            if (canceledUrls.contains(request.url())) {
                redirectInterrupted = true
                canceledUrls.remove(request.url())
            }
            // SSLException is tested first, so a certificate failure is never reported as a
            // redirect; a null cause prints as "null" and falls to the generic error.
            val error = when {
                e is SSLException -> TableauException(
                    ErrorCode.CERTIFICATE_ERROR,
                    "certificate error: ${e.message}", e
                )
                e.cause.toString().contains("Canceled") -> {
                    Analytics.trackEvent(AuthEvent.REDIRECT_FROM_HTTPS_TO_HTTP.desc)
                    TableauException(
                        ErrorCode.REDIRECT_ERROR,
                        "Redirect error. HTTPS->HTTP redirect is not supported", e
                    )
                }
                else -> TableauException(
                    ErrorCode.UNEXPECTED_SERVER_RESPONSE,
                    "failed to execute request: ${e.message}", e
                )
            }

            callback(null, null, redirectInterrupted, error)
        }
    }

    /**
     * Headers stay whole only when hosts match ignoring case; from a.example to b.example,
     * Authorization and Cookie are dropped and the rest kept. Ports and schemes are not compared.
     */
    private fun redirectHeaders(request: Request, target: HttpUrl): Headers {
        if (request.url().host().equals(target.host(), ignoreCase = true)) {
            return request.headers()
        }
        return request.headers().newBuilder()
            .removeAll("Authorization")
            .removeAll("Cookie")
            .build()
    }

    private fun parseRedirectUrl(redirectResponse: TableauException?): HttpUrl? {
        return redirectResponse?.message?.let { HttpUrl.parse(it) }
    }

    private fun isPostRedirect(error: TableauException?): Boolean {
        return error?.code == ErrorCode.POST_REDIRECT
    }

    @Throws(IOException::class)
    private fun unexpectedResponseError(req: Request, res: Response): TableauException {
        return TableauException(
            ErrorCode.UNEXPECTED_SERVER_RESPONSE,
            """
                    Unexpected HTTP response
                    request: ${req.url()}
                    code: ${res.code()}
                    message: ${res.message()}
                    body: ${res.body()?.string()}
                """.trimIndent().replace("\n", " ")
        )
    }
}
