/*
 * Decides whether a navigation or redirect may move from one URL scheme to another, and picks the
 * URL to follow. Both public checks parse or resolve the target first, then share one scheme
 * table. The table allows staying on a scheme or moving from http to https, refuses https to http,
 * and throws for any scheme outside those two.
 */
package com.vallalor.http.redirect

import okhttp3.HttpUrl

/**
 * Redirect policy utility class
 *
 * Scheme should always be http or https
 */
class RedirectPolicy {
    companion object {
        /**
         * Make sure targetUrl scheme is valid
         */
        fun isSchemeChange(originalUrl: HttpUrl, targetUrl: String): Boolean {
            // An unparseable target gives false instead of an exception; only the schemes of
            // parsed URLs can reach the throwing branches.
            return HttpUrl.parse(targetUrl)?.let { navUrl ->
                validateSchemeChange(originalUrl.scheme(), navUrl.scheme())
            } ?: false
        }

        /**
         * Make sure resolved targetUrl scheme is valid
         */
        fun isSchemeChangeOnResolve(requestUrl: HttpUrl, location: String): Boolean {
            // Location is resolved against the request URL, so a relative value such as "/login"
            // takes on the request's scheme and counts as allowed.
            return requestUrl.resolve(location)?.let { navUrl ->
                validateSchemeChange(requestUrl.scheme(), navUrl.scheme())
            } ?: false
        }

        /**
         * Make sure scheme is valid
         */
        private fun validateSchemeChange(origScheme: String, navigationScheme: String): Boolean {
            return when (origScheme) {
                SchemeConstants.httpsScheme -> when (navigationScheme) {
                    "http" -> false
                    "https" -> true
                    else -> throw IllegalArgumentException("invalid scheme $navigationScheme")
                }
                SchemeConstants.httpScheme -> when (navigationScheme) {
                    "https" -> true
                    "http" -> true
                    else -> throw IllegalArgumentException("invalid scheme $navigationScheme")
                }
                else -> throw IllegalArgumentException("invalid scheme $origScheme")
            }
        }

        /**
         * Resolve url to be redirected
         */
        fun resolveRedirectUrl(origUrl: HttpUrl, url: HttpUrl?): HttpUrl {
            // A null url falls back to origUrl; a null result from UrlUtils.toRedirectUrl throws
            // NullPointerException through !!.
            return url?.let {
                UrlUtils.toRedirectUrl(it)!!
            } ?: origUrl
        }
    }
}
