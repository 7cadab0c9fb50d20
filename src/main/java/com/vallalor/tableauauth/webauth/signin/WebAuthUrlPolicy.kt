/*
 * Decides which URLs seen during web sign-in count as the redirect that completes login, and
 * builds the URLs that the browser flow opens. The PKCE URL is resolved once from the host URL
 * when the object is built. isRedirectUrl tests each candidate against that URL and against the
 * host rules. On a match it records the URL as accepted, which then replaces the PKCE URL as
 * effectiveHostUrl, and sets effectiveHostName to an empty string. Whether the host URL itself is
 * trusted is fixed at construction and selects which host check applies.
 */
package com.vallalor.tableauauth.webauth.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthType
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.http.redirect.encodedPathQueryFragment
import com.vallalor.http.redirect.origin
import com.vallalor.tableauauth.vizportal.LoginInfoPaths
import com.vallalor.tableauauth.webauth.WebAuthSession
import okhttp3.HttpUrl

internal class WebAuthUrlPolicy(
        hostUrl: HttpUrl,
        val siteId: String?,
        pkceGenerateCodeChallengeUrlPath: String,
        private val pkceLoginBrowserUrlPath: String,
        pkceLoginUrlPath: String) : WebAuthSession {

    override val authUrl: HttpUrl = hostUrl

    /**
     * Computed once, so later changes to the trusted host list do not change which branch
     * isSameSiteUrl takes.
     */
    private val isCloud = TrustedHosts.isTrusted(authUrl)

    private var authState = AuthType.UNCLS
        get() = field

        set(state) {
            field = state
        }

    private var pendingUrl: String? = null

    private var acceptedUrl: HttpUrl? = null

    /**
     * Carries the appUriProtocol query added by buildPkceUrl. It serves as baseUrl and as the
     * fallback effectiveHostUrl until a redirect is accepted.
     */
    private val pkceUrl = buildPkceUrl(authUrl, pkceGenerateCodeChallengeUrlPath)

    override val effectiveHostName: String? get() = pendingUrl
    override val effectiveHostUrl: HttpUrl
        get() = acceptedUrl ?: pkceUrl
    /**
     * The only way authState is read or written; nothing else in the class changes it.
     */
    override var hostInfo: AuthType
        get() = authState
        set(type) { authState = type }

    private val loginInfoPath = LoginInfoPaths.loginPath()

    /**
     * A URL passes only if its host is trusted and the host does not start with "sso.online".
     */
    private fun isAllowedSite(httpUrl: HttpUrl): Boolean {
        if (!TrustedHosts.isTrusted(httpUrl)) {
            return false
        }

        return !httpUrl.host().startsWith("sso.online")
    }

    /**
     * For a trusted (cloud) host URL, any allowed trusted host qualifies. Otherwise the candidate
     * must be on the same site as authUrl, as TrustedHosts.isSameSite decides.
     */
    private fun isSameSiteUrl(httpUrl: HttpUrl): Boolean {
        return when {
            isCloud -> isAllowedSite(httpUrl)
            else -> TrustedHosts.isSameSite(httpUrl, authUrl)
        }
    }

    init {
        setPendingUrl(null)
    }

    fun setPendingUrl(item: String?) {
        pendingUrl = item
    }

    /**
     * Builds the URL to open in the browser from the fragment of the given URL,
     * flagged to require sign-in and, when a site ID is known, targeting that site.
     */
    fun buildRequireSignInUrl(url: HttpUrl): HttpUrl? {
        // Returns null when the URL has no fragment or the joined string fails to parse. For
        // example, fragment "abc" with siteId "s1" gives the origin followed by
        // "/#abc&requireSignIn&targetSite=s1".
        val firstUrlFragment = url.fragment() ?: return null
        var urlForBrowserFragment = "/#$firstUrlFragment&requireSignIn"
        if (siteId != null) {
            urlForBrowserFragment += "&targetSite=$siteId"
        }
        val reopen = HttpUrl.parse(url.origin() + urlForBrowserFragment) ?: return null

        Logger.debug(LogCategory.WEBVIEW, { "url to open in default browser: $reopen" })
        return reopen
    }

    fun isOpenExternal(url: HttpUrl): Boolean {
        // A missing parameter gives false; toBoolean is true only for "true", in any letter case.
        val openExternal = url.queryParameter("openExternal") ?: return false
        return openExternal.toBoolean()
    }

    override fun isRedirectUrl(url: HttpUrl?): Boolean {
        Logger.debug(LogCategory.WEBVIEW, { "Checking policy for $url" })

        if (url == null) {
            return false
        }

        // The starting PKCE URL is on the same site, so without this check it could be mistaken
        // for the completed redirect.
        if (pkceUrl == url) {
            return false
        }

        if (!isSameSiteUrl(url)) {
            return false
        }

        // Accepted once the URL on an allowed host points at the login path
        val encodedPathQueryFragment = url.encodedPathQueryFragment()
        // This is a substring match, so the login path may appear anywhere in the encoded path,
        // query or fragment.
        if (encodedPathQueryFragment.contains(loginInfoPath)) {
            // This side effect makes later reads of effectiveHostUrl and effectiveHostName reflect
            // the accepted redirect.
            acceptedUrl = url
            setPendingUrl("")
            return true
        }

        return false
    }

    fun resolveCallbackUrl(callbackUri: Uri): HttpUrl? {
        // A callback without a query gives null. The query, still encoded, is moved onto the
        // browser login path and resolved against authUrl.
        val callback = "$pkceLoginBrowserUrlPath?${callbackUri.encodedQuery ?: return null}"
        return authUrl.resolve(callback)
    }

    /**
     * Stays the PKCE URL even after a redirect has been accepted.
     */
    override val baseUrl: HttpUrl
        get() = pkceUrl

    override val error: TableauException? = null

    companion object {
        @JvmStatic
        fun isCustomTabsAvailable(context: Context): Boolean {
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
            // True when at least one installed service answers the Custom Tabs service action.
            return !(context.packageManager.queryIntentServices(serviceIntent, 0).isNullOrEmpty())
        }
    }
}
