/*
 * Holds the required login and logout urls, plus urls for other sign-in methods that may each be
 * null.
 */
package com.vallalor.auth.info

data class ApiUrls(
        val loginUrl: String,
        val logoutUrl: String,
        val kerberosLoginUrl: String?,
        val sspiLoginUrl: String?,
        val clientCertificateLoginUrl: String?,
        val siteSamlLoginInfoUrl: String?,
        val pkceLoginUrl: String?,
        val pkceGenerateCodeChallengeBrowserUrl: String?,
        val pkceLoginBrowserUrl: String?
)
