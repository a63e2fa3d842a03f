/*
 * Converts ReadingSubmitDto to and from a JSON object with eight required keys. fromJson reads the
 * object once. It matches each key to the options table by index, decodes the value into a
 * nullable local and skips unknown keys. Only after the closing brace does it check that every
 * local was filled and call the constructor. The three delegate adapters are fetched from Moshi
 * once, at construction, and reused by every call.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReadingSubmitDtoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ReadingSubmitDto>() {
    /**
     * The position in this list is what selectName returns, so the order must match the when
     * branches in fromJson: deviceId is 0 and timestamp is 7.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "deviceId",
        "hwid",
        "plantId",
        "prevReading",
        "newReading",
        "diffReading",
        "readingMethod",
        "timestamp",
    )

    /**
     * This one adapter serves deviceId, hwid, plantId and readingMethod alike.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(
            String::class.java,
            emptySet(),
            "deviceId",
        )

    /**
     * This primitive double adapter is reused for prevReading, newReading and diffReading.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter<Double>(
            Double::class.javaPrimitiveType,
            emptySet(),
            "prevReading",
        )

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter<Long>(
            Long::class.javaPrimitiveType,
            emptySet(),
            "timestamp",
        )

    /**
     * The capacity 38 is the exact result length: 21 prefix characters, 16 for the type name and
     * one parenthesis.
     */
    override fun toString(): String = buildString(38) {
            append("GeneratedJsonAdapter(").append("ReadingSubmitDto").append(')')
        }

    override fun fromJson(reader: JsonReader): ReadingSubmitDto {
        var deviceId: String? = null
        var hwid: String? = null
        var plantId: String? = null
        var prevReading: Double? = null
        var newReading: Double? = null
        var diffReading: Double? = null
        var readingMethod: String? = null
        var timestamp: Long? = null
        // The locals start as null so a key the JSON never supplied can be detected later. If a
        // key appears twice, its last value wins.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required field fails here and names that field, so it never
                // reaches the constructor.
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "deviceId", reader)
                1 -> hwid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hwid", "hwid", reader)
                2 -> plantId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("plantId", "plantId", reader)
                3 -> prevReading = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("prevReading", "prevReading", reader)
                4 -> newReading = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("newReading", "newReading", reader)
                5 -> diffReading = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("diffReading", "diffReading", reader)
                6 -> readingMethod = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("readingMethod", "readingMethod", reader)
                7 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                -1 -> {
                    // For an unknown key, both the name and its whole value, including any nested
                    // structure, are consumed so the loop stays aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The absence checks run in constructor order, so when several keys are missing the error
        // names the first of them in this order.
        return ReadingSubmitDto(
            deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
            hwid = hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
            plantId = plantId ?: throw Util.missingProperty("plantId", "plantId", reader),
            prevReading = prevReading ?: throw Util.missingProperty("prevReading", "prevReading", reader),
            newReading = newReading ?: throw Util.missingProperty("newReading", "newReading", reader),
            diffReading = diffReading ?: throw Util.missingProperty("diffReading", "diffReading", reader),
            readingMethod = readingMethod ?: throw Util.missingProperty("readingMethod", "readingMethod", reader),
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: ReadingSubmitDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written unconditionally and in options order, so each output object holds
        // all eight fields.
        writer.beginObject()
        writer.name("deviceId")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("hwid")
        stringAdapter.toJson(writer, value_.hwid)
        writer.name("plantId")
        stringAdapter.toJson(writer, value_.plantId)
        writer.name("prevReading")
        doubleAdapter.toJson(writer, value_.prevReading)
        writer.name("newReading")
        doubleAdapter.toJson(writer, value_.newReading)
        writer.name("diffReading")
        doubleAdapter.toJson(writer, value_.diffReading)
        writer.name("readingMethod")
        stringAdapter.toJson(writer, value_.readingMethod)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }
}
