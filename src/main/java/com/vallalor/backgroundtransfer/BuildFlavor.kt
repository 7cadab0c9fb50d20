/*
 * True only when the build flavor is appStore or beta.
 */
package com.vallalor.backgroundtransfer

internal val IS_APP_STORE_BUILD = BuildConfig.FLAVOR == "appStore" || BuildConfig.FLAVOR == "beta"
