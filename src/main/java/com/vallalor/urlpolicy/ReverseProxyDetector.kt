/*
 * Checks a server for a reverse proxy by requesting a fixed auth path once. The request does not
 * follow redirects, sends no stored cookies and keeps none. isReverseProxy hands the raw response
 * to isRedirectToProxy, which lowercases header names through collectHeaders. That method then
 * needs both a proxy-style redirect and the absence of the headers that isTableauServerResponse
 * looks for. isProxyRedirect runs its checks in order: status 302 or 303, a Location header, no
 * protocol switch, no same location, and finally a host check through TrustedHosts.
 */
package com.vallalor.urlpolicy

import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.http.redirect.UserAgent
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ReverseProxyDetector {
    /**
     * Core logic to detect if there is a reverse proxy configured
     */
    fun isReverseProxy(serverUrl: HttpUrl): Boolean {
        val resolvedUrl = serverUrl.resolve("/manual/auth?format=xml&api=0.31&:mobile=true")
            ?: throw TableauException(ErrorCode.INVALID_URL, "Could not create test url with $serverUrl")

        // With no cookies sent, an existing session can't change what the server answers.
        val noCookieJar: CookieJar = object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { }

            override fun loadForRequest(url: HttpUrl): List<Cookie> = ArrayList()
        }

        val addUserAgent = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestWUserAgent = chain.request().newBuilder()
                        .header("User-Agent", UserAgent.userAgent)
                        .build()
                return chain.proceed(requestWUserAgent)
            }
        }

        val request = Request.Builder().url(resolvedUrl).build()
        // Redirects are not followed, so the first 302 or 303 and its Location header can be
        // inspected; the network interceptor sets User-Agent on the request actually sent.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(noCookieJar)
            .addNetworkInterceptor(addUserAgent)
            .build()

        var response: Response? = null
        try {
            response = client.newCall(request).execute()
        } catch (e: Exception) {
            // Every failure is logged and then rethrown as a TableauException that carries the
            // cause.
            Logger.debug(LogCategory.NETWORK) { "Error when checking for proxy: ${e.message}" }

            throw TableauException("Tableau", ErrorCode.GENERAL_ERROR, "Error when checking for proxy with $serverUrl: ${e.message}", e)
        }

        // response is non-null here because the catch block always throws; it is closed after its
        // headers have been read.
        val isProxy = isRedirectToProxy(response!!)
        response.close()
        if (isProxy) {
            Logger.debug(LogCategory.NETWORK) { "Reverse Proxy detected" }
        } else if (!isProxy) {
            Logger.debug(LogCategory.NETWORK) { "No reverse proxy detected" }
        }

        return isProxy
    }

    internal fun isRedirectToProxy(response: Response): Boolean {
        val headers = collectHeaders(response)
        return isProxyRedirect(response, headers) && !isTableauServerResponse(headers)
    }

    internal fun hasNoLocation(allHeaderFieldsWithHeaderNameLowerCased: Map<String, String>): Boolean {
        // A missing header and an empty value both count as no Location.
        return allHeaderFieldsWithHeaderNameLowerCased["location"].isNullOrEmpty()
    }

    internal fun isProtocolSwitchRedirect(response: Response, allHeaderFieldsWithHeaderNameLowerCased: Map<String, String>): Boolean {
        // Only 302 qualifies; a 303 is never treated as a protocol switch.
        if (response.code() != 302) {
            return false
        }

        return allHeaderFieldsWithHeaderNameLowerCased["location"]?.let { location ->
            val locationUrl = HttpUrl.parse(location)
            locationUrl?.let {
                val requestUrl = response.request().url()
                return (!it.isHttps && requestUrl.isHttps) || (it.isHttps && !requestUrl.isHttps)
            }
        } ?: false
    }

    internal fun isProxyRedirect(response: Response, allHeaderFieldsWithHeaderNameLowerCased: Map<String, String>): Boolean {
        // Other statuses, such as 301 or 307, are never treated as proxy redirects.
        if (response.code() != 302 && response.code() != 303) {
            return false
        }

        if (hasNoLocation(allHeaderFieldsWithHeaderNameLowerCased)) {
            // Without a Location header, only a request path other than "/" counts as a proxy redirect
            val requestPath = response.request().url().encodedPath()
            // The probe's own path, /manual/auth, passes this test.
            return requestPath.isNotEmpty() && requestPath != "/"
        }

        if (isProtocolSwitchRedirect(response, allHeaderFieldsWithHeaderNameLowerCased)) {
            return false
        }

        val location = allHeaderFieldsWithHeaderNameLowerCased["location"] ?: ""
        val requestUrl = response.request().url()
        if (isSameLocation(requestUrl, location)) {
            return false
        }

        // A relative Location fails to parse and counts as a proxy; an absolute one counts unless
        // TrustedHosts recognises it.
        val resolvedUrl = HttpUrl.parse(location)
        return resolvedUrl?.let {
            !TrustedHosts.checker.isTableauUrl(it)
        } ?: true
    }

    internal fun isTableauServerResponse(allHeaderFieldsWithHeaderNameLowerCased: Map<String, String>): Boolean {
        allHeaderFieldsWithHeaderNameLowerCased["x-tableau"]?.let {
            // x-tableau needs an exact, case-sensitive match; otherwise the server header only has
            // to contain the substring somewhere.
            if (it == "Tableau Server") {
                return true
            }
        }

        return allHeaderFieldsWithHeaderNameLowerCased["server"]?.contains("Tableau") ?: false
    }

    internal fun isSameLocation(requestUri: HttpUrl, location: String): Boolean {
        HttpUrl.parse(location)?.let { locationUrl ->
            return locationUrl.uri().path == requestUri.uri().path
        }

        // A relative Location must resolve to the whole request URL, query included;
        // "/manual/auth" resolved against the probe URL drops the query and so does not match.
        return requestUri.resolve(location)?.let {
            it == requestUri
        } ?: false
    }

    internal fun collectHeaders(response: Response): Map<String, String> {
        val headers = HashMap<String, String>()
        for (name in response.headers().names()) {
            // Keys are lowercased for lookups; several values for one name reduce to the single
            // value that response.header returns.
            headers[name.toLowerCase()] = response.header(name) ?: ""
        }

        return headers
    }
}
