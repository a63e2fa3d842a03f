/*
 * Converts between DeviceListResponseApi and JSON objects with the keys success, message and data
 * for Moshi. fromJson walks the object once and reads each known key through one of three delegate
 * adapters. For each key seen, it clears one bit in a local mask. The mask then picks either the
 * primary constructor or Kotlin's synthetic defaults constructor, which is looked up by reflection
 * once and kept in constructorRef. toJson writes all three names in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceListResponseApiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceListResponseApi>() {
    /**
     * Each selectName result is the position of its name in this list, so branches 0, 1 and 2 in
     * fromJson must stay in the same order as these names.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "data")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "success")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "message")

    private val nullableListOfDeviceDataApiAdapter: JsonAdapter<List<DeviceDataApi>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DeviceDataApi::class.java),
        emptySet(), "data")

    /**
     * Volatile so that a constructor cached by one thread is visible to the others; a race between
     * threads only repeats the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceListResponseApi>? = null

    /**
     * 43 is the exact length of GeneratedJsonAdapter(DeviceListResponseApi).
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DeviceListResponseApi").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceListResponseApi {
        var success: Boolean? = false
        var message: String? = null
        var data: List<DeviceDataApi>? = null
        // Starts with every bit set; reading success, message or data clears bit 0, 1 or 2, so any
        // bit still set marks a property left to its declared default.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 for any key missing from options, and the key is
                    // skipped together with its whole value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null result fails with Util.unexpectedNull, so success is never null once
                    // this key has been read.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
                        "success", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    data = nullableListOfDeviceDataApiAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // All three properties present: use the primary constructor, otherwise the defaults one
        if (mask0 == -8) {
            return DeviceListResponseApi(
                success = success!!,
                message = message,
                data = data
            )
        }
        // Example: {"success":true,"data":[]} clears bits 0 and 2, giving mask0 = -6 with bit 1
        // still set, so the synthetic constructor applies the declared default for message; the
        // trailing null fills its marker parameter.
        val localConstructor: Constructor<DeviceListResponseApi> = this.constructorRef ?:
                DeviceListResponseApi::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                String::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            success,
            message,
            data,
            mask0,
            null
        )
    }

    /**
     * toJson writes all three names even when message or data is null, and the writer's
     * serializeNulls setting decides whether those null entries reach the output.
     */
    override fun toJson(writer: JsonWriter, value: DeviceListResponseApi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("data")
        nullableListOfDeviceDataApiAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
