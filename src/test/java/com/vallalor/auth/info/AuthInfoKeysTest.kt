/*
 * Checks that AuthInfoKeys.Parser turns an auth-info XML document into typed settings, and that it
 * rejects a document missing a required key. Both tests build their input from one template and
 * change only the part they check.
 */
package com.vallalor.auth.info

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthInfoKeysTest {
    /**
     * extra is spliced in after the ports, and version replaces the build element. An empty
     * version drops build entirely, which the second test uses as the missing required key.
     */
    private fun xml(extra: String = "", version: String = "<build>1</build>") = """
        <authinfo><http_port>80</http_port><ssl_port>443</ssl_port>$extra
        <version><api_version>a</api_version><server_api_version>s</server_api_version>
        <document_version>d</document_version><product_version>p</product_version>
        <external_version>e</external_version>$version<publishing_method>m</publishing_method>
        <mobile_api_version>mo</mobile_api_version></version>
        <api><LoginUrl><url>/in</url></LoginUrl><LogoutUrl><url>/out?a=1&amp;b=2</url></LogoutUrl>
        <PKCELoginUrl><url>/p1</url></PKCELoginUrl><PKCELoginBrowserUrl><url>/p2</url></PKCELoginBrowserUrl>
        <PKCEGenerateCodeChallengeBrowserUrl><url>/p3</url></PKCEGenerateCodeChallengeBrowserUrl>
        <ClientCertificateLoginUrl><url>/cert</url></ClientCertificateLoginUrl></api>
        <authentication><authentication_type>saml</authentication_type>
        <authentication_type>brand-new</authentication_type></authentication></authinfo>
        """.trimIndent()

    private fun parse(text: String) = AuthInfoKeys.Parser.parse(text.byteInputStream())

    @Test
    fun readsFlagsUrlsAndTypes() {
        // The flags use different forms. ssl is an upper-case TRUE, which is read as true, while
        // multi_site_enabled is 1, which is read as false.
        val info = parse(xml("<ssl>TRUE</ssl><multi_site_enabled>1</multi_site_enabled>"))
        assertTrue(info.sslEnabled)
        assertFalse(info.multipleSitesEnabled)
        assertEquals("/cert", info.apiUrls.clientCertificateLoginUrl)
        // The escaped ampersand in the logout url comes back unescaped.
        assertEquals("/out?a=1&b=2", info.apiUrls.logoutUrl)
        assertTrue(info.pkceEnabled)
        // Types keep document order, and a value the enum does not know becomes UNKNOWN instead of
        // failing the parse.
        assertEquals(listOf(AuthType.SAML, AuthType.UNKNOWN), info.authTypes)
    }

    @Test(expected = AuthInfoException::class)
    fun missingRequiredKeyFails() {
        parse(xml(version = ""))
    }
}
