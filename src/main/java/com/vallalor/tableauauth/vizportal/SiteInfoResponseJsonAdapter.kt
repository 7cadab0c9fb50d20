/*
 * Converts SiteInfoResponse to and from a JSON object with one key, site, and hands the nested
 * object to the SiteInfo adapter from Moshi. A session reply therefore nests as result, then site,
 * then name and urlName.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SiteInfoResponseJsonAdapter(moshi: Moshi): JsonAdapter<SiteInfoResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("site")
    private val siteInfoAdapter: JsonAdapter<SiteInfo> =
        moshi.adapter(SiteInfo::class.java, setOf(), "site")

    override fun fromJson(reader: JsonReader): SiteInfoResponse {
        var site: SiteInfo? = null
        reader.beginObject()
        // The loop runs until the object ends, so keys before and after site are all consumed.
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    site = this.siteInfoAdapter.fromJson(reader)
                    // A site key that is present but null fails here, with the path of that value.
                    if (site == null) {
                        throw JsonDataException("Non-null value 'site' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        if (site == null) {
            throw JsonDataException("Required property 'site' missing at ${reader.path}")
        }
        return SiteInfoResponse(site)
    }

    override fun toJson(writer: JsonWriter, value: SiteInfoResponse?) {
        // Nulls must be handled by a nullSafe() wrapper, not by this method.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("site")
        this.siteInfoAdapter.toJson(writer, value.site)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SiteInfoResponse)"
    }
}
