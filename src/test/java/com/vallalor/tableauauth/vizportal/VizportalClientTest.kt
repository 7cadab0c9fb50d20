/*
 * Runs VizportalClient and the VizPortal requests against a local sign-in server that knows one
 * user and three sites. checkSession is tried with a real session, a site given in another case, a
 * different site, a forged session id, and no cookies; the test also checks that a refused answer
 * returns its connection to the pool. The post helper sends the site-name and session-info
 * requests with the signed-in cookies and an XSRF token, then decodes their Moshi responses. A
 * wrong token must give UNAUTHORIZED.
 */
package com.vallalor.tableauauth.vizportal

import android.app.Application
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauException
import com.vallalor.cookies.SharedCookies
import com.vallalor.http.redirect.HttpFetcher
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VizportalClientTest {
    /**
     * Sites are "Name:urlName" pairs separated by commas: Default has the empty URL name, and the
     * quoted name tests escaping in the JSON answer.
     */
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1",
        SignInServer.SITES to "Default:,Finance \"Ops\":finance,Sales:sales")
    private val url = StandIn.url(server)

    @After
    fun stop() = server.stop()

    /**
     * checkSession suspends, so runBlocking waits for its answer on the test thread.
     */
    private fun check(site: String, cookies: List<Cookie>) = runBlocking { VizportalClient().checkSession(url, site, cookies) }

    @Test
    fun sessionInCookiesIsCheckedWithTheServer() {
        val cookies = StandIn.signIn(server, "alice", "pw1", "finance")

        // An empty site argument is accepted and answers with the site the session belongs to,
        // here finance.
        val valid = check("", cookies) as AuthData
        assertEquals("finance", valid.siteName)
        assertEquals(cookies.first { it.name() == "workgroup_session_id" }.value(), valid.toJson().getString("workgroupSessionId"))
        // "FINANCE" still matches, so the site comparison ignores case.
        assertTrue(check("FINANCE", cookies) is AuthData)

        assertEquals(ErrorCode.UNAUTHORIZED, (check("sales", cookies) as AuthError).errorCode)
        // Only the session cookie is replaced, so the refusal comes from the server rejecting the
        // id itself.
        val forged = cookies.map { if (it.name() == "workgroup_session_id") Cookie.parse(url, "workgroup_session_id=forged0000")!! else it }
        assertEquals(ErrorCode.UNAUTHORIZED, (check("", forged) as AuthError).errorCode)
        // The refused answer gives its connection back to the pool.
        val client = HttpFetcher.createClient()
        runBlocking { VizportalClient(HttpFetcher(client)).checkSession(url, "", forged) }
        assertEquals(1, client.connectionPool().idleConnectionCount())
        assertEquals(ErrorCode.UNAUTHORIZED, (check("", emptyList()) as AuthError).errorCode)
    }

    /**
     * result is read right after fetchWithRedirects returns. If the callback has not run by then,
     * the pair stays null to null.
     */
    private fun post(request: Request, cookies: List<Cookie>): Pair<InputStream?, TableauException?> {
        var result: Pair<InputStream?, TableauException?> = null to null
        val withCookies = request.newBuilder().header("Cookie", cookies.joinToString("; ") { "${it.name()}=${it.value()}" }).build()
        HttpFetcher().fetchWithRedirects(withCookies, true) { _, data, _, error -> result = data to error }
        return result
    }

    @Test
    fun siteNamesComeWithTheXsrfHeaderOnly() {
        val cookies = StandIn.signIn(server, "alice", "pw1")
        // The token is read from the signed-in cookies and goes into the request, which the last
        // assertion shows the server checks.
        val xsrf = SharedCookies.getXsrfToken(url, cookies)!!

        val (data, _) = post(VizPortalRequests.siteNamesRequest(url, xsrf), cookies)
        val page = MoshiHolder.fromJson<GetSiteNamesAcrossAllPodsResponse>(data)!!.result
        assertEquals(3, page.totalCount)
        // The order follows the server's SITES setting, with Default's empty URL name first.
        assertArrayEquals(arrayOf("", "finance", "sales"), page.siteNames.map { it.urlName }.toTypedArray())
        assertEquals("Finance \"Ops\"", page.siteNames[1].name)
        val adapter = ClientInfo.moshi.adapter(VizPortalSiteNamesPagedResponse::class.java)
        // Encoding and decoding with ClientInfo's adapter must give back equal site names.
        assertEquals(page.siteNames.toList(), adapter.fromJson(adapter.toJson(page))!!.siteNames.toList())

        // This sign-in named no site, so the session reports the Default site with its empty URL
        // name.
        val session = MoshiHolder.fromJson<GetSessionInfoResponse>(post(VizPortalRequests.sessionInfoRequest(url, xsrf), cookies).first)
        assertEquals("", session!!.result.site.urlName)

        assertEquals(ErrorCode.UNAUTHORIZED, post(VizPortalRequests.siteNamesRequest(url, "wrong-token-0000"), cookies).second!!.code)
    }
}
