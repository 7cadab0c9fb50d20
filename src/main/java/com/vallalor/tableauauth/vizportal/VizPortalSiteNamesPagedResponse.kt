package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

/**
 * One page of site names; moreItems tells whether the server holds more than this page.
 */
@JsonClass(generateAdapter = true)
data class VizPortalSiteNamesPagedResponse(
    val totalCount: Int,
    val moreItems: Boolean,
    val siteNames: Array<SiteInfo>
)
