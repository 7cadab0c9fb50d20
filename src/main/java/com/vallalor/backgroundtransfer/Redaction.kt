/*
 * Returns a fixed marker instead of the string in appStore and beta builds; in other builds it
 * returns the string unchanged.
 */
package com.vallalor.backgroundtransfer

internal fun String.redact(): String =
    if (IS_APP_STORE_BUILD) "<REDACTED>" else this
