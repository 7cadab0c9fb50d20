/*
 * Pairs an intent action with serializable extras, keyed by extra name.
 */
package com.vallalor.auth.broadcast

import java.io.Serializable

internal data class BroadcastData(
        val action: String,
        val map: Map<String, Serializable>
)
