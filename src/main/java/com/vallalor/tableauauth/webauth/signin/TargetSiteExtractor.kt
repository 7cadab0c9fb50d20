/*
 * Reads the target_site query parameter and returns an empty string when it is absent.
 */
package com.vallalor.tableauauth.webauth.signin

import com.vallalor.tableauauth.webauth.UrlResolver
import okhttp3.HttpUrl

class TargetSiteExtractor : UrlResolver {
    override fun resolveAuthUrl(url: HttpUrl): String {
        return url.queryParameter("target_site") ?: ""
    }
}
