/*
 * Holds a site's name and urlName, both required non-null strings.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SiteInfo(
    val name: String,
    val urlName: String
)
