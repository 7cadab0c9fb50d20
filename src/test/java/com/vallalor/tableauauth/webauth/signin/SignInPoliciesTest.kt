/*
 * Checks the URL policies that decide when a web sign-in is over, one test per kind of policy.
 * Each test builds a policy for a server URL and reads its start URL. It then feeds page URLs
 * through isRedirectUrl and reads what the policy recorded: effective host URL and site name, auth
 * type, or error. The order of calls matters because the policies keep state between them, such as
 * a site name or error taken from the last URL and the proxy policy's count of visits. The
 * /some/path of host never appears in an expected URL, so the policies build from the server root.
 */
package com.vallalor.tableauauth.webauth.signin

import android.app.Application
import android.net.Uri
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.info.AuthType
import com.vallalor.urlpolicy.SiteUrlPolicy
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInPoliciesTest {
    private val host = HttpUrl.parse("http://server.example:8000/some/path")!!
    private fun url(text: String) = HttpUrl.parse(text)!!

    @Test
    fun signInPolicyEndsOnAnEmbeddedPageOfTheServerAndTakesItsSite() {
        // The site name is passed with spaces around it, and the expected start URL holds it
        // trimmed.
        val policy = SignInPolicy(host, " finance ")
        assertEquals("http://server.example:8000/#/signin?site=finance&disableAppBanner=true", policy.baseUrl.toString())
        // Neither the start page itself nor a null URL ends the sign-in.
        assertFalse(policy.isRedirectUrl(policy.baseUrl))
        assertFalse(policy.isRedirectUrl(null))
        // Sign-in pages, other hosts and pages outside the app go on.
        for (page in listOf("/#/signin", "/#/sites", "/auth/login", "/#/site", "/vizportal/api/saml?x")) {
            assertFalse(page, policy.isRedirectUrl(url("http://server.example:8000$page")))
        }
        assertFalse(policy.isRedirectUrl(url("http://other.example:8000/#/home")))
        // Only the exact host counts: a host that merely begins with the server's name is treated
        // as another host.
        assertFalse(policy.isRedirectUrl(url("http://server.example.other.example:8000/#/home")))
        assertEquals(AuthType.SAML, policy.hostInfo)
        // An app page whose route names no site ends the sign-in on the default site, so the
        // effective site name is empty.
        assertTrue(policy.isRedirectUrl(url("http://server.example:8000/#/home")))
        assertEquals("", policy.effectiveHostName)
        val signedIn = url("http://server.example:8000/#/site/finance/views/sales")
        assertTrue(policy.isRedirectUrl(signedIn))
        // A /#/site/<id>/ route also ends it, taking its id as the site and the whole matched URL
        // as the effective host URL.
        assertEquals(signedIn to "finance", policy.effectiveHostUrl to policy.effectiveHostName)
        // A /t/<id>/ path ends the sign-in too, even though SiteIdExtractor below takes no site
        // from such a path.
        assertTrue(policy.isRedirectUrl(url("http://server.example:8000/t/finance/views/x")))
    }

    @Test
    fun theErrorPageIsASignInPageThatRecordsAFailureUntilAnotherPage() {
        val policy = SignInPolicy(host, null)
        assertEquals("http://server.example:8000/#/signin?disableAppBanner=true", policy.baseUrl.toString())
        // The /#/ERROR route does not end the run but records SIGN_IN_FAILED. The next ordinary
        // page clears it, so error is only meaningful right after the error page.
        assertFalse(policy.isRedirectUrl(url("http://server.example:8000/#/ERROR")))
        assertEquals(ErrorCode.SIGN_IN_FAILED, policy.error!!.code)
        assertFalse(policy.isRedirectUrl(url("http://server.example:8000/#/signin")))
        assertNull(policy.error)
    }

    @Test
    fun siteIdsComeOnlyFromTheSiteRoute() {
        val extractor = SiteIdExtractor()
        assertEquals("sales", extractor.resolveAuthUrl(url("http://s.example/#/site/sales/home?x=1")))
        // A bare /#/site route or a /t/<id> path gives an empty string rather than null.
        // TargetSiteExtractor reads the target_site query parameter instead.
        assertEquals("", extractor.resolveAuthUrl(url("http://s.example/#/site")))
        assertEquals("", extractor.resolveAuthUrl(url("http://s.example/t/sales/views")))
        assertEquals("b", TargetSiteExtractor().resolveAuthUrl(url("http://s.example/x?target_site=b")))
    }

    @Test
    fun siteSelectionStartsAtTheSitePickerAndEndsOnASite() {
        val policy = SiteSelectionPolicy(host, false)
        assertEquals("http://server.example:8000/#/site" to AuthType.SITESELECTION, policy.baseUrl.toString() to policy.hostInfo)
        // The picker page itself does not end selection. Only the /#/site/<id> route left by
        // choosing a site does, and that id becomes the site name.
        assertFalse(policy.isRedirectUrl(policy.baseUrl))
        assertTrue(policy.isRedirectUrl(url("http://server.example:8000/#/site/hr/home")))
        assertEquals("hr", policy.effectiveHostName)
        // A hosted-service page counts as the server's own during site selection.
        assertTrue(policy.isSameHost(url("https://eu.online.vendor.example/#/home")))
        // Not every subdomain of the hosted service counts as the server's own: eu. does, sso.
        // does not.
        assertFalse(policy.isSameHost(url("https://sso.online.vendor.example/")))
    }

    @Test
    fun theProxyPolicyEndsWhenTheBrowserComesBackToTheServer() {
        val policy = SiteUrlPolicy(host, null)
        // The proxy policy starts at the server root with no route or query.
        assertEquals("http://server.example:8000/", policy.baseUrl.toString())
        // The first visit to the server does not count; coming back after another page does.
        assertFalse(policy.isRedirectUrl(policy.baseUrl))
        assertFalse(policy.isRedirectUrl(url("http://proxy.example/login")))
        assertTrue(policy.isRedirectUrl(policy.baseUrl))
        // When it ends, the effective URL is that same root and the site name is empty.
        assertEquals("http://server.example:8000/" to "", policy.effectiveHostUrl.toString() to policy.effectiveHostName)
    }

    @Test
    fun samlSignInOnAHostedServiceEndsOnSuccessOrFailure() {
        val online = url("https://online.vendor.example")
        val policy = SamlSignInPolicy(online, "sales")
        // The SAML start URL asks for XML for a mobile client and passes the site as target_site.
        assertEquals("https://online.vendor.example/vizportal/api/saml?format=xml&client_type=MOBILE&target_site=sales", policy.baseUrl.toString())
        // The identity provider's pages and the sign-in pages go on.
        assertFalse(policy.isRedirectUrl(url("https://idp.example/login")))
        assertFalse(policy.isRedirectUrl(url("https://online.vendor.example/#/signin")))
        assertTrue(policy.isRedirectUrl(url("https://online.vendor.example/auth/saml_success?target_site=sales")))
        // The success page's target_site becomes the effective site name.
        assertEquals("sales", policy.effectiveHostName)
        assertTrue(policy.isRedirectUrl(url("https://online.vendor.example/auth/saml_failure?exceptionType=Denied&errorCode=7")))
        // A failure page also ends the sign-in, and its query becomes the error message. The
        // expected message lists errorCode first, although the URL gives exceptionType first.
        assertEquals("errorCode=7, exceptionType=Denied", policy.error!!.message)
    }

    @Test
    fun thePkcePolicyEndsOnTheLoginInfoPathAndBuildsTheBrowserUrls() {
        val online = url("https://online.vendor.example")
        val policy = WebAuthUrlPolicy(online, "sales", "/pkce/code", "/pkce/browser", "/pkce/login")
        // The first path becomes the start URL with appUriProtocol=tableauauth added. The second
        // path is used as the base for callback URLs.
        assertEquals("https://online.vendor.example/pkce/code?appUriProtocol=tableauauth", policy.baseUrl.toString())
        assertFalse(policy.isRedirectUrl(url("https://idp.example/vizportal/api/clientxml/auth/logininfo")))
        // The logininfo path ends the sign-in only on a host of the hosted service, eu. included,
        // and not on the identity provider.
        assertTrue(policy.isRedirectUrl(url("https://eu.online.vendor.example/vizportal/api/clientxml/auth/logininfo?x=1")))
        assertEquals("", policy.effectiveHostName)
        // buildRequireSignInUrl keeps the given URL's fragment route, drops its path /x, and
        // appends requireSignIn and targetSite inside the fragment.
        assertEquals("https://online.vendor.example/#/views&requireSignIn&targetSite=sales",
            policy.buildRequireSignInUrl(url("https://online.vendor.example/x#/views")).toString())
        // openExternal is matched regardless of case, so TRUE counts.
        assertTrue(policy.isOpenExternal(url("https://online.vendor.example/a?openExternal=TRUE")))
        // A callback on the app scheme keeps its query and is moved onto the browser path on the
        // server.
        assertEquals("https://online.vendor.example/pkce/browser?code=1",
            policy.resolveCallbackUrl(Uri.parse("tableauauth://callback?code=1")).toString())
    }
}
