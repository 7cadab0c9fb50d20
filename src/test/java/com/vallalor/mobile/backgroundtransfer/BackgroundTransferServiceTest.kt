/*
 * Drives the download service under Robolectric against a local MockWebServer whose dispatcher
 * echoes each request's method, path, X-Trace header and body, so the text written to a
 * destination file shows which request produced it. Each test builds the service through a
 * controller and feeds it start commands with start ids. It then reads the foreground notification
 * from the shadow and waits on the result channel or on the shadow's stopSelfId. The per-instance
 * results channel is put into the service before any command, so completions come back to this
 * test. awaitStop alternates idling the main looper with short sleeps until the shadow records a
 * stop for the expected start id.
 */
package com.vallalor.mobile.backgroundtransfer

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.vallalor.mobile.backgroundtransfer.BackgroundTransferService.Companion.method
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackgroundTransferServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply {
        // Answers with what it received, so each file shows which request it came from.
        setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setBody("${request.method} ${request.path} ${request.getHeader("X-Trace")} ${request.body.readUtf8()}")
        })
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val controller = Robolectric.buildService(BackgroundTransferService::class.java).create()
    private val service = controller.get()
    // A channel of the test's own: collectors that earlier tests' modules left running share the injected one.
    private val results = Channel<TransferResult>(Channel.UNLIMITED).also { service.completionChannel = it }

    @After
    fun stopServer() = server.shutdown()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    private fun title(notification: Notification) = notification.extras.getString(Notification.EXTRA_TITLE)

    /**
     * Waits at most ten seconds for one completion, so a missing result fails with a timeout
     * instead of hanging the run.
     */
    private fun nextResult() = runBlocking { withTimeout(10_000) { results.receive() } }

    private fun awaitStop(service: BackgroundTransferService, startId: Int) {
        // Up to 500 rounds with 10 ms sleeps, about five seconds plus looper work, before the test
        // fails.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            // stopSelfId holds the start id passed to the last stopSelf call, so matching the
            // highest id issued ties the stop to the service's last command.
            if (shadowOf(service).stopSelfId == startId) return
            Thread.sleep(10)
        }
        throw AssertionError("service did not stop itself with start id $startId")
    }

    @Test
    fun downloadsAreWrittenWhileTheNotificationCountsThemAndTheServiceStops() {
        // The destination sits in directories that don't exist yet, and the file itself is new.
        val newFile = File(app.filesDir, "downloads/new/report.csv")
        // This file already holds longer text than the response will, so the exact-match check
        // below shows the old content is replaced, not overwritten from the start.
        val oldFile = File(app.filesDir, "old.csv").apply { writeText("an older and longer file") }
        val get = BackgroundTransferService.createDownloadIntent(app, url("/report"), HttpMethod.GET, "get-1",
            newFile.path, mapOf("X-Trace" to "t-1"), null)
        val post = BackgroundTransferService.createDownloadIntent(app, url("/query"), HttpMethod.POST, "post-1",
            oldFile.path, mapOf("X-Trace" to "t-2"), "{\"q\":1}")

        // Two commands, start ids 1 and 2, are issued before either transfer is awaited, so the
        // notification counts both.
        controller.withIntent(get).startCommand(0, 1)
        controller.withIntent(post).startCommand(0, 2)

        val working = shadowOf(service).lastForegroundNotification
        // The count rises with completions; read right after both start commands it is 0 of 2.
        assertEquals("Downloading 0 of 2", title(working))
        assertEquals("BackgroundTransfer", working.channelId)
        assertTrue(working.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("BackgroundTransfer")
        assertEquals("Background downloads", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.importance)

        // Results may arrive in either order, so they are keyed by request identifier before
        // comparing.
        val done = listOf(nextResult(), nextResult()).map { it as TransferResult.CompletedTransfer }
            .associate { it.requestIdentifier to it.destinationFile }
        assertEquals(mapOf("get-1" to newFile.path, "post-1" to oldFile.path), done)
        // The trailing space is the echo's empty body part, since this GET was given a null body.
        assertEquals("GET /report t-1 ", newFile.readText())
        assertEquals("POST /query t-2 {\"q\":1}", oldFile.readText())

        // Waiting for start id 2 ties the stop to the later command; by then the notification
        // counts both transfers as done.
        awaitStop(service, 2)
        assertEquals("Downloading 2 of 2", title(shadowOf(service).lastForegroundNotification))
    }

    @Test
    fun anIntentWithABodylessPostFailsWithoutARequestAndTheServiceStillStops() {
        // Built as a GET without a body, which the factory accepts.
        val intent = BackgroundTransferService.createDownloadIntent(app, url("/query"), HttpMethod.GET, "post-2",
            File(app.filesDir, "never.csv").path, emptyMap(), null)
        // Switching the method afterwards gives an intent that asks for a POST with no body.
        intent.method = HttpMethod.POST
        // The injected channel this time: the service reports on it and stops whether or not a module collects.
        val fresh = Robolectric.buildService(BackgroundTransferService::class.java, intent).create()

        fresh.startCommand(0, 1)

        // Start id 1 is the only command, so the stop shows the service still ends after the
        // failure.
        awaitStop(fresh.get(), 1)
        // The failure is logged under the service's tag with an IllegalArgumentException attached.
        assertTrue(ShadowLog.getLogsForTag("BackgroundTransferSVC").any { it.throwable is IllegalArgumentException })
        // No request reached the server, so the body check fails before any network call.
        assertEquals(0, server.requestCount)
    }
}
