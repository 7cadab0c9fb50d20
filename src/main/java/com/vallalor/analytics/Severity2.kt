package com.vallalor.analytics

enum class Severity2 (val desc: String) {
    /**
     * Lowercase desc is the severity string handed to the sink.
     */
    ERROR("error"),
    WARNING("warning"),
    INFORMATION("info")
}
