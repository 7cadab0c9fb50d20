/*
 * Runs oneApiAuthenticate against local sign-in servers with a Default and a Finance site. A
 * session already in the WebView's cookie store ends the run at once without showing any page.
 * Without one, the web sign-in form runs. A server in proxy mode first shows the proxy's sign-in,
 * then the server's. Each run ends with AuthData, whose server URI and site name are compared as a
 * pair.
 */
package com.vallalor.tableauauth.webauth.session

import android.app.Application
import com.vallalor.auth.AuthData
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.cookie.CookieJarImpl
import com.vallalor.tableauauth.webauth.WebAuthRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn
import standin.StandInWebView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInWebView::class])
class OneApiAuthFlowTest {
    private val servers = mutableListOf<SignInServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    private fun server(vararg settings: Pair<String, String>) =
        StandIn.start(SignInServer.USERS to "alice:pw1", SignInServer.SITES to "Default:,Finance:finance", *settings).also { servers += it }

    /**
     * The site may be null; the flow then takes whichever site the sign-in form names.
     */
    private fun oneApi(server: SignInServer, site: String?) =
        WebAuthRun { context, done -> TableauAuth().oneApiAuthenticate(server.origin(), site, context, false, done) }

    private fun AuthData.urlAndSite() = serverUri to siteName

    @Test
    fun aValidSessionInTheCookiesEndsAtOnceWithoutTheSignInPage() {
        val server = server()
        // An earlier sign-in left its session in the WebView's cookie store.
        StandIn.signIn(server, "alice", "pw1", "finance", CookieJarImpl())
        // The session belongs to finance, so asking for finance should find it valid.
        val run = oneApi(server, "finance")
        assertEquals(server.origin() + "/" to "finance", (run.result() as AuthData).urlAndSite())
        // No fragment was added, so the screen never showed a dialog before the run ended.
        assertTrue(run.activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun withoutASessionTheWebSignInRuns() {
        val server = server()
        val run = oneApi(server, null)
        // An empty site field signs in to the Default site, which gives an empty site name.
        run.signInPage().submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to ""))
        assertEquals(server.origin() + "/" to "", (run.result() as AuthData).urlAndSite())
    }

    @Test
    fun aProxyAnswerLeadsToTheProxySignInThenTheServers() {
        val server = server(SignInServer.MODE to "proxy", SignInServer.PROXY_HOST to "127.0.0.1")
        val run = oneApi(server, null)
        // The proxy's form posts to /proxy/login and needs no site; the server's own form follows.
        run.page { it.html.contains("action=\"/proxy/login\"") }.submitForm(mapOf("username" to "alice", "password" to "pw1"))
        run.signInPage().submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to "finance"))
        assertEquals(server.origin() + "/" to "finance", (run.result() as AuthData).urlAndSite())
    }
}
