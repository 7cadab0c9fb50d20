/*
 * Wraps the required SiteInfo found under a JSON object's site key.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SiteInfoResponse(val site: SiteInfo)
