/*
 * Reads and writes GetSessionInfoResponse as a JSON object whose only known key is result, and
 * passes that value to the SiteInfoResponse adapter taken from Moshi. Unknown keys are skipped,
 * and a missing or null result fails with JsonDataException.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetSessionInfoResponseJsonAdapter(moshi: Moshi): JsonAdapter<GetSessionInfoResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("result")
    private val siteInfoResponseAdapter: JsonAdapter<SiteInfoResponse> =
        moshi.adapter(SiteInfoResponse::class.java, setOf(), "result")

    override fun fromJson(reader: JsonReader): GetSessionInfoResponse {
        var result: SiteInfoResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the name's index in options, or -1 for any other name, whose
            // value is then skipped.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    result = this.siteInfoResponseAdapter.fromJson(reader)
                    if (result == null) {
                        throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        // This check runs after endObject, so a missing key is reported at the path of the closed
        // object.
        if (result == null) {
            throw JsonDataException("Required property 'result' missing at ${reader.path}")
        }
        return GetSessionInfoResponse(result)
    }

    override fun toJson(writer: JsonWriter, value: GetSessionInfoResponse?) {
        // Null is rejected here, and nullSafe() wraps the adapter to write null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("result")
        this.siteInfoResponseAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(GetSessionInfoResponse)"
    }
}
