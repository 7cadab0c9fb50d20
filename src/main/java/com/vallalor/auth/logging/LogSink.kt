/*
 * Output target for Logger, given the unevaluated message closure, the tag text and the level.
 */
package com.vallalor.auth.logging

interface LogSink {
    fun write(messageClosure: () -> String,
              tag: String,
              level: LogLevel)
}
