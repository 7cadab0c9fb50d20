/*
 * Decides whether a URL belongs to the online service by exact match against a fixed host set, a
 * subdomain of one of those hosts, or an internal-domain pattern. parseServerUrl turns raw user
 * input into an HttpUrl and moves such service URLs from http to https. The Checker object and the
 * wrapper methods all reduce to isOnlineServiceUrl or isSameSite.
 */
package com.vallalor.http.redirect

import java.util.Collections
import okhttp3.HttpUrl

class TrustedHosts {
    companion object {
        private const val prodHost: String = "online.vendor.example"
        private const val legacyHost: String = "online.vendor-legacy.example"
        private const val stagingHost: String = "online-stage.vendor.example"
        private val trustedHostSet: Set<String> =
            Collections.unmodifiableSet(setOf(prodHost, legacyHost, stagingHost))
        private var trustedHosts = trustedHostSet

        @Throws(IllegalArgumentException::class)
        fun parseServerUrl(serverUri: String): HttpUrl {
            var url = HttpUrl.parse(serverUri)
            if (url == null) {
                // Input without a scheme, such as "host.example/path", fails the first parse, so
                // it is retried with SchemeConstants.httpsPrefix prepended; only a second failure
                // throws.
                url = HttpUrl.parse(SchemeConstants.httpsPrefix + serverUri)
                if (url == null) {
                    throw IllegalArgumentException("Couldn't parse $serverUri.")
                }
            }
            // Only service URLs get their scheme changed; other hosts keep the scheme given.
            return if (isOnlineServiceUrl(url)) {
                normalizeScheme(url)
            } else {
                url
            }
        }

        /**
         * Hosts match when equal or when either is a dot-separated subdomain of the other, so
         * a.b.example matches b.example but ab.example does not; the equality test is
         * case-sensitive while isSubdomainOf ignores case.
         */
        fun isSameSite(urlX: HttpUrl, urlY: HttpUrl): Boolean {
            return urlX.host() == urlY.host() ||
                isSubdomainOf(urlX.host(), urlY.host()) || isSubdomainOf(
                urlY.host(),
                urlX.host()
            )
        }

        fun isOnlineServiceUrl(normalizedUrl: HttpUrl) =
            isTrustedHost(normalizedUrl) || isTrustedSubdomain(normalizedUrl) || isInternalHost(
                normalizedUrl
            )

        private fun isTrustedHost(url: HttpUrl) = trustedHosts.contains(url.host())

        private fun normalizeScheme(url: HttpUrl): HttpUrl {
            var normalizedUrl = url
            if (url.scheme() == SchemeConstants.httpScheme) {
                normalizedUrl = url.newBuilder().scheme(SchemeConstants.httpsScheme).build()
            }
            return normalizedUrl
        }

        private fun isInternalHost(url: HttpUrl) =
            url.host().contains("online") && url.host().endsWith(".vendor-internal.example")

        /**
         * The leading dot requires a label boundary, so a host that only ends with a trusted
         * host's text is not accepted.
         */
        private fun isTrustedSubdomain(url: HttpUrl) =
            trustedHosts.any { url.host().endsWith(".$it") }

        // True when host ends with a dot followed by otherHost.
        private fun isSubdomainOf(host: String, otherHost: String): Boolean {
            // This guard keeps substring from getting a negative end index; for x.b.example
            // against b.example the leftover prefix is "x.", which ends with a dot, while equal
            // hosts leave "" and give false.
            if (host.length < otherHost.length) {
                return false
            }
            return host.endsWith(otherHost, ignoreCase = true) && (host.substring(0, host.length - otherHost.length).endsWith("."))
        }

        fun getTrustedHosts(): Set<String> = trustedHosts

        fun isTrusted(url: HttpUrl): Boolean = isOnlineServiceUrl(url)

        fun isSamePod(urlX: HttpUrl, urlY: HttpUrl): Boolean = isSameSite(urlX, urlY)

        /**
         * The host checks under the names the sign-in code calls them by.
         */
        val checker = Checker

        object Checker {
            @Throws(IllegalArgumentException::class)
            fun normalize(serverUri: String): HttpUrl = parseServerUrl(serverUri)

            fun isTrusted(url: HttpUrl): Boolean = isOnlineServiceUrl(url)

            fun isTableauUrl(url: HttpUrl): Boolean = isOnlineServiceUrl(url)

            fun isHostedService(url: HttpUrl): Boolean = isOnlineServiceUrl(url)
        }
    }
}
