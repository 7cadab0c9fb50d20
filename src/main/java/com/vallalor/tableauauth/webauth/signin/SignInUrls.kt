package com.vallalor.tableauauth.webauth.signin

import okhttp3.HttpUrl

/**
 * This class's main purpose is to encapsulate the knowledge of which URLs represent
 * different elements of the Tableau sign-in flow.
 */
object SignInUrls {
    /**
     * Resolving an absolute path drops any path on hostUrl. A trimmed siteId goes into site=, and
     * null leaves that parameter out.
     */
    fun createSignInUrl(hostUrl: HttpUrl, siteId: String?): HttpUrl {
        return buildSignInUrl(hostUrl, siteId)
    }

    /**
     * The sign-in page is requested with the app banner disabled.
     */
    private fun buildSignInUrl(hostUrl: HttpUrl, siteId: String?): HttpUrl =
        siteId?.let { hostUrl.resolve("/#/signin?site=${it.trim()}&disableAppBanner=true")!! }
            ?: hostUrl.resolve("/#/signin?disableAppBanner=true")!!
}
