/*
 * Holds a token set and round-trips it through org.json. toJson writes the six fields under
 * snake_case keys and fromJson reads the same keys back, so the two must change together.
 */
package com.vallalor.auth

import org.json.JSONObject

class AuthToken(
    private val refreshToken: String,
    private val clientIdentifier: String,
    private val tokenType: String,
    private val accessToken: String,
    private val xsrfToken: String,
    private val accessTokenExpiration: Int
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("refresh_token", refreshToken)
            put("client_id", clientIdentifier)
            put("token_type", tokenType)
            put("access_token", accessToken)
            put("xsrf_token", xsrfToken)
            // accessTokenExpiration is stored under the key expires_in.
            put("expires_in", accessTokenExpiration)
        }
    }

    companion object {
        /**
         * getString and getInt throw JSONException when a key is missing, so a partial object
         * fails instead of yielding defaults.
         */
        fun fromJson(json: JSONObject): AuthToken {
            return AuthToken(
                json.getString("refresh_token"),
                json.getString("client_id"),
                json.getString("token_type"),
                json.getString("access_token"),
                json.getString("xsrf_token"),
                json.getInt("expires_in")
            )
        }
    }
}
