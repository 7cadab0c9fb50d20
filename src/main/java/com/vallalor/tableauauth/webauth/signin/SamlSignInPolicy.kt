package com.vallalor.tableauauth.webauth.signin

import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.auth.info.AuthType
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.TrustedHosts
import com.vallalor.http.redirect.queryParameterMap
import okhttp3.HttpUrl

/**
 * Auth flow which is re-directed to a non-Tableau SAML sign-in page.
 */
class SamlSignInPolicy(hostUrl: HttpUrl, siteId: String?) : SignInPolicy(hostUrl, siteId) {
    init {
        signInError = null
        hostInfo = AuthType.SAML
        // Replaces the sign-in URL built by the superclass init; the constructor siteId becomes
        // target_site.
        baseUrl = SamlUrls.createSamlUrl(hostUrl, siteId)
        Logger.debug(LogCategory.WEBVIEW) {
            "signInUrl set to $baseUrl"
        }
    }

    override val error: TableauException?
        get() = signInError

    override fun isRedirectUrl(url: HttpUrl?): Boolean {
        Logger.debug(LogCategory.WEBVIEW) { "Checking policy for $url" }

        if (url == null) {
            return false
        }
        if (authUrl == url) {
            // The server URL itself is not a redirect URL.
            return false
        }
        // If this is not a trusted Tableau URL then
        // continue with the flow.
        if (!TrustedHosts.checker.isTrusted(url) ||
            url.host().startsWith("sso.online")
        ) {
            return false
        }

        // We are in Tableau.  If this is a SAML failure then we are done!
        if (SamlUrls.isSamlFailure(url)) {
            // errMessage stays null unless exceptionType is present. A missing errorCode prints as
            // null.
            var errMessage: String? = null
            val params = url.queryParameterMap()
            val exceptionType = params?.get("exceptionType")
            if (exceptionType != null) {
                val errorCode = params?.get("errorCode")
                errMessage = "errorCode=$errorCode, exceptionType=$exceptionType"
            }

            signInError = TableauException(
                ErrorCode.SIGN_IN_FAILED,
                errMessage,
            )
            return true
        }

        // Not a SAML success URL and still on a sign-in page: continue with the flow.
        if (!SamlUrls.isSamlSuccess(url) && isSignInPage(url)) {
            // isSignInPage also sets or clears signInError, so a #/error URL ends here with the
            // error recorded and the flow continuing.
            return false
        }

        // This looks like a successful saml sign in.
        setRedirectUrl(url)
        // This matches target_site anywhere in the URL text. If it is not a real query parameter,
        // TargetSiteExtractor returns an empty string.
        if (url.toString().contains(TARGET_SITE)) {
            effectiveHostName = TargetSiteExtractor().resolveAuthUrl(url)
        } else {
            effectiveHostName = SiteIdExtractor().resolveAuthUrl(url)
        }
        Logger.debug(LogCategory.WEBVIEW) {
            "Authenticated to site: $effectiveHostName"
        }
        return true
    }

    companion object {
        private const val TARGET_SITE = "target_site"
    }
}
