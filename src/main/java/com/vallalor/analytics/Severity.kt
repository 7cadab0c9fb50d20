/*
 * INFORMATION's desc is "info", not its name lowercased; the other two match their names.
 */
package com.vallalor.analytics

enum class Severity (val desc: String) {
    /**
     * Lowercase desc is the severity string handed to the sink.
     */
    ERROR("error"),
    WARNING("warning"),
    INFORMATION("info")
}
