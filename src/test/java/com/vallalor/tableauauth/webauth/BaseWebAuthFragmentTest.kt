/*
 * Plays a user through the web sign-in screen against local sign-in servers. Each test starts a
 * WebAuthRun, waits for a page or dialog, and acts on it the way a user would. The credential
 * dialog answers an HTTP auth challenge or cancels it. An untrusted certificate shows an error
 * page and ends the run with the load error. Links meant for a new window open an outside browser,
 * and the screen stays open when no URL or no browser exists. The last test checks that the
 * sign-in page appears when the mobile API version has no minor part. Every server started is
 * stopped after the test.
 */
package com.vallalor.tableauauth.webauth

import android.app.Application
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.vallalor.auth.AuthData
import com.vallalor.auth.AuthError
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.R
import com.vallalor.auth.TableauAuth
import com.vallalor.auth.WebViewLoadException
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn
import standin.StandInWebView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInWebView::class])
class BaseWebAuthFragmentTest {
    private val servers = mutableListOf<SignInServer>()

    @After
    fun stop() = servers.forEach { it.stop() }

    /**
     * Every server gets user alice, plus the test's own settings, and is remembered so that stop()
     * can shut it down.
     */
    private fun server(vararg settings: Pair<String, String>) = StandIn.start(SignInServer.USERS to "alice:pw1", *settings).also { servers += it }

    private fun signIn(server: SignInServer) = WebAuthRun { context, done -> TableauAuth().authenticate(server.origin(), null, context, false, done) }

    /** Waits for the credential dialog and answers it. */
    private fun WebAuthRun.answerCredentials(user: String?, password: String = "") {
        // The dialog fragment appears only after the challenge arrives, and its dialog exists only
        // once the fragment has been shown, hence the two separate waits.
        val fragment = WebAuthRun.await { activity.supportFragmentManager.findFragmentByTag("CredentialDialog") as DialogFragment? }
        val dialog = WebAuthRun.await { fragment.dialog as AlertDialog? }
        // A null user means pressing cancel instead of filling in the form.
        if (user == null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            return
        }
        dialog.findViewById<EditText>(R.id.username)!!.setText(user)
        dialog.findViewById<EditText>(R.id.password)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun anHttpAuthChallengeAsksForCredentialsAndSignsInWithThem() {
        val server = server(SignInServer.HTTP_AUTH to "basic")
        val run = signIn(server)
        run.answerCredentials("alice", "pw1")
        val result = run.result() as AuthData
        // The server URI ends with a slash, and the default site has an empty name.
        assertEquals(server.origin() + "/" to "", result.serverUri to result.siteName)
    }

    @Test
    fun cancelingTheCredentialDialogCancelsTheChallenge() {
        val run = signIn(server(SignInServer.HTTP_AUTH to "basic"))
        run.answerCredentials(null)
        // After the cancel, the screen shows the server's page for the refused challenge; the run
        // ends only when the user backs out.
        run.page { it.html.contains("Credentials required") }
        run.activity.onBackPressed()
        assertEquals(ErrorCode.USER_CANCELED, (run.result() as AuthError).errorCode)
    }

    @Test
    fun anUntrustedCertificateShowsTheErrorPageAndTheCancelCarriesIt() {
        // The temp file is deleted so that keytool writes a new keystore at that path instead of
        // meeting an empty file.
        val keystore = File.createTempFile("standin", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "standin").inheritIO().start()
        assertEquals(0, keytool.waitFor())
        val untrusted = server(SignInServer.KEYSTORE to keystore.path, SignInServer.KEYSTORE_PASSWORD to "standin")
        // The sign-in itself starts on a plain server; only the link leads to the untrusted one.
        val run = signIn(server())
        // The user follows a link to a page whose certificate no one vouches for.
        run.signInPage().clickLink(untrusted.origin() + "/")
        run.page { it.html.contains(run.activity.getString(R.string.ssl_error_message)) }
        run.activity.onBackPressed()
        val load = (run.result() as AuthError).cause as WebViewLoadException
        // The cancel's error carries the WebView load failure, keeping its error code and message.
        assertEquals(3 to "SSL Error", load.webviewErrorCode to load.message)
    }

    @Test
    fun aLinkForANewWindowOpensOutside() {
        val run = signIn(server())
        run.signInPage().clickLink("http://example.com/help", newWindow = true)
        val intent = shadowOf(run.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://example.com/help", intent.action to intent.dataString)
        // Opening the outside browser does not finish the sign-in screen.
        assertTrue(!run.activity.isFinishing)
    }

    @Test
    fun aWindowWithoutAUrlOrWithoutABrowserOpensNothing() {
        val run = signIn(server())
        // A window opened from script with no URL starts no activity.
        run.signInPage().openWindowFromScript()
        assertNull(shadowOf(run.activity).nextStartedActivity)

        // With activity checks on, startActivity throws when nothing resolves the intent. This
        // stands for a device with no browser, and the screen still has to stay open.
        shadowOf(run.activity.application).checkActivities(true)
        run.signInPage().clickLink("http://example.com/help", newWindow = true)
        assertTrue(!run.activity.isFinishing)
    }

    @Test
    fun aMobileApiVersionWithoutAMinorPartStillShowsTheSignInPage() {
        signIn(server(SignInServer.MOBILE_API_VERSION to "2")).signInPage()
    }
}
