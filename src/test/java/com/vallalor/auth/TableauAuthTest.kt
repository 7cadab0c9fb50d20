/*
 * Drives TableauAuth's sign-in entry points against a StandIn server and a Robolectric activity,
 * playing the web screen's part. runAuth starts a sign-in and waits for the screen intent or for
 * the sign-in to end. It then answers with the broadcast the screen would send and returns the
 * intent with the result given to the callback. The tests cover plain, OneApi and proxy sign-ins,
 * bad input, a missing activity, cancellation and the entry points that only report not
 * implemented. JUnit makes a new instance per test, so each test gets its own server and activity.
 */
package com.vallalor.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.vallalor.auth.broadcast.AuthReceiver
import com.vallalor.auth.broadcast.BroadcastData
import com.vallalor.auth.broadcast.LocalBroadcaster
import com.vallalor.tableauauth.webauth.WebAuthActivity
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TableauAuthTest {
    /**
     * One user, alice, and two sites: Default with an empty content URL and Finance at finance.
     */
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1", SignInServer.SITES to "Default:,Finance:finance")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun stop() = server.stop()

    /**
     * start receives the result callback and returns the sign-in's Deferred, and screen turns the
     * started intent into the extras the web screen would broadcast. The returned intent is null
     * when no screen started, and result!! fails if the callback never ran.
     */
    private fun runAuth(start: ((AuthResult) -> Unit) -> Deferred<Unit>, screen: (android.content.Intent) -> Map<String, Serializable>): Pair<android.content.Intent?, AuthResult> {
        var result: AuthResult? = null
        val deferred = start { result = it }
        // The sign-in runs on another thread; the screen is started from there.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
        // nextStartedActivity removes the intent it returns, so each started screen is seen once.
        var intent = shadowOf(activity).nextStartedActivity
        // The loop also stops when the sign-in finishes without a screen, as it does on bad input.
        while (intent == null && !deferred.isCompleted && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            intent = shadowOf(activity).nextStartedActivity
        }
        if (intent != null) {
            // What the web screen broadcasts when it is done.
            LocalBroadcaster().sendBroadcast(activity, BroadcastData(AuthReceiver.actionKey, screen(intent)))
            // LocalBroadcastManager delivers on the main looper, so the looper is idled to let
            // AuthReceiver get the answer before the Deferred is awaited.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails with a timeout instead of hanging if the answer never ends the sign-in.
        runBlocking { withTimeout(10_000) { deferred.await() } }
        return intent to result!!
    }

    @Test
    fun authenticateStartsTheScreenAndHandsBackItsResult() {
        // The site is passed with spaces around it and must come back trimmed as finance in the
        // result.
        val (intent, result) = runAuth({ TableauAuth().authenticate(server.origin(), " finance ", activity, false, it) }) { started ->
            // The screen signs in at the server it was given, on the site it was given.
            val site = started.getStringExtra(TableauAuth.siteIdKey)!!
            StandIn.signIn(server, "alice", "pw1", site)
            mapOf(AuthReceiver.effectiveUrlKey to started.getStringExtra(TableauAuth.serverUriKey)!!, AuthReceiver.siteNameKey to site)
        }
        // Plain authenticate opens WebAuthActivity with no strategy extra, unlike the two sign-ins
        // in the next test.
        assertEquals(WebAuthActivity::class.java.name, intent!!.component!!.className)
        assertFalse(intent.hasExtra(TableauAuth.webauthStrategyKey))
        // Compared as JSON text, so the array field is compared by content.
        assertEquals(AuthData(server.origin(), "", arrayOf(), "finance", null).toJson().toString(), (result as AuthData).toJson().toString())
    }

    @Test
    fun oneApiAndProxySignInHandBackTheScreensErrorOrUrl() {
        val (oneApi, failed) = runAuth({ TableauAuth().oneApiAuthenticate(server.origin(), null, activity, true, it) }) {
            // The screen reports a failure under errorKey, and its code must reach the callback as
            // an AuthError.
            mapOf(AuthReceiver.effectiveUrlKey to server.origin(), AuthReceiver.errorKey to TableauException(ErrorCode.SIGN_IN_FAILED, "bad password"))
        }
        assertEquals(AuthMethod.OneApiAuthentication, oneApi!!.getSerializableExtra(TableauAuth.webauthStrategyKey))
        // The server URI given to the screen is the origin with a slash added.
        assertEquals(server.origin() + "/", oneApi.getStringExtra(TableauAuth.serverUriKey))
        assertEquals(ErrorCode.SIGN_IN_FAILED, (failed as AuthError).errorCode)

        val (proxy, success) = runAuth({ TableauAuth().proxyAuthenticate(server.origin(), activity, it) }) {
            // The site name the screen sends is dropped, since a proxy success holds only the
            // effective URL.
            mapOf(AuthReceiver.effectiveUrlKey to server.origin(), AuthReceiver.siteNameKey to "ignored")
        }
        assertEquals(AuthMethod.ProxyServerAuthentication, proxy!!.getSerializableExtra(TableauAuth.webauthStrategyKey))
        assertEquals(ProxyAuthSuccess(server.origin()), success)
    }

    @Test
    fun signInsThatEndWithoutTheScreensAnswerLeaveNoReceiver() {
        // Each entry starts one of the three sign-ins with a given context and callback.
        val starts = listOf<(Context, (AuthResult) -> Unit) -> Deferred<Unit>>(
            { context, cb -> TableauAuth().authenticate(server.origin(), null, context, false, cb) },
            { context, cb -> TableauAuth().oneApiAuthenticate(server.origin(), null, context, false, cb) },
            { context, cb -> TableauAuth().proxyAuthenticate(server.origin(), context, cb) })
        // sendBroadcast returns true only if a registered receiver matches, so false means the
        // sign-in's AuthReceiver is gone.
        val receiverLeft = { LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(AuthReceiver.actionKey)) }
        for (start in starts) {
            // Outside an activity the screen can't be started, so the sign-in ends with an error.
            var result: AuthResult? = null
            // No screen answer is needed here, because the sign-in ends by itself.
            runBlocking { withTimeout(10_000) { start(activity.application) { result = it }.await() } }
            assertEquals(ErrorCode.GENERAL_ERROR, (result as AuthError).errorCode)
            assertFalse(receiverLeft())
            // Cancelled while its screen is open.
            val deferred = start(activity) { }
            val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
            // Waits for the screen intent and removes it, so the next starter's check begins
            // empty.
            while (shadowOf(activity).nextStartedActivity == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // Cancelling while the screen is open must unregister the receiver as well.
            runBlocking { deferred.cancelAndJoin() }
            assertFalse(receiverLeft())
        }
    }

    @Test
    fun badInputEndsWithItsErrorCodeAndNoScreen() {
        // Throws if a screen is ever started, so runAuth fails before it gets to answer.
        val noScreen: (android.content.Intent) -> Map<String, Serializable> = { error("no screen expected") }
        // A null context gives INVALID_APP_STATE, and an empty URL or one with a space gives
        // INVALID_URL, each without starting a screen.
        for ((start, code) in listOf<Pair<((AuthResult) -> Unit) -> Deferred<Unit>, ErrorCode>>(
            { cb: (AuthResult) -> Unit -> TableauAuth().authenticate(server.origin(), null, null, false, cb) } to ErrorCode.INVALID_APP_STATE,
            { cb: (AuthResult) -> Unit -> TableauAuth().proxyAuthenticate(server.origin(), null, cb) } to ErrorCode.INVALID_APP_STATE,
            { cb: (AuthResult) -> Unit -> TableauAuth().oneApiAuthenticate("", null, activity, false, cb) } to ErrorCode.INVALID_URL,
            { cb: (AuthResult) -> Unit -> TableauAuth().proxyAuthenticate("server name", activity, cb) } to ErrorCode.INVALID_URL
        )) {
            val (intent, result) = runAuth(start, noScreen)
            assertNull(intent)
            assertEquals(code, (result as AuthError).errorCode)
        }
    }

    @Test
    fun unimplementedSignInsEndThroughTheirCallback() {
        // The assertion follows the calls without waiting, so both must call back before they
        // return.
        val errors = mutableListOf<Error?>()
        TableauAuth().workgroupSignIn(server.origin(), "session", "site", "client") { token, error -> assertNull(token); errors += error }
        TableauAuth().signInWithToken(server.origin(), AuthToken("r", "c", "t", "a", "x", 1)) { token, error -> assertNull(token); errors += error }
        // Each callback passes a null token and an error whose code is NOT_IMPLEMENTED.
        assertEquals(listOf(ErrorCode.NOT_IMPLEMENTED, ErrorCode.NOT_IMPLEMENTED), errors.map { (it as TableauException).code })
    }
}
