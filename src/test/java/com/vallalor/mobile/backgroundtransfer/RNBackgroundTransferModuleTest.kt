/*
 * Exercises the React Native download module end to end. requestDownload checks the method and
 * body, answers the JS promise with the URL and identifier, and starts the service with an intent.
 * The test then runs that intent through Robolectric against a MockWebServer. Outcomes are checked
 * through analytics events, found by the request identifier in their Context attribute: failures
 * are recorded, while a successful transfer leaves no event. The module comes from the package's
 * createNativeModules, which must yield exactly one module.
 */
package com.vallalor.mobile.backgroundtransfer

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.jvm.JvmCatalystInstance
import com.vallalor.mobile.analytics.AnalyticsSetup
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RNBackgroundTransferModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Loopback address with a free port; queued responses are served to requests in order.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val module = RNBackgroundTransferPackage()
        .createNativeModules(JvmCatalystInstance.createReactContext(app)).single() as RNBackgroundTransferModule

    @After
    fun stopServer() = server.shutdown()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    /** Calls requestDownload as the bridge does; gives what it resolved with, or the rejection's message. */
    private fun request(url: String, id: String, properties: Map<String, Any?>): Any? {
        var answer: Any? = null
        // The resolve callback turns the map into plain Kotlin values so it compares with mapOf;
        // the reject callback keeps only the message.
        val promise = PromiseImpl({ args -> answer = (args[0] as ReadableMap).toHashMap() },
            { args -> answer = (args[0] as ReadableMap).getString("message") })
        // Each identifier gets its own CSV destination under filesDir.
        module.requestDownload(url, id, File(app.filesDir, "$id.csv").path, Arguments.makeNativeMap(properties), promise)
        // answer is read right after the call, so these assertions rely on requestDownload
        // settling the promise before it returns.
        return answer
    }

    /** Runs the service from the intent requestDownload started. */
    private fun runStartedService() {
        // nextStartedService removes and returns the oldest recorded start, so each call here
        // consumes one request's intent.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(BackgroundTransferService::class.java, intent).create().startCommand(0, 1)
    }

    private fun awaitEvent(id: String): JSONObject {
        // Up to 500 tries with 20 ms sleeps, about ten seconds, since the event appears only once
        // the service's transfer has finished.
        for (i in 0 until 500) {
            AnalyticsSetup.pinpointEvents("BackgroundTransfer").map { it.getJSONObject("attributes") }
                .firstOrNull { it.optString("Context") == id }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no BackgroundTransfer event for $id")
    }

    @Test
    fun requestDownloadResolvesAndTheServiceOutcomeGoesToAnalytics() {
        // Obtained before any request; the returned value is not used.
        AnalyticsSetup.manager()
        // The first request gets a,b as its body, the second a 404.
        server.enqueue(MockResponse().setBody("a,b"))
        server.enqueue(MockResponse().setResponseCode(404))

        assertEquals(mapOf("urlString" to url("/ok"), "requestIdentifier" to "ok-1"),
            request(url("/ok"), "ok-1", mapOf("headers" to mapOf("Accept" to "text/csv", "Retry" to 2))))
        runStartedService()
        val sent = server.takeRequest()
        assertEquals("GET", sent.method)
        assertEquals("text/csv", sent.getHeader("Accept"))
        assertNull(sent.getHeader("Retry"))

        assertEquals(mapOf("urlString" to url("/missing"), "requestIdentifier" to "missing-1"),
            request(url("/missing"), "missing-1", mapOf("method" to "DELETE")))
        runStartedService()

        val failed = awaitEvent("missing-1")
        assertEquals("Failed", failed.getString("Status"))
        assertEquals(url("/missing"), failed.getString("Url"))
        // The reason names the status code but puts a placeholder where the URL would be, while
        // the Url attribute carries it in full.
        assertEquals("Request to download <REDACTED> failed with HTTP status code 404", failed.getString("FailureReason"))
        // takeRequest returns requests in arrival order; the first was taken above, so this one is
        // the DELETE.
        assertEquals("DELETE", server.takeRequest().method)
        assertEquals("a,b", File(app.filesDir, "ok-1.csv").readText())
        // This is the app store flavor: successful transfers are not tracked.
        assertTrue(AnalyticsSetup.pinpointEvents("BackgroundTransfer")
            .none { it.getJSONObject("attributes").optString("Context") == "ok-1" })
    }

    @Test
    fun aConnectionFailureGoesToAnalytics() {
        AnalyticsSetup.manager()
        // Binding to port 0 and closing at once leaves a port number on which nothing listens,
        // unless something else takes it in the meantime.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        request("http://127.0.0.1:$closedPort/report", "refused-1", emptyMap())
        runStartedService()

        val failed = awaitEvent("refused-1")
        assertEquals("Failed", failed.getString("Status"))
        // The reason doubles as the assertion message, so a wrong prefix shows the whole text.
        assertTrue(failed.getString("FailureReason"), failed.getString("FailureReason").startsWith("Failed to connect to"))
    }

    @Test
    fun aBadMethodOrABodyThatDoesNotFitTheMethodRejects() {
        // Method names are matched to HttpMethod constants exactly, so lowercase post rejects with
        // the enum lookup's own message.
        assertEquals("No enum constant com.vallalor.mobile.backgroundtransfer.HttpMethod.post",
            request(url("/x"), "bad-1", mapOf("method" to "post")))
        // An empty string still counts as a body, and GET, the method used when none is given,
        // rejects it.
        assertEquals("A body is not supported for the GET HTTP method.",
            request(url("/x"), "bad-2", mapOf("body" to "")))
        assertEquals("A body is not supported for the DELETE HTTP method.",
            request(url("/x"), "bad-3", mapOf("method" to "DELETE", "body" to "x")))
        assertEquals("A body is required for the PUT HTTP method.",
            request(url("/x"), "bad-4", mapOf("method" to "PUT")))
        // None of the rejected calls started the service.
        assertNull(shadowOf(app).nextStartedService)
        // POST accepts an empty body, and the answer is the resolved map.
        assertTrue(request(url("/x"), "empty-1", mapOf("method" to "POST", "body" to "")) is Map<*, *>)
    }
}
