package com.salesforce.security.core.jni

/**
 * The native library must load before any external function in this class is called.
 */
class Tools {
    private external fun checkForRoot(pathArray: Array<Any?>, rmode: String?): Int

    private external fun exists(filename: Any?, rmode: Any?): Int

    private external fun key(id: String?): String

    init {
        System.loadLibrary("MobileSecuritySDK")
    }
}
