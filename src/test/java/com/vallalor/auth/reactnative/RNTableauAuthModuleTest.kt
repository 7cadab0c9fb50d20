/*
 * Drives each JavaScript-facing method of the auth module against a test sign-in server and checks
 * how its promise settles. A JVM React context wraps the Robolectric application. fromJs runs a
 * call inside WebAuthRun with the run's activity made current, and the test then fills in the page
 * that run shows. Each promise records its result into resolved or rejected, which the tests read
 * by position, so every call needs its own promise.
 */
package com.vallalor.auth.reactnative

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.jvm.JvmCatalystInstance
import com.vallalor.auth.ErrorCode
import com.vallalor.tableauauth.webauth.WebAuthRun
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn
import standin.StandInWebView

/** Each JS method of RNTableauAuth settles its promise with the sign-in library's result. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInWebView::class])
class RNTableauAuthModuleTest {
    private val server = StandIn.start(SignInServer.USERS to "alice:pw1", SignInServer.SITES to "Default:,Finance:finance")
    private val context = JvmCatalystInstance.createReactContext(RuntimeEnvironment.getApplication())
    private val module = RNTableauAuthModule(context)
    private val resolved = mutableListOf<ReadableMap>()
    private val rejected = mutableListOf<ReadableMap>()
    /** A new one for every call: a promise settles once. */
    private fun promise(): Promise = PromiseImpl({ resolved += it[0] as ReadableMap }, { rejected += it[0] as ReadableMap })

    @After
    fun stop() = server.stop()

    /** Starts a method from JS with the app's activity current, as the bridge has it. */
    private fun fromJs(call: () -> Unit) = WebAuthRun { activity, _ ->
        context.onHostResume(activity as Activity)
        context.onHostPause() // the current activity stays; a resumed context re-posts frames forever here
        call()
        CompletableDeferred(Unit)
    }

    /**
     * These are the sign-in options as JavaScript sends them. Only serverUri varies, which lets
     * the reject cases pass an empty or malformed one.
     */
    private fun signInOptions(serverUri: String) = JavaOnlyMap.of("serverUri", serverUri, "siteId", "finance", "enableUnclsFF", false)

    /**
     * Reads the first rejection through WebAuthRun.await, the same way the success paths read
     * resolutions.
     */
    private fun rejection(): ReadableMap = WebAuthRun.await { rejected.firstOrNull() }

    @Test
    fun authenticateResolvesWithTheSignedInServerAndRejectsWithoutAnActivity() {
        fromJs { module.authenticate(signInOptions(server.origin()), promise()) }
            .signInPage().submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to "finance"))
        val data = WebAuthRun.await { resolved.firstOrNull() }
        // The resolved serverUri is the server origin with a trailing slash added. siteName is the
        // site id that was requested.
        assertEquals(server.origin() + "/" to "finance", data.getString("serverUri") to data.getString("siteName"))

        // Destroying the host leaves the context with no current activity, so the same call now
        // rejects. The error code crosses the bridge as the string of its number.
        context.onHostDestroy()
        module.authenticate(signInOptions(server.origin()), promise())
        assertEquals(ErrorCode.INVALID_APP_STATE.code.toString(), rejection().getString("code"))
    }

    @Test
    fun signInResolvesThroughTheOneApiSignInAndRejectsAMalformedServer() {
        fromJs { module.signIn(signInOptions(server.origin()), promise()) }
            .signInPage().submitForm(mapOf("username" to "alice", "password" to "pw1", "site" to "finance"))
        assertEquals("finance", WebAuthRun.await { resolved.firstOrNull() }.getString("siteName"))

        // An empty serverUri is refused with INVALID_URL rather than starting a sign-in.
        module.signIn(signInOptions(""), promise())
        assertEquals(ErrorCode.INVALID_URL.code.toString(), rejection().getString("code"))
    }

    @Test
    fun proxyAuthenticateResolvesWithTheServerOnceSignedInAtTheProxyAndRejectsAServerName() {
        // This second server runs in proxy mode with its own user. The finally stops it even when
        // an assertion fails, because the @After stops only the first server.
        val proxy = StandIn.start(SignInServer.USERS to "bob:pw2", SignInServer.MODE to "proxy", SignInServer.PROXY_HOST to "127.0.0.1")
        try {
            // Waits for the page carrying the proxy's login form rather than the site sign-in
            // page, then posts the proxy credentials without a site.
            fromJs { module.proxyAuthenticate(JavaOnlyMap.of("serverUri", proxy.origin()), promise()) }
                .page { it.html.contains("action=\"/proxy/login\"") }
                .submitForm(mapOf("username" to "bob", "password" to "pw2"))
            assertEquals(proxy.origin() + "/", WebAuthRun.await { resolved.firstOrNull() }.getString("serverUri"))
            // A bare name containing a space is not a URL, so it is rejected the same way.
            module.proxyAuthenticate(JavaOnlyMap.of("serverUri", "server name"), promise())
            assertEquals(ErrorCode.INVALID_URL.code.toString(), rejection().getString("code"))
        } finally {
            proxy.stop()
        }
    }

    @Test
    fun tokenMethodsRejectAsTheLibraryLeavesThemUnimplemented() {
        // getOAuthToken passes its checks, then rejects because the library call behind it is not
        // implemented.
        module.getOAuthToken(JavaOnlyMap.of("serverUri", server.origin(), "workgroupSessionId", "s", "site", "", "clientId", "c"),
            promise())
        assertTrue(rejected.single().getString("message")!!.startsWith("not implemented"))

        // A token holding only refresh_token is rejected with a message naming client_id. The
        // complete token below gets past that check and reaches the unimplemented call, so the
        // check runs first.
        module.renewOAuthToken(JavaOnlyMap.of("serverUri", server.origin(), "token", JavaOnlyMap.of("refresh_token", "r")),
            promise())
        assertTrue(rejected[1].getString("message")!!.contains("client_id"))

        val token = JavaOnlyMap.of("refresh_token", "r", "client_id", "c", "token_type", "Bearer", "access_token", "a",
            "xsrf_token", "x", "expires_in", 60)
        module.renewOAuthToken(JavaOnlyMap.of("serverUri", server.origin(), "token", token),
            promise())
        assertTrue(rejected[2].getString("message")!!.startsWith("not implemented"))
        // None of the three calls resolved. Reading rejected by index relies on the promises
        // settling in call order.
        assertTrue(resolved.isEmpty())
    }
}
