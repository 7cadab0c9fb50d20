/*
 * Holds the SiteInfoResponse found under a session reply's result key.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetSessionInfoResponse(val result: SiteInfoResponse): VizPortalUtils()
