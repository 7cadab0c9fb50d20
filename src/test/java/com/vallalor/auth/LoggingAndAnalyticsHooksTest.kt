/*
 * Installs recording log and analytics sinks on TableauAuth and checks what reaches them. The
 * tests cover a sign-in against a proxy-mode StandIn server, level filtering in Logger with the
 * default analytics sink writing through the logger, and ConsoleLogSink's line format. The sinks,
 * Logger.minLevel and System.out are shared by the whole process, so each test's changes are
 * undone after it.
 */
package com.vallalor.auth

import android.app.Application
import com.vallalor.analytics.Analytics
import com.vallalor.analytics.AnalyticsSink
import com.vallalor.analytics.DefaultAnalyticsSink
import com.vallalor.analytics.Severity
import com.vallalor.auth.info.AuthInfoClient
import com.vallalor.auth.logging.ConsoleLogSink
import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.LogLevel
import com.vallalor.auth.logging.LogSink
import com.vallalor.auth.logging.Logger
import com.vallalor.http.redirect.HttpFetcher
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.SignInServer
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggingAndAnalyticsHooksTest {
    private val lines = mutableListOf<String>()
    private val events = mutableListOf<String>()
    private val logSink = object : LogSink {
        // Stores level, tag and message separated by spaces, for example "WARNING NATIVE kept";
        // the closure is only run here, so only lines passed on by the logger get built.
        override fun write(messageClosure: () -> String, tag: String, level: LogLevel) {
            lines += "$level $tag ${messageClosure()}"
        }
    }
    private val analyticsSink = object : AnalyticsSink {
        override fun trackEvent(eventName: String) { events += eventName }
        override fun trackEventWithProperties(eventName: String, properties: Map<String, String>) { events += "$eventName $properties" }
        // Errors are recorded as severity and error map only, and their properties are not kept.
        override fun trackError(severity: String, error: Map<String, String>, properties: Map<String, String>) { events += "$severity $error" }
    }

    /**
     * Puts back the console sink, the default analytics sink and the DEBUG level, so later tests
     * don't see the recording sinks.
     */
    @After
    fun restore() {
        TableauAuth.setLogger(ConsoleLogSink())
        TableauAuth.setAnalytics(DefaultAnalyticsSink())
        Logger.minLevel = LogLevel.DEBUG
    }

    @Test
    fun signInWorkReportsToTheSinksSetOnTableauAuth() {
        TableauAuth.setLogger(logSink)
        TableauAuth.setAnalytics(analyticsSink)
        // In proxy mode the server answers as a reverse proxy; it is stopped in finally even if
        // the fetch throws.
        val proxy = StandIn.start(SignInServer.MODE to "proxy")
        try {
            runBlocking { AuthInfoClient(HttpFetcher()).fetchAuthInfo(StandIn.url(proxy)) }
        } finally {
            proxy.stop()
        }
        // Exactly one analytics error, with Url set to the server's origin plus a slash.
        assertEquals(listOf("ReverseProxyResponseErrorDetected {Url=${proxy.origin()}/}"), events)
        assertTrue(lines.contains("DEBUG NETWORK Error retrieving auth info: PROXY response detected"))
    }

    @Test
    fun levelsFilterInOrderAndTheDefaultSinkLogsEventsAtInfo() {
        TableauAuth.setLogger(logSink)
        Logger.minLevel = LogLevel.INFO
        // error() throws if the closure runs, so this line proves that a message below minLevel is
        // never built.
        Logger.debug(LogCategory.NATIVE) { error("a filtered message is never built") }
        Logger.warning(LogCategory.NATIVE) { "kept" }
        // No analytics sink is set in this test, so the default sink writes the error through the
        // logger at INFO, which passes the INFO threshold.
        Analytics.trackError(Severity.WARNING, "probe", IllegalStateException("boom"), mapOf("Where" to "test"))
        Logger.minLevel = LogLevel.ERROR
        // With minLevel at ERROR, the default sink's INFO line for this event is dropped, which
        // the size check below confirms.
        Analytics.trackEvent("dropped")

        assertEquals("WARNING NATIVE kept", lines[0])
        assertEquals(2, lines.size)
        // The default sink's line gives name, message, stack trace and class, then the properties.
        assertTrue(lines[1], lines[1].startsWith("INFO ANALYTICS Event: warning { Name: probe Message: boom Stack: java.lang.IllegalStateException: boom"))
        assertTrue(lines[1], lines[1].endsWith("Class: java.lang.IllegalStateException } { Where: test }"))
    }

    @Test
    fun consoleSinkWritesTimeLevelTagAndMessage() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush puts each line in the buffer at once, and the original stream is put back in
        // finally.
        System.setOut(PrintStream(out, true))
        try {
            ConsoleLogSink().write({ "hello" }, "NATIVE", LogLevel.INFO)
            ConsoleLogSink().write({ "" }, "XML", LogLevel.TRACE)
        } finally {
            System.setOut(console)
        }
        val written = out.toString().lines()
        // Each line starts with a millisecond timestamp, then the level in brackets, ">" and the
        // tag in brackets.
        assertTrue(written[0], written[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[INFO] > \\[NATIVE] hello")))
        // An empty message leaves nothing after the tag.
        assertTrue(written[1], written[1].endsWith(" [TRACE] > [XML]"))
    }
}
