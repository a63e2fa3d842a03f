/*
 * Converts ReadingResponse to and from a JSON object with keys status, readingId and message. One
 * String adapter serves both required keys, and a nullable one serves message. fromJson records in
 * a bitmask which keys appeared. If any key is missing, it builds the object through a cached
 * reflected constructor that fills the gaps from the class defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ReadingResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ReadingResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "readingId", "message")

    /**
     * Shared by status and readingId, both of which reject JSON null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")

    @Volatile
    private var constructorRef: Constructor<ReadingResponse>? = null

    override fun toString(): String = buildString(37) { append("GeneratedJsonAdapter(").append("ReadingResponse").append(')') }

    override fun fromJson(reader: JsonReader): ReadingResponse {
        var status: String? = null
        var readingId: String? = null
        var message: String? = null

        // Each cleared bit marks a property read from the JSON; remaining bits get their defaults
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null throws instead of falling back to the "success" default;
                    // only an absent key gets the default.
                    status = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    readingId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("readingId", "readingId", reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    message = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        // The primary constructor runs only when all three keys were read. The !! calls are sound
        // because both required branches throw on null. For example, {"status":"ok"} gives a mask
        // of 0xFFFFFFFE, so readingId and message take their defaults.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            return ReadingResponse(
                status = status!!,
                readingId = readingId!!,
                message = message,
            )
        } else {
            // The constructor is looked up once and kept in constructorRef. The mask passed below
            // marks which arguments come from defaults, so their null placeholders are not used.
            val localConstructor: Constructor<ReadingResponse> = this.constructorRef ?: ReadingResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            return localConstructor.newInstance(
                status,
                readingId,
                message,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ReadingResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every property is written, in the same order as the options list.
        writer.beginObject()
        writer.name("status")
        this.stringAdapter.toJson(writer, value_.status)

        writer.name("readingId")
        this.stringAdapter.toJson(writer, value_.readingId)

        writer.name("message")
        this.nullableStringAdapter.toJson(writer, value_.message)

        writer.endObject()
    }
}
