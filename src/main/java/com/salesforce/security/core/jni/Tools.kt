package com.salesforce.security.core.jni

import security.logging.SecurityLogger

/**
 * The native library must load before any external function in this class is called. It is not
 * part of this project, so a failed load is logged and the app runs on without it.
 */
class Tools {
    private external fun checkForRoot(pathArray: Array<Any?>, rmode: String?): Int

    private external fun exists(filename: Any?, rmode: Any?): Int

    private external fun key(id: String?): String

    init {
        try {
            System.loadLibrary("MobileSecuritySDK")
        } catch (e: UnsatisfiedLinkError) {
            SecurityLogger.logWarningWithThrowable("Native security library not loaded", e)
        }
    }
}
