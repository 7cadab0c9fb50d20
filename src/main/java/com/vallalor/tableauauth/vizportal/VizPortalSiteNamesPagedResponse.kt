package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

/**
 * totalCount and siteNames are public; moreItems is readable only inside this class.
 */
@JsonClass(generateAdapter = true)
data class VizPortalSiteNamesPagedResponse(
    val totalCount: Int,
    private val moreItems: Boolean,
    val siteNames: Array<SiteInfo>
)
