/*
 * Maps authentication type names found in auth-info XML to enum constants, and maps constants back
 * to display strings. fromSerializedName handles the parsing direction and falls back to UNKNOWN,
 * logging the miss and sending an analytics event. toValue produces a separate set of labels that
 * differ from serializedName for every constant except WINDOWSINTEGRATED.
 */
package com.vallalor.auth.info

import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AuthEvent
import com.vallalor.analytics.EventProperty
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.Logger

enum class AuthType(val serializedName: String) {
    WINDOWSINTEGRATED("windows-integrated"),
    SSPI("sspi"),
    SAML("saml"),
    LOCAL("user-password"),
    UNCLS("uncls"),
    SITESAML("sitesaml"),
    PROXY("proxy"),
    SITESELECTION("siteselection"),
    PREAUTHINFO("preauthinfo"),
    OPENID("openid"),
    CLIENTCERT("ssl-client-certificate"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Does a linear, case-sensitive match on serializedName. It never throws; on a miss it
         * records the raw name in analytics before returning UNKNOWN.
         */
        fun fromSerializedName(serializedName: String): AuthType {
            for (authType in AuthType.values()) {
                if (authType.serializedName == serializedName) {
                    return authType
                }
            }

            Logger.debug(LogCategory.XML) {
                "Unknown authentication type: $serializedName"
            }
            Analytics.trackEventWithProperties(
                eventName = AuthEvent.AUTH_INFO_XML.desc,
                properties = mapOf(
                    EventProperty.STATUS.desc to "UnknownAuthType",
                    EventProperty.DATA1.desc to serializedName
                )
            )
            return UNKNOWN
        }
        /**
         * Null, PREAUTHINFO, CLIENTCERT and UNKNOWN all fall through to "Unknown".
         */
        fun toValue(authType: AuthType?) : String {
            return when (authType) {
                WINDOWSINTEGRATED -> "windows-integrated"
                SSPI -> "SSPI"
                SAML -> "SAML"
                LOCAL -> "Local"
                UNCLS -> "UnCLS"
                SITESAML -> "SiteSAML"
                OPENID -> "OpenID"
                SITESELECTION -> "SiteSelection"
                PROXY -> "Proxy"
                else -> "Unknown"
            }
        }
    }

}
