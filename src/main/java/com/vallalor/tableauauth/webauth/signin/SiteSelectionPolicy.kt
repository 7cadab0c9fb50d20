package com.vallalor.tableauauth.webauth.signin

import com.vallalor.auth.info.AuthType
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import okhttp3.HttpUrl

/**
 * Class which manages the state of a webview when a user has initially
 * signed in to the UNCLS and has not yet selected a site.
 */
class SiteSelectionPolicy(
    hostUrl: HttpUrl,
    val isAuthenticatedWithUnCLS: Boolean,
) : SignInPolicy(hostUrl, null) {

    init {
        // Replaces the superclass sign-in URL with the /#/site page. siteId is always null here,
        // so no site= parameter is ever built.
        baseUrl = SiteUrls.createSiteUrl(hostUrl)
        Logger.info(LogCategory.WEBVIEW) {
            "signInUrl set to $baseUrl"
        }
        // Set after the superclass init, so SITESELECTION replaces LOCAL.
        hostInfo = AuthType.SITESELECTION
    }

    /**
     * Site selection URLs on trusted hosts are accepted as well as URLs on the
     * server host.
     *
     * @param reqUrl Fetch request that is checked against local hosts for
     * matching strings
     */
    override fun isSameHost(reqUrl: HttpUrl): Boolean =
        SiteUrls.isSiteSelectionUrl(reqUrl) || super.isSameHost(reqUrl)
}
