/*
 * Checks that SharedCookies reads the cookies a WebView-style store holds for a URL, picks out the
 * XSRF token and the auth cookie, and expires only the cookies a predicate selects. The first test
 * signs in to a test server through a CookieJarImpl over the same store, so the issued cookies
 * land where SharedCookies reads them. The second test uses a store whose answers differ by URL,
 * to check how parent-domain and host cookies merge.
 */
package com.vallalor.cookies

import android.app.Application
import android.webkit.RoboCookieManager
import com.vallalor.auth.cookie.CookieJarImpl
import okhttp3.HttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedCookiesTest {
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1")

    @After
    fun stop() = server.stop()

    @Test
    fun readsFindsAndClearsSignInCookies() {
        val url = StandIn.url(server)
        // Robolectric's store ignores an expired write, where a WebView drops the cookie: the
        // writes are recorded to see which cookies get expired.
        val expired = mutableSetOf<String>()
        // Every write passes through this override. A write whose value carries that Expires
        // attribute is recorded by cookie name before the store sees it.
        val store = object : RoboCookieManager() {
            override fun setCookie(url: String, value: String) {
                if (value.contains("Expires=Thu, 01 Jan 1970")) expired += value.substringBefore("=")
                super.setCookie(url, value)
            }
        }
        // theme is set before sign-in, so the store holds one cookie that the clearing predicate
        // must leave alone.
        store.setCookie(url.toString(), "theme=dark")
        val issued = StandIn.signIn(server, "alice", "pw1", jar = CookieJarImpl(store))
        val cookies = SharedCookies(store)

        val stored = cookies.getCookies(url)
        // The pre-set cookie comes back together with the two the server issued.
        assertEquals(setOf("theme", "workgroup_session_id", "XSRF-TOKEN"), stored.map { it.name() }.toSet())
        val xsrf = issued.first { it.name() == "XSRF-TOKEN" }.value()
        // The XSRF value agrees across the issued cookie, the store lookup by name, and the lookup
        // over the parsed list.
        assertEquals(xsrf, cookies.getCookieValue(url.toString(), "XSRF-TOKEN"))
        assertEquals(xsrf, SharedCookies.getXsrfToken(url, stored))
        // The server sets no access token, and short values never count.
        assertNull(SharedCookies.findAuthCookie(url, stored))
        assertNull(SharedCookies.getXsrfToken(url, stored.map { okhttp3.Cookie.parse(url, "${it.name()}=short")!! }))

        cookies.clearCookies(url) { SharedCookies.isTableauCookie(it.toString()) }
        // Only the two sign-in cookies were expired; theme failed the predicate and was never
        // rewritten.
        assertEquals(setOf("workgroup_session_id", "XSRF-TOKEN"), expired)
    }

    @Test
    fun aCookieSeenAtTheParentDomainAndTheHostIsCollectedOnce() {
        // As a WebView gives them: the parent domain's cookie shows at both URLs.
        val store = object : RoboCookieManager() {
            // The host URL returns its own cookie plus the shared one, and any other URL returns
            // only shared. This matches how a WebView reports a parent-domain cookie at both.
            override fun getCookie(url: String) = if (url.contains("app.")) "own=2; shared=1" else "shared=1"
        }

        val cookies = SharedCookies(store).getCookies(HttpUrl.parse("http://app.example.com/")!!)
        // shared comes first and appears only once. So parent-domain cookies are collected ahead
        // of the host's, and a repeated name is dropped.
        assertEquals(listOf("shared", "own"), cookies.map { it.name() })
    }
}
