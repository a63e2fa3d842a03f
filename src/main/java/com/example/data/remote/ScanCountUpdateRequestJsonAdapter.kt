/*
 * Reads and writes ScanCountUpdateRequest as a JSON object with two keys. The property
 * currentScanCount travels under the JSON name current_scan_count, so the options table, toJson
 * and the error calls use the snake_case key. Both keys are required: unknown keys are skipped,
 * and an absent or null value for either key throws.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScanCountUpdateRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ScanCountUpdateRequest>() {
    /**
     * Index 0 is hwid and index 1 is current_scan_count, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("hwid", "current_scan_count")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(
            String::class.java,
            emptySet(),
            "hwid",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter<Int>(
            Int::class.javaPrimitiveType,
            emptySet(),
            "currentScanCount",
        )

    /**
     * The capacity 44 is the exact result length: 21 prefix characters, 22 for the type name and
     * one parenthesis.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("ScanCountUpdateRequest").append(')')
        }

    override fun fromJson(reader: JsonReader): ScanCountUpdateRequest {
        var hwid: String? = null
        var currentScanCount: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> hwid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hwid", "hwid", reader)
                // The error helpers take the property name first and the JSON key second.
                1 -> currentScanCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentScanCount", "current_scan_count", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ScanCountUpdateRequest(
            hwid = hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
            currentScanCount = currentScanCount ?: throw Util.missingProperty("currentScanCount", "current_scan_count", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: ScanCountUpdateRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hwid")
        stringAdapter.toJson(writer, value_.hwid)
        // The value is written under the JSON key rather than the property name, so the output
        // reads back through fromJson.
        writer.name("current_scan_count")
        intAdapter.toJson(writer, value_.currentScanCount)
        writer.endObject()
    }
}
