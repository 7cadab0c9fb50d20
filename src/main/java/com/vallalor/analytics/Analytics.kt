package com.vallalor.analytics

import java.io.PrintWriter
import java.io.StringWriter

/**
 * Convenience class for logging events.
 */
object Analytics {
    /**
     * Shared by the whole process; events are logged through DefaultAnalyticsSink until another
     * sink is set.
     */
    private var sink: AnalyticsSink = DefaultAnalyticsSink()

    /**
     * Sets the destination for the analytics events.
     */
    fun setSink(newSink: AnalyticsSink?) {
        // Null is ignored and the current sink stays, so a sink cannot be cleared.
        if (newSink != null) {
            sink = newSink
        }
    }

    /**
     * API for trackEvent method.
     */
    fun trackEvent(eventName: String) {
        sink.trackEvent(eventName)
    }

    /**
     * API for trackEventWithProperties method.
     */
    fun trackEventWithProperties(eventName: String, properties: Map<String, String>) {
        sink.trackEventWithProperties(eventName, properties)
    }

    /**
     * Sends an error event to the sink.
     */
    fun trackError(severity: Severity, errorName: String, error: Exception, properties: Map<String, String>) {
        // A null message is sent as an empty string, keeping every map value non-null.
        val errorMessage = error.message ?: ""

        val writer = StringWriter()
        error.printStackTrace(PrintWriter(writer))
        val errorStack = writer.toString()

        sink.trackError(
            severity.desc,
            mapOf(
                Pair(ErrorProperty.NAME.desc, errorName),
                Pair(ErrorProperty.MESSAGE.desc, errorMessage),
                Pair(ErrorProperty.STACK.desc, errorStack),
                Pair(ErrorProperty.CLASS.desc, error.javaClass.name)
            ),
            properties
        )
    }
}
