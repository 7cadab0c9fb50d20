/*
 * Authentication event names, each paired with a desc string giving its text form; edits to desc
 * change that text, while renaming a constant does not.
 */
package com.vallalor.analytics

/**
 * Authentication events.
 */
enum class AuthEvent(val desc: String) {
    ENTITY_EVENTS("EntityEvents"),
    LOGIN_TYPE("LoginType"),
    LOGON_REMEMBER_CHANGED("LogonRememberChanged"),
    OAUTH_POST_AUTHENTICATOR("OAuthPostAuthenticator"),
    OAUTH_PREAUTHENTICATOR("OAuthPreauthenticator"),
    REAUTHENTICATION("Reauthentication"),
    REDIRECT_FROM_HTTPS_TO_HTTP("RedirectFromHttpsToHttp"),
    REVERVESE_PROXY_RESPONSE_ERROR_DETECED("ReverseProxyResponseErrorDetected"),
    SITE_SAML_USER_NOT_FOUND("SiteSAMLUserNotFound"),
    SITE_SELECTION_LIMIT_REACHED("SiteSelectionLimitReached"),
    WEB_AUTH("WebAuth"),
    WEB_AUTH_CONTROLLER("WebAuthController"),
    AUTH_INFO_XML("AuthInfoXml"),
    /**
     * This desc carries an Auth prefix that the constant name lacks.
     */
    WEB_VIEW_EVENT("AuthWebViewEvent")
}
