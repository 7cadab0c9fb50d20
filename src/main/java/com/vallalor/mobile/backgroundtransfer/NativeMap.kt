/*
 * Wraps Arguments.makeNativeMap so a Kotlin map can be returned to JavaScript through a promise.
 */
package com.vallalor.mobile.backgroundtransfer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap

internal fun Map<String, Any?>.toWritableNativeMap(): WritableNativeMap =
        Arguments.makeNativeMap(this)
