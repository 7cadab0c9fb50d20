/*
 * A process-wide LogSink singleton that drops messages above the current level, formats the rest
 * with a prefix and tag, and passes them to the one registered listener.
 */
package com.vallalor.mobile.logemitter;

import com.vallalor.auth.logging.LogLevel;
import com.vallalor.auth.logging.LogSink;

import kotlin.jvm.functions.Function0;

/**
 *
 * Formats auth log messages and forwards them to the registered listener
 *
 */
public class AuthLogger implements LogSink {
    private static AuthLogger instance = new AuthLogger();
    private static String prefix = "Auth Logger: ";
    private static LogLevel level = LogLevel.INFO;
    /**
     * Static, so setListener writes shared state, and a later listener replaces an earlier one.
     */
    private static AuthLogListener listener = null;

    private AuthLogger() {}

    public static AuthLogger getInstance() {
        return instance;
    }

    public void setListener(AuthLogListener listener) {
        this.listener = listener;
    }

    public void setLevel(String logLevelName) {
        // An unknown name throws IllegalArgumentException and leaves the previous level in place.
        level = LogLevel.valueOf(logLevelName);
    }

    @Override
    public void write(Function0<String> messageFn, String tag, LogLevel logLevel) {
        // A message passes only when its level is declared at or before the current level, which
        // is INFO by default.
        if (logLevel.ordinal() > level.ordinal()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append("[").append(tag).append("]").append(" ");

        // The message text is built only after the level check passes; tag "net" with "ok" gives
        // "Auth Logger: [net] ok ".
        String message = messageFn.invoke();
        if (!message.isEmpty())
            builder.append(message).append(" ");

        if (listener != null) {
            listener.onLog(builder.toString(), logLevel);
        }
    }
}
