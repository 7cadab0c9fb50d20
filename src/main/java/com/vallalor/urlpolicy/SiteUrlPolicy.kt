package com.vallalor.urlpolicy

import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthType
import com.vallalor.http.redirect.origin
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.tableauauth.webauth.WebAuthSession
import okhttp3.HttpUrl

/**
 * This class represents a policy for a site at the provided base url.
 * It provides functionality to check if an url is contained in policy.
 */
public class SiteUrlPolicy (hostUrl: HttpUrl, siteId: String?) : WebAuthSession {

    private var nonOriginalUrlCount: Int = 0

    override lateinit var effectiveHostUrl: HttpUrl
    private var sessionToken: String? = null

    fun getSessionToken(): String? {
        return sessionToken
    }

    override val authUrl: HttpUrl = hostUrl

    override val baseUrl: HttpUrl = buildBaseUrl(authUrl)

    override var hostInfo: AuthType = AuthType.PROXY

    // A proxy has no site, so the effective host carries an empty name.
    override val effectiveHostName: String = ""

    override val error: TableauException? = null

    // Derive the effective host from the origin of the base url, falling back to the host url
    init {
        effectiveHostUrl = HttpUrl.parse(baseUrl.origin()) ?: authUrl
    }

    /**
     * Keeps only scheme, host and port, so a path or query on the host url is dropped and the
     * builder's default path "/" is used.
     */
    private fun buildBaseUrl(url: HttpUrl): HttpUrl {
        val builder = HttpUrl.Builder()
            .scheme(url.scheme())
            .host(url.host())
            .port(url.port())
        return builder.build()
    }

    override fun isRedirectUrl(url: HttpUrl?): Boolean {
        Logger.debug(LogCategory.WEBVIEW) { "Checking policy for $url" }
        // The first visit to the base url does not count; a later return does, once any other url
        // has been checked.
        if (url == baseUrl && nonOriginalUrlCount >= 1) return true
        if (url != baseUrl) {
            nonOriginalUrlCount += 1
        }
        Logger.debug(LogCategory.NETWORK) { "nonOriginalUrlCount = $nonOriginalUrlCount" }
        return false
    }
}
