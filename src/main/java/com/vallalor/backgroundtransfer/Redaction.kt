package com.vallalor.backgroundtransfer

/**
 * Store and beta builds replace the whole string with a fixed marker.
 */
internal val String.redact: String
    get() = if (IS_APP_STORE_BUILD) "<REDACTED>" else this
