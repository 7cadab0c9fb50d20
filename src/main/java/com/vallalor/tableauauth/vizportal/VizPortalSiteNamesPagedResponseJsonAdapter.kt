/*
 * Reads and writes VizPortalSiteNamesPagedResponse JSON by hand, using Moshi's streaming reader
 * and writer. fromJson walks the object once, matches each key against options and hands its value
 * to an Int, Boolean or SiteInfo-array adapter obtained from the supplied Moshi. All three fields
 * must be present and non-null, or a JsonDataException is thrown. toJson writes the same three
 * keys in a fixed order.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class VizPortalSiteNamesPagedResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VizPortalSiteNamesPagedResponse>() {
  /**
   * Key order here sets the indexes 0, 1 and 2 that selectName returns, so reordering it means
   * updating the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("totalCount", "moreItems", "siteNames")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "totalCount")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(),
      "moreItems")

  private val arrayOfSiteInfoAdapter: JsonAdapter<Array<SiteInfo>> = moshi.adapter(Types.arrayOf(SiteInfo::class.java),
      emptySet(), "siteNames")

  override fun toString(): String = "GeneratedJsonAdapter(VizPortalSiteNamesPagedResponse)"

  override fun fromJson(reader: JsonReader): VizPortalSiteNamesPagedResponse {
    reader.beginObject()
    var totalCount: Int? = null
    var moreItems: Boolean? = null
    var siteNames: Array<SiteInfo>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }

        // A repeated key overwrites the earlier value, while an explicit null fails at once
        // instead of counting as missing.
        0 -> totalCount = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'totalCount' was null at ${reader.path}")

        1 -> moreItems = booleanAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'moreItems' was null at ${reader.path}")

        2 -> siteNames = arrayOfSiteInfoAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'siteNames' was null at ${reader.path}")
      }
    }
    reader.endObject()
    // Missing-field checks run only after the whole object is read, so
    // {"totalCount":3,"moreItems":false} fails on siteNames.
    return VizPortalSiteNamesPagedResponse( totalCount ?:
        throw JsonDataException("Required property 'totalCount' missing at ${reader.path}"), moreItems ?: throw JsonDataException(
        "Required property 'moreItems' missing at ${reader.path}"), siteNames ?: throw JsonDataException("Required property 'siteNames' missing at ${reader.path}"))
  }

  override fun toJson(writer: JsonWriter, value: VizPortalSiteNamesPagedResponse?) {
    if (value == null) {
      // Null input is rejected here; nullable values have to go through the nullSafe wrapper named
      // in the message.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("totalCount")
    intAdapter.toJson(writer, value.totalCount)
    writer.name("moreItems")
    booleanAdapter.toJson(writer, value.moreItems)
    writer.name("siteNames")
    arrayOfSiteInfoAdapter.toJson(writer, value.siteNames)
    writer.endObject()
  }
}
