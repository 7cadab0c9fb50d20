/*
 * Reads and writes VizPortalLogOutResponse as a JSON object whose only known key, redirectUrl,
 * carries a string through the String adapter from Moshi. Unknown keys are skipped. A null or
 * missing redirectUrl raises JsonDataException instead of producing an object.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class VizPortalLogOutResponseJsonAdapter(moshi: Moshi): JsonAdapter<VizPortalLogOutResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("redirectUrl")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, setOf(), "redirectUrl")

    override fun fromJson(reader: JsonReader): VizPortalLogOutResponse {
        var redirectUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For an object with the keys redirectUrl and extra, redirectUrl gets index 0 and
            // extra gets -1, so only the string is kept.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    redirectUrl = this.stringAdapter.fromJson(reader)
                    if (redirectUrl == null) {
                        throw JsonDataException("Non-null value 'redirectUrl' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        // Reaching here with null means the key never appeared, since a null value has already
        // thrown above.
        if (redirectUrl == null) {
            throw JsonDataException("Required property 'redirectUrl' missing at ${reader.path}")
        }
        return VizPortalLogOutResponse(redirectUrl)
    }

    override fun toJson(writer: JsonWriter, value: VizPortalLogOutResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Output is always the single-key object with redirectUrl.
        writer.name("redirectUrl")
        this.stringAdapter.toJson(writer, value.redirectUrl)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(VizPortalLogOutResponse)"
    }
}
