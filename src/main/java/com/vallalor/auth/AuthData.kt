/*
 * Holds a signed-in session's server, site and token details. It turns them into a JSON object for
 * callers outside this class.
 */
package com.vallalor.auth

import org.json.JSONArray
import org.json.JSONObject

data class AuthData(
    val serverUri: String,
    private val workgroupSessionId: String,
    private val sites: Array<String>,
    val siteName: String,
    private val token: AuthToken?
): AuthResult() {
    fun toJson(): JSONObject {
        val ret = JSONObject()
        ret.put("serverUri", serverUri)
        ret.put("workgroupSessionId", workgroupSessionId)
        ret.put("siteName", siteName)

        val sitesArray = JSONArray()
        for (site in sites) {
            sitesArray.put(site)
        }
        ret.put("sites", sitesArray)

        // When there is no token, the "token" key is left out entirely instead of being written as
        // null.
        if (token != null) {
            ret.put("token", token.toJson())
        }

        return ret
    }
}
