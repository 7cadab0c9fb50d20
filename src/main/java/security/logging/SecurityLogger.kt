/*
 * Wraps android.util.Log with a fixed tag prefix and limits detail in builds that are not
 * debuggable. ctx must be assigned first; until it is, isDebuggable catches the
 * uninitialized-property error and reports not debuggable. Errors are always logged, info only
 * when debuggable, and stack traces and caller-specific tags only when debuggable.
 */
package security.logging

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log

@Suppress("TooGenericExceptionCaught")
object SecurityLogger {

    lateinit var ctx: Application

    private fun isDebuggable(): Boolean {
        return try {
            ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun logError(message: String) {
        Log.e(buildTag(), message)
    }

    @JvmStatic
    fun logInfo(message: String) {
        if (isDebuggable()) {
            Log.i(buildTag(), message)
        }
    }

    @JvmStatic
    fun logErrorWithThrowable(message: String, error: Throwable) {
        if (isDebuggable()) {
            Log.e(buildTag(), message, error)
        } else {
            /** do not print trace in production */
            Log.e("SecuritySDKLogging:", message)
        }
    }

    @JvmStatic
    fun logWarningWithThrowable(message: String, error: Throwable) {
        if (isDebuggable()) {
            Log.w(buildTag(), message, error)
        } else {
            /** do not print trace in production */
            Log.w("SecuritySDKLogging:", message)
        }
    }

    private fun buildTag(): String {
        if(isDebuggable()) {
            try {
                // Frame 0 is buildTag and frame 1 the public log method, so frame 2 is its caller,
                // giving a tag such as "SecuritySDKLogging:[Caller.run.42]".
                val frames = Throwable().stackTrace
                if (frames.size > 3) {
                    val frame = frames[2]
                    return "SecuritySDKLogging:[${frame.className.substringAfterLast('.')}.${frame.methodName}.${frame.lineNumber}]"
                }
            } catch (t: Throwable) { }
        }
        return "SecuritySDKLogging:"
    }
}
