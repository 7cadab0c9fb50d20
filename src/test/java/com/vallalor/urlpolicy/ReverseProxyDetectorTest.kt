/*
 * Tests how ReverseProxyDetector tells a reverse proxy in front of the server from the server
 * itself. isReverseProxy is checked against two live SignInServer instances. isRedirectToProxy is
 * checked against responses built in memory, which need no network.
 */
package com.vallalor.urlpolicy

import android.app.Application
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReverseProxyDetectorTest {
    @Test
    fun redirectToAnotherHostIsAProxyButTheServerIsNot() {
        val proxy = StandIn.start(SignInServer.MODE to "proxy")
        val server = StandIn.start()
        // The servers are local to this test, so no @After stops them. The finally block stops
        // both even when an assertion fails.
        try {
            assertTrue(ReverseProxyDetector.isReverseProxy(StandIn.url(proxy)))
            assertFalse(ReverseProxyDetector.isReverseProxy(StandIn.url(server)))
        } finally {
            proxy.stop()
            server.stop()
        }
    }

    private fun response(url: String, code: Int, vararg headers: Pair<String, String>): Response {
        // Response.Builder's build() requires a request, protocol, code and message, so all four
        // are set even where a case needs only the code and headers.
        val builder = Response.Builder().request(Request.Builder().url(url).build())
            .protocol(Protocol.HTTP_1_1).code(code).message("m")
        headers.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    @Test
    fun redirectRules() {
        // Without a Location, only a redirect away from a path other than "/" counts.
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/", 302)))
        assertTrue(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/manual/auth", 302)))
        // A switch of scheme, the same path, a server header or a 301 is not a proxy.
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 302, "Location" to "https://b.example/y")))
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 302, "Location" to "http://b.example/x")))
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 302, "Location" to "http://b.example/y", "X-Tableau" to "Tableau Server")))
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 301, "Location" to "http://b.example/y")))
        // A relative Location that names no other host still counts as a proxy when it leads to a
        // new path, so a change of host is not required.
        assertTrue(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 303, "Location" to "/login")))
        // A hosted-service host is the server's own.
        assertFalse(ReverseProxyDetector.isRedirectToProxy(response("http://a.example/x", 302, "Location" to "http://sso.online.vendor.example/y")))
    }
}
