/*
 * Reads and writes SiteInfo as a JSON object with the keys name and urlName, using one shared
 * String adapter for both. Keys may come in any order. Each is kept in a local until endObject,
 * and then both are checked before SiteInfo is built. Other keys are skipped.
 */
package com.vallalor.tableauauth.vizportal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SiteInfoJsonAdapter(moshi: Moshi): JsonAdapter<SiteInfo>() {
    /**
     * Index 0 in this list is name and index 1 is urlName, matching the when branches below.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("name", "urlName")

    /**
     * One String adapter serves both fields, since both have the same type.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, setOf(), "name")

    override fun fromJson(reader: JsonReader): SiteInfo {
        var name: String? = null
        var urlName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = this.stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                    }
                }
                1 -> {
                    urlName = this.stringAdapter.fromJson(reader)
                    if (urlName == null) {
                        throw JsonDataException("Non-null value 'urlName' was null at ${reader.path}")
                    }
                }
            }
        }
        reader.endObject()
        // name is checked before urlName, so an object missing both reports name.
        if (name == null) {
            throw JsonDataException("Required property 'name' missing at ${reader.path}")
        }
        if (urlName == null) {
            throw JsonDataException("Required property 'urlName' missing at ${reader.path}")
        }
        return SiteInfo(name, urlName)
    }

    override fun toJson(writer: JsonWriter, value: SiteInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Writing always emits name first, then urlName.
        writer.name("name")
        this.stringAdapter.toJson(writer, value.name)
        writer.name("urlName")
        this.stringAdapter.toJson(writer, value.urlName)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SiteInfo)"
    }
}
