/*
 * Maps LogoutResponse to a JSON object with a single result key. In both directions the nested
 * value goes to the VizPortalLogOutResponse adapter from Moshi.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LogoutResponseJsonAdapter(moshi: Moshi): JsonAdapter<LogoutResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("result")
    /**
     * The adapter is fetched once at construction and reused for every read and write.
     */
    private val vizPortalLogOutResponseAdapter: JsonAdapter<VizPortalLogOutResponse> =
        moshi.adapter(VizPortalLogOutResponse::class.java, setOf(), "result")

    override fun fromJson(reader: JsonReader): LogoutResponse {
        var result: VizPortalLogOutResponse? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For an object with the keys status and result, status gets index -1 and is skipped,
            // and result gets index 0 and is parsed.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    result = this.vizPortalLogOutResponseAdapter.fromJson(reader)
                    // A JSON null for result is an error right away and is not left for the
                    // missing-key check.
                    if (result == null) {
                        throw JsonDataException("Non-null value 'result' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        if (result == null) {
            throw JsonDataException("Required property 'result' missing at ${reader.path}")
        }
        return LogoutResponse(result)
    }

    override fun toJson(writer: JsonWriter, value: LogoutResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("result")
        this.vizPortalLogOutResponseAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(LogoutResponse)"
    }
}
