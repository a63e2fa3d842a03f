/*
 * Moshi adapter that reads and writes ApiLoginResponse as a JSON object with success, message and
 * token. fromJson starts from the same defaults as the data class, false and two nulls, and
 * overwrites each value only when its key appears, so a missing key never throws. Unknown keys are
 * skipped. toJson emits the three keys in a fixed order through the boolean and nullable String
 * adapters.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class ApiLoginResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ApiLoginResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "token")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, kotlin.collections.emptySet(), "success")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "message")

    /**
     * The capacity of 38 fits the result exactly: 21 prefix characters, 16 for the class name and
     * one closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ApiLoginResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ApiLoginResponse {
        var success: Boolean = false
        var message: String? = null
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for success throws instead of falling back to false; only an
                    // absent key keeps the default.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                }
                1 -> {
                    // Both message and token accept JSON null, so an input with success true and
                    // token null yields a response whose token and message are both null.
                    message = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    token = nullableStringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return ApiLoginResponse(
            success = success,
            message = message,
            token = token
        )
    }

    override fun toJson(writer: JsonWriter, value_: ApiLoginResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.endObject()
    }
}
