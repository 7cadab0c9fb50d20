/*
 * Wraps one VizPortalSiteNamesPagedResponse page under a reply's result key.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetSiteNamesAcrossAllPodsResponse(val result: VizPortalSiteNamesPagedResponse): VizPortalUtils()
