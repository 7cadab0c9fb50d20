/*
 * Holds the VizPortalLogOutResponse found under a logout reply's result key.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogoutResponse(val result: VizPortalLogOutResponse): VizPortalUtils()
