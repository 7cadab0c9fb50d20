/*
 * An AuthResult holding a server URI, which toJson writes under the key serverUri.
 */
package com.vallalor.auth

import org.json.JSONObject

data class ProxyAuthSuccess(
    val serverUri: String
) : AuthResult() {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("serverUri", serverUri)
        }
    }
}
