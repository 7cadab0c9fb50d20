/*
 * Key names for event property maps, each with its desc text. Context, Data1 to Data3, Error and
 * FailureReason repeat the texts used in ErrorProperty.
 */
package com.vallalor.analytics

/**
 * Event properties.
 */
enum class EventProperty(val desc: String) {
    ACTION("Action"),
    ACTIVITY("Activity"),
    CONTEXT("Context"),
    COUNT("Count"),
    DATA1("Data1"),
    DATA2("Data2"),
    DATA3("Data3"),
    ERROR("Error"),
    EXCEPTION("Exception"),
    FAILURE_REASON("FailureReason"),
    MODE("Mode"),
    POSITION("Position"),
    RESULT("Result"),
    STATUS("Status"),
    TIMED_EVENT("TimedEvent"),
    TYPE("Type"),
    USER_ID("UserID"),
    URL("Url"),
    VERSION("Version"),

    SERVER("Server"),
    SITE("Site"),
    SECURE("Secure")
}
