/*
 * Returns the segment after "site" in a /#/site URL, or an empty string if there is none.
 */
package com.vallalor.tableauauth.webauth.signin

import com.vallalor.tableauauth.webauth.UrlResolver
import okhttp3.HttpUrl

class SiteIdExtractor : UrlResolver {
    override fun resolveAuthUrl(url: HttpUrl): String {
        if (!url.toString().contains("/#/site")) return ""
        val urlFragments = url.toString().split("/", "#", "?")
        var siteIndex = urlFragments.indexOf("site")
        if (siteIndex == -1) return ""
        if (siteIndex == urlFragments.size - 1) return ""
        siteIndex++
        return urlFragments[siteIndex]
    }
}
