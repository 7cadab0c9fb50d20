/*
 * Formats dates as UTC timestamps with milliseconds, keeping one SimpleDateFormat per thread
 * because that class is not safe to share between threads.
 */
package com.vallalor.cookies

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal class ThreadLocalDateFormatter {
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").also {
        it.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun format(date: Date): String {
        return formatter.format(date)
    }

    companion object {
        private val threadInstance: ThreadLocal<ThreadLocalDateFormatter> = object : ThreadLocal<ThreadLocalDateFormatter>() {
            override fun initialValue(): ThreadLocalDateFormatter {
                return ThreadLocalDateFormatter()
            }
        }
        /**
         * Because initialValue is set, get() returns non-null; the fallback builds an instance
         * that is never cached.
         */
        val threadLocal: ThreadLocalDateFormatter
            get() = threadInstance.get() ?: ThreadLocalDateFormatter()
    }
}
