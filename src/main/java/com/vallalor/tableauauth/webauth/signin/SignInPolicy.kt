package com.vallalor.tableauauth.webauth.signin

import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthType
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.http.redirect.encodedPathQueryFragment
import com.vallalor.tableauauth.webauth.UrlResolver
import com.vallalor.tableauauth.webauth.WebAuthSession
import okhttp3.HttpUrl

/**
 * Class representing a Tableau sign-in flow.  This class is designed to be sub-classed
 * to represent different sign-in methods.
 */
open class SignInPolicy(
    hostUrl: HttpUrl,
    siteId: String?,
) : WebAuthSession {

    /**
     * Starts as LOCAL. isRedirectUrl may switch it to SAML, and subclasses overwrite it in their
     * init.
     */
    override var hostInfo: AuthType = AuthType.LOCAL
    private val siteIdParser: UrlResolver = SiteIdExtractor()

    /**
     * Return the base Tableau server URL.
     */
    override val authUrl: HttpUrl = hostUrl

    open val siteId: String? = siteId

    final override var baseUrl: HttpUrl

    /**
     * Null until a URL is accepted; until then effectiveHostUrl falls back to baseUrl.
     */
    private var redirectUrl: HttpUrl?

    final override var effectiveHostName: String?

    protected var signInError: TableauException?

    init {
        // This reads the open siteId. If a subclass overrides it, the read gives null here,
        // because subclass properties are set after this init block.
        baseUrl = SignInUrls.createSignInUrl(authUrl, this.siteId)
        Logger.debug(LogCategory.WEBVIEW) {
            "signInUrl set to $baseUrl"
        }
        redirectUrl = null
        effectiveHostName = null
        signInError = null
    }

    override val error: TableauException?
        get() = signInError

    /**
     * Return the redirect URL if one was found, else the sign-in URL.
     */
    override val effectiveHostUrl: HttpUrl
        get() = redirectUrl?.let { it } ?: baseUrl

    fun setRedirectUrl(url: HttpUrl?) {
        redirectUrl = url
    }

    /**
     * Return true if a change in the current request URL should cause us to stop
     * the authentication flow and supply a result to our client.  This is the core
     * method of the auth object that determines when we are done.  The default
     * behavior is to return true if the URL is on the same host and contains embedded
     * content.
     */
    override fun isRedirectUrl(url: HttpUrl?): Boolean {
        Logger.debug(LogCategory.WEBVIEW) { "Checking policy for $url" }

        if (url == null) {
            return false
        }

        if (baseUrl == url) {
            // Technically we have just been redirected.  But we are actually on
            // the sign-in page.
            return false
        }
        if (!isSameHost(url)) {
            return false
        }

        // Order matters: sign-in pages such as /#/signin also start with /#/, so they must be
        // ruled out before the embedded check.
        if (!isSignInPage(url) && isEmbeddedRequest(url)) {
            redirectUrl = url
            // The site name is extracted from the URL.
            effectiveHostName = siteIdParser.resolveAuthUrl(url)
            return true
        }

        // A URL of the SAML flow: switch to SAML sign-in.
        if (url.encodedPathQueryFragment().contains("/saml")) {
            // This only applies to URLs not accepted above. Nothing here resets hostInfo to LOCAL.
            hostInfo = AuthType.SAML
        }
        return false
    }

    /**
     * Return true if the request URL belongs to the sign-in flow.
     */
    protected fun isSignInPage(reqUrl: HttpUrl): Boolean {
        // The input is lowercased, so matching ignores case. Besides returning the answer, every
        // call that gets past the /t/ check sets or clears signInError.
        val url = reqUrl.encodedPathQueryFragment().toLowerCase()
        if (url.startsWith("/t/")) {
            // Paths under /t/ are not the sign-in page.
            return false
        }

        if (url.endsWith("#/error")) {
            Logger.debug(LogCategory.WEBVIEW) {
                "Authentication with Tableau server failed. Please see the error in the webview."
            }
            signInError = TableauException(
                ErrorCode.SIGN_IN_FAILED,
                "Authentication with Tableau server failed. Please see the error in the webview.",
            )
            return true
        } else {
            // A later non-error URL clears an earlier error. In the return below, && binds before
            // ||, so the /site/ exclusion applies only to the /site test.
            signInError = null
        }

        // Which means we want to match:
        //
        //  1. /site is OK
        //  2. /sites is OK
        //  3. but /site/foo is not OK.
        return url.contains("signin") || url.contains("/site") && !url.contains("/site/") ||
            url.contains("/auth") || url.contains("/sso") || url.contains("/saml") ||
            url.contains("/prelogin")
    }

    /**
     * Return true if the request URL is on the same host as the server URL.
     */
    open fun isSameHost(reqUrl: HttpUrl): Boolean =
        TrustedHosts.isSameSite(authUrl, reqUrl)

    /**
     * Embedded content is under /#/, /t/ or /views/, checked against path, query and fragment
     * together.
     */
    protected fun isEmbeddedRequest(reqUrl: HttpUrl): Boolean {
        Logger.debug(LogCategory.WEBVIEW) { "evaluating ${reqUrl.encodedPathQueryFragment()} ..." }
        return reqUrl.encodedPathQueryFragment().startsWith("/#/")
            || reqUrl.encodedPathQueryFragment().startsWith("/t/")
            || reqUrl.encodedPathQueryFragment().startsWith("/views/")
    }
}
