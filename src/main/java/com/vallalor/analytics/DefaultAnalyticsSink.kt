/*
 * Turns each sink call into a single info-level line under the analytics log category. All three
 * overrides funnel into logEvent, which builds the line and hands it to Logger.
 */
package com.vallalor.analytics

import com.vallalor.auth.logging.LogCategory
import com.vallalor.auth.logging.LogLevel
import com.vallalor.auth.logging.Logger

/**
 * Default instance of AnalyticsSink which writes every event at info level to the analytics log.
 */
class DefaultAnalyticsSink : AnalyticsSink {

    /**
     * Error entries go before the ordinary properties. For example, name X with properties {A=1}
     * gives "Event: X { A: 1 }". A null map adds nothing, but an empty map still adds " { }".
     */
    private fun logEvent(eventName: String, properties: Map<String, String>?, errorProperties: Map<String, String>?) {
        var text = ""
        text += "Event: $eventName"
        if (errorProperties != null) {
            text += " {"
            for (entry in errorProperties) {
                text += " ${entry.key}: ${entry.value}"
            }
            text += " }"
        }
        if (properties != null) {
            text += " {"
            for (entry in properties) {
                text += " ${entry.key}: ${entry.value}"
            }
            text += " }"
        }

        Logger.log(LogCategory.ANALYTICS.description, LogLevel.INFO) { text }
    }

    override fun trackEvent(eventName: String) {
        logEvent(eventName, null, null)
    }

    override fun trackEventWithProperties(eventName: String, properties: Map<String, String>) {
        logEvent(eventName, properties, null)
    }

    /**
     * The severity string takes the event name slot, so an error line reads "Event: <severity> {
     * Name: … }".
     */
    override fun trackError(severity: String, error: Map<String, String>, properties: Map<String, String>) {
        logEvent(severity, properties, error)
    }
}
