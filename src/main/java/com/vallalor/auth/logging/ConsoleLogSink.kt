/*
 * Console LogSink that prints each entry to standard output as a timestamp, the level name, the
 * bracketed tag and the message text.
 */
package com.vallalor.auth.logging

import com.vallalor.cookies.ThreadLocalDateFormatter
import java.util.Date

class ConsoleLogSink : LogSink {
    override fun write(messageClosure: () -> String, tag: String, level: LogLevel) {
        // Format: <timestamp> [<level>] > [<tag>] <message>

        var logString = ThreadLocalDateFormatter.threadLocal.format(Date()) + " "
        logString += "[${level.name}] "

        val content = messageClosure()
        val tagWithBrackets = "[$tag]"
        // An empty message prints only the tag, for example "[NETWORK]" with no trailing space.
        logString += "> " + (if (content.isEmpty()) tagWithBrackets else "$tagWithBrackets $content")

        println(logString)
    }
}
