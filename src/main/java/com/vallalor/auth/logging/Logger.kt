/*
 * Process-wide logging front end. Each call checks its level against minLevel and, if it passes,
 * hands the closure to the one shared sink, so a filtered message is never built. The category
 * methods pass the category's description as the tag, while log takes any tag string.
 */
package com.vallalor.auth.logging

object Logger {
    /**
     * A null argument is ignored and the current sink stays in place.
     */
    fun setSink(newSink: LogSink?) {
        if (newSink != null) {
            sink = newSink
        }
    }

    private var sink: LogSink = ConsoleLogSink()

    @JvmField
    var minLevel = LogLevel.DEBUG

    fun error(tag: LogCategory, messageClosure: () -> String) {
        // This passes when the level is less than or equal to minLevel in LogLevel's declared
        // order; the same test guards every method below.
        if (LogLevel.ERROR <= minLevel)
            sink.write(messageClosure, tag.description, LogLevel.ERROR)
    }

    fun warning(tag: LogCategory, messageClosure: () -> String) {
        if (LogLevel.WARNING <= minLevel)
            sink.write(messageClosure, tag.description, LogLevel.WARNING)
    }

    fun info(tag: LogCategory, messageClosure: () -> String) {
        if (LogLevel.INFO <= minLevel)
            sink.write(messageClosure, tag.description, LogLevel.INFO)
    }

    fun debug(tag: LogCategory, messageClosure: () -> String) {
        if (LogLevel.DEBUG <= minLevel)
            sink.write(messageClosure, tag.description, LogLevel.DEBUG)
    }

    fun trace(tag: LogCategory, messageClosure: () -> String) {
        if (LogLevel.TRACE <= minLevel)
            sink.write(messageClosure, tag.description, LogLevel.TRACE)
    }

    fun log(tag: String, level: LogLevel, messageClosure: () -> String) {
        if (level <= minLevel)
            sink.write(messageClosure, tag, level)
    }
}
