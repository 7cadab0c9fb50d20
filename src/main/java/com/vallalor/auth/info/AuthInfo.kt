package com.vallalor.auth.info

/**
 * Server auth capabilities, where hasValidApiUrls checks only the PKCE urls and not login or
 * logout.
 */
data class AuthInfo(
        val httpPort: String,
        val sslPort: String,
        val sslEnabled: Boolean,
        val multipleSitesEnabled: Boolean,
        val versionInfo: Version,
        val authTypes: List<AuthType>,
        val apiUrls: ApiUrls,
        val user: UserInfo
) {
    /**
     * PKCE sign-in is on when the server lists all three PKCE urls.
     */
    val pkceEnabled: Boolean
        get() = hasValidApiUrls()


    // All three PKCE urls must be present and longer than one character.
    fun hasValidApiUrls() = !(apiUrls.pkceGenerateCodeChallengeBrowserUrl == null ||
                          apiUrls.pkceLoginBrowserUrl == null || 
                          apiUrls.pkceLoginUrl == null ||
                          apiUrls.pkceGenerateCodeChallengeBrowserUrl.length <= 1 ||
                          apiUrls.pkceLoginBrowserUrl.length <= 1 ||
                          apiUrls.pkceLoginUrl.length <= 1
    )
}
