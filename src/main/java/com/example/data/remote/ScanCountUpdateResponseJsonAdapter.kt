/*
 * Reads and writes ScanCountUpdateResponse, where both keys are optional and fall back to the
 * class defaults. fromJson records in a bit mask which keys it read. When both were read, it calls
 * the constructor directly. Otherwise it uses a constructor found by reflection that takes the
 * mask and applies defaults for the set bits. That constructor is cached for later calls.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ScanCountUpdateResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ScanCountUpdateResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("success", "message")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(
            Boolean::class.javaPrimitiveType,
            emptySet(),
            "success",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(
            String::class.java,
            emptySet(),
            "message",
        )

    /**
     * The field is volatile so a constructor cached by one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<ScanCountUpdateResponse>? = null

    override fun toString(): String = buildString(45) {
            append("GeneratedJsonAdapter(").append("ScanCountUpdateResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): ScanCountUpdateResponse {
        var success: Boolean? = false
        var message: String? = null
        // All bits start set. Bit 0 is cleared when success is read, and bit 1 when message is
        // read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When both keys were read, only bits 0 and 1 are clear, so no defaults are needed.
        if (mask0 == 0xfffffffc.toInt()) {
            return ScanCountUpdateResponse(
                success = success!!,
                message = message,
            )
        }
        // For example, a body holding only success gives a mask0 of 0xfffffffe. Bit 1 is still
        // set, so message receives its default of null.
        val localConstructor = constructorRef ?: ScanCountUpdateResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        return localConstructor.newInstance(
            success,
            message,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: ScanCountUpdateResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value_.success)
        writer.name("message")
        // A null message reaches the writer as JSON null, which JsonWriter omits along with its
        // name unless serializeNulls is enabled.
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
