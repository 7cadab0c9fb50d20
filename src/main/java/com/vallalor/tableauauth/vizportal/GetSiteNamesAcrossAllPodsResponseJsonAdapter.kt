/*
 * Converts GetSiteNamesAcrossAllPodsResponse to and from a JSON object with one key, result. The
 * VizPortalSiteNamesPagedResponse adapter taken from Moshi reads and writes that key's value.
 * Other keys are skipped, and the object must be complete before the wrapper is built.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetSiteNamesAcrossAllPodsResponseJsonAdapter(moshi: Moshi): JsonAdapter<GetSiteNamesAcrossAllPodsResponse>() {
    /**
     * Options prepares the name list once, so selectName can match result as index 0.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("result")
    private val vizPortalSiteNamesPagedResponseAdapter: JsonAdapter<VizPortalSiteNamesPagedResponse> =
        moshi.adapter(VizPortalSiteNamesPagedResponse::class.java, setOf(), "result")

    override fun fromJson(reader: JsonReader): GetSiteNamesAcrossAllPodsResponse {
        var result: VizPortalSiteNamesPagedResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If result appears more than once, each value is parsed and the last one is
                    // kept.
                    result = this.vizPortalSiteNamesPagedResponseAdapter.fromJson(reader)
                    if (result == null) {
                        throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        // A reply such as an empty object reaches this point with result still null and fails
        // here.
        if (result == null) {
            throw JsonDataException("Required property 'result' missing at ${reader.path}")
        }
        return GetSiteNamesAcrossAllPodsResponse(result)
    }

    override fun toJson(writer: JsonWriter, value: GetSiteNamesAcrossAllPodsResponse?) {
        // Throws rather than writing a JSON null for a null value.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("result")
        this.vizPortalSiteNamesPagedResponseAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(GetSiteNamesAcrossAllPodsResponse)"
    }
}
