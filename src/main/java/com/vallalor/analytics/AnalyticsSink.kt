package com.vallalor.analytics

/**
 * Interface to the analytics destination.
 */
interface AnalyticsSink {
    fun trackEvent(eventName: String)

    fun trackEventWithProperties(eventName: String, properties: Map<String, String>)

    /**
     * severity is a Severity desc; error holds the Name, Message, Stack and Class entries.
     */
    fun trackError(severity: String, error: Map<String, String>, properties: Map<String, String>)
}
