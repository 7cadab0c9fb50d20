/*
 * Checks the two ways the sign-in screen ends without a sign-in. Choosing the menu's cancel item
 * ends the run as a user cancel and disables the item. Finishing and destroying the screen without
 * a result ends it as an application cancel.
 */
package com.vallalor.tableauauth.webauth

import android.app.Application
import com.vallalor.auth.AuthError
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.ViewIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import standin.SignInServer
import standin.StandIn
import standin.StandInWebView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInWebView::class])
class WebAuthActivityTest {
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1")

    @After
    fun stop() = server.stop()

    private fun signIn() = WebAuthRun { context, done -> TableauAuth().authenticate(server.origin(), null, context, false, done) }

    @Test
    fun theMenusCancelItemCancelsAsTheUser() {
        val run = signIn()
        run.signInPage()
        val menu = RoboMenu(run.activity)
        // RoboMenu lets the real options menu be inflated and read without an action bar.
        run.activity.onCreateOptionsMenu(menu)
        val cancel = menu.findItem(ViewIds.action_cancel)
        run.activity.onOptionsItemSelected(cancel)
        // After selection the item is disabled, so cancel cannot be chosen a second time.
        assertFalse(cancel.isEnabled)
        val error = run.result() as AuthError
        assertEquals(ErrorCode.USER_CANCELED to "The user canceled sign-in.", error.errorCode to error.message)
    }

    @Test
    fun finishingTheScreenWithoutAResultIsAnApplicationCancel() {
        val run = signIn()
        run.signInPage()
        run.activity.finish()
        // The result only arrives once the finished screen is taken through pause, stop and
        // destroy.
        run.screen.pause().stop().destroy()
        assertEquals(ErrorCode.APPLICATION_CANCELED, (run.result() as AuthError).errorCode)
    }
}
