/*
 * Holds the required redirectUrl string returned in a logout reply.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VizPortalLogOutResponse(val redirectUrl: String)
