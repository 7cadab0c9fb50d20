/*
 * Drives proxy sign-in from start to finish under Robolectric. Each test starts a SignInServer in
 * proxy mode with one user. It then runs TableauAuth.proxyAuthenticate inside a WebAuthRun whose
 * WebView pages come from StandInWebView, fills in the proxy's login form as the user would, and
 * checks what the run reports. JUnit builds a new instance for each test, so every test gets its
 * own server, and the @After stops it.
 */
package com.vallalor.tableauauth.webauth.session

import android.app.Application
import com.vallalor.auth.AuthError
import com.vallalor.auth.ErrorCode
import com.vallalor.auth.ProxyAuthSuccess
import com.vallalor.auth.TableauAuth
import com.vallalor.tableauauth.webauth.WebAuthRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn
import standin.StandInWebView

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInWebView::class])
class ProxyAuthenticatorTest {
    private val proxy = StandIn.start(SignInServer.USERS to "bob:pw2", SignInServer.MODE to "proxy", SignInServer.PROXY_HOST to "127.0.0.1")

    @After
    fun stop() = proxy.stop()

    private fun proxySignIn() = WebAuthRun { context, done -> TableauAuth().proxyAuthenticate(proxy.origin(), context, done) }

    /**
     * Waits for the page whose HTML holds the proxy login form. The attribute is matched as
     * literal text, so it must appear exactly as written here.
     */
    private fun WebAuthRun.proxyPage() = page { it.html.contains("action=\"/proxy/login\"") }

    @Test
    fun signingInAtTheProxyEndsBackAtTheServerVerified() {
        val run = proxySignIn()
        run.proxyPage().submitForm(mapOf("username" to "bob", "password" to "pw2"))
        // Success carries the server root, the origin with a trailing slash, which is where the
        // browser came back to.
        assertEquals(ProxyAuthSuccess(proxy.origin() + "/"), run.result())
    }

    @Test
    fun aRefusedProxySignInStaysOnThePageUntilCanceled() {
        val run = proxySignIn()
        run.proxyPage().submitForm(mapOf("username" to "bob", "password" to "wrong"))
        run.page { it.html.contains("Proxy sign-in failed") }
        // A refused sign-in does not end the run. Only leaving with back ends it, and that is
        // reported as USER_CANCELED.
        run.activity.onBackPressed()
        assertEquals(ErrorCode.USER_CANCELED, (run.result() as AuthError).errorCode)
    }
}
