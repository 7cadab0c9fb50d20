/*
 * Tests the ordinary web sign-in through TableauAuth.authenticate. A SignInServer with one user
 * and two sites serves the pages, the second site under the id "finance", and StandInWebView loads
 * them into the WebView. Each test plays the user on the forms and then reads the run's result: a
 * sign-in on the asked site, a refused password, and a sign-in that lands on a different site than
 * the one asked for.
 */
package com.vallalor.tableauauth.webauth.session

import android.app.Application
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauAuth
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
class WebAuthFlowTest {
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1", SignInServer.SITES to "Default:,Finance:finance")

    @After
    fun stop() = server.stop()

    private fun signIn(site: String?) = WebAuthRun { context, done -> TableauAuth().authenticate(server.origin(), site, context, false, done) }

    @Test
    fun signInOnTheWebPageEndsWithTheServerAndTheSiteSignedInTo() {
        val run = signIn("finance")
        val page = run.signInPage()
        // The start URL puts the asked site as a query inside the fragment route and always adds
        // disableAppBanner=true.
        assertEquals(server.origin() + "/#/signin?site=finance&disableAppBanner=true", page.getUrl())
        page.submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to "finance"))
        val result = run.result() as AuthData
        assertEquals(server.origin() + "/" to "finance", result.serverUri to result.siteName)
        // Once the run has a result, the activity is also finishing.
        assertTrue(run.activity.isFinishing)
    }

    @Test
    fun aWrongPasswordLeavesTheUserOnTheServersAnswer() {
        val run = signIn(null)
        run.signInPage().submitForm(mapOf("username" to "alice", "password" to "nope"))
        // The server's failure page stays up, and the run has no result until back is pressed.
        run.page { it.html.contains("Sign-in failed") }
        run.activity.onBackPressed()
        assertEquals(ErrorCode.USER_CANCELED, (run.result() as AuthError).errorCode)
    }

    @Test
    fun aSignInOnAnotherSiteThanAskedOpensSiteSelection() {
        val run = signIn("finance")
        // The user signs in on the default site: the signed-in URL names no site.
        run.signInPage().submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to ""))
        // Asked for "finance" but signed in on the default site, the flow does not end; it moves
        // on to the /#/site picker. Choosing "finance" there gives the same result as a direct
        // sign-in.
        val picker = run.page { it.getUrl() == server.origin() + "/#/site" && it.html.contains("switchSite") }
        picker.submitForm(mapOf("site" to "finance"))
        val result = run.result() as AuthData
        assertEquals(server.origin() + "/" to "finance", result.serverUri to result.siteName)
    }
}
