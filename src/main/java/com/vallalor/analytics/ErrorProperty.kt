/*
 * Error map keys; Analytics.trackError always fills NAME, MESSAGE, STACK and CLASS, and the rest
 * serve as optional extras.
 */
package com.vallalor.analytics

/**
 * Error properties.
 */
enum class ErrorProperty(val desc: String) {
    NAME("Name"),
    MESSAGE("Message"),
    STACK("Stack"),
    CLASS("Class"),

    CONTEXT("Context"),
    DATA1("Data1"),
    DATA2("Data2"),
    DATA3("Data3"),
    ERROR("Error"),
    FAILURE_REASON("FailureReason"),
    WHERE("Where")
}
