/*
 * Fetches auth info from StandIn servers set up with given auth types, sites, build, domain or
 * mode. It checks how each answer is mapped into a ServerInfo or a ServerInfoError. Every server
 * started through server() is remembered so the @After step stops it.
 */
package com.vallalor.auth.info

import android.app.Application
import android.webkit.CookieManager
import com.vallalor.auth.ErrorCode
import com.vallalor.http.redirect.HttpFetcher
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthInfoClientTest {
    private val servers = mutableListOf<SignInServer>()

    private fun server(vararg settings: Pair<String, String>) = StandIn.start(*settings).also { servers += it }

    @After
    fun stop() = servers.forEach { it.stop() }

    /**
     * Blocks on the suspending fetch, with a fresh HttpFetcher for each call.
     */
    private fun fetch(url: HttpUrl) = runBlocking { AuthInfoClient(HttpFetcher()).fetchAuthInfo(url) }

    @Test
    fun fetchesServerInfoAndEffectiveHost() {
        val server = server(SignInServer.AUTH_TYPES to "user-password,sitesaml,openid",
            SignInServer.SITES to "Default:,Finance:finance", SignInServer.BUILD to "20233.1")
        // The URL carries a site path and a query, and the effective host drops both, keeping only
        // the origin with a slash.
        val result = fetch(StandIn.url(server).resolve("/t/finance/views?x=1")!!) as ServerInfo

        assertEquals(server.origin() + "/", result.effectiveHostUrl.toString())
        val info = result.authInfo
        // user-password is listed as LOCAL, in the order the server gave.
        assertEquals(listOf(AuthType.LOCAL, AuthType.SITESAML, AuthType.OPENID), info.authTypes)
        // The port comes back as text.
        assertEquals(server.port().toString(), info.httpPort)
        assertTrue(info.multipleSitesEnabled)
        assertFalse(info.sslEnabled)
        assertEquals("0.31", info.versionInfo.apiVersion)
        assertEquals("20233.1", info.versionInfo.build)
        assertEquals("/auth/login", info.apiUrls.loginUrl)
        assertFalse(info.pkceEnabled)
        // Without a signed-in session the user has no name.
        assertNull(info.user.name)
    }

    @Test
    fun signedInSessionNamesItsUserWithValuesKeptWhole() {
        // The domain holds an entity, which the XML parser hands over in several text chunks.
        val server = server(SignInServer.DOMAIN to "R&D <west>", SignInServer.USERS to "alice:pw1")
        val url = StandIn.url(server)
        // The session cookies from signing in are copied into the platform CookieManager for the
        // server URL, so the fetch runs as alice.
        StandIn.signIn(server, "alice", "pw1").forEach {
            CookieManager.getInstance().setCookie(url.toString(), "${it.name()}=${it.value()}")
        }

        val user = (fetch(url) as ServerInfo).authInfo.user

        assertEquals("alice", user.name)
        // The domain must come back whole, with the ampersand and angle brackets.
        assertEquals("R&D <west>", user.domain)
    }

    @Test
    fun errorsComeBackAsServerInfoErrors() {
        val proxy = server(SignInServer.MODE to "proxy")
        // A server in proxy mode gives REVERSE_PROXY_RESPONSE_ERROR.
        assertEquals(ErrorCode.REVERSE_PROXY_RESPONSE_ERROR, (fetch(StandIn.url(proxy)) as ServerInfoError).error.code)

        val stopped = server()
        val url = StandIn.url(stopped)
        // Once the server is stopped nothing answers at the URL, which is reported as
        // UNEXPECTED_SERVER_RESPONSE.
        stopped.stop()
        assertEquals(ErrorCode.UNEXPECTED_SERVER_RESPONSE, (fetch(url) as ServerInfoError).error.code)
    }
}
