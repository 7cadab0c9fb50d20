package com.vallalor.mobile.logemitter;

import com.vallalor.auth.logging.LogLevel;

/**
 * A listener for authentication-specific logging to emit to listeners
 */

interface AuthLogListener {
    /**
     * Called synchronously from AuthLogger.write on the caller's thread.
     */
    void onLog(String message, LogLevel logLevel);
}
