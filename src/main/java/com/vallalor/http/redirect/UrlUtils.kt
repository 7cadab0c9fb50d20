package com.vallalor.http.redirect

import okhttp3.HttpUrl

/**
 * Url helpers for redirects.
 */
object UrlUtils {
    /**
     * A redirect goes to the server at the url's origin (scheme, host and port), like the base url
     * the auth info client keeps; null when the origin does not parse.
     */
    fun toRedirectUrl(url: HttpUrl): HttpUrl? = url.originUrl()
}
