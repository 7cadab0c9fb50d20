package com.vallalor.tableauauth.webauth.signin

import com.vallalor.http.redirect.TrustedHosts
import okhttp3.HttpUrl

/**
 * This class's main purpose is to encapsulate the knowledge of which URLs represent
 * different elements of the Tableau site selection flow.
 */
object SiteUrls {
    fun createSiteUrl(hostUrl: HttpUrl): HttpUrl {
        return buildSiteUrl(hostUrl)
    }

    fun isSiteSelectionUrl(url: HttpUrl): Boolean = url.isValidSiteHost

    /**
     * The path is absolute, so any path on hostUrl is replaced.
     */
    private fun buildSiteUrl(hostUrl: HttpUrl): HttpUrl =
        hostUrl.resolve("/#/site")!!

    /**
     * Trusted hosts qualify, except those whose name starts with sso.online, which never count as
     * site selection.
     */
    private val HttpUrl.isValidSiteHost: Boolean
        get() = TrustedHosts.checker.isTrusted(this) && !host().startsWith("sso.online")
}
