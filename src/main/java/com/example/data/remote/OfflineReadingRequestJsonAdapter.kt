/*
 * Converts between JSON and OfflineReadingRequest. It requires hwid and totalizer and lets source,
 * flow_rate, remarks and image fall back to their declared defaults. fromJson fills locals in any
 * key order and rejects a JSON null for every non-nullable field. It clears a presence bit only
 * for parameters that have defaults; that mask then selects either the direct constructor or the
 * cached reflective default-arguments constructor. toJson writes all six keys in options order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OfflineReadingRequestJsonAdapter(moshi: Moshi) : JsonAdapter<OfflineReadingRequest>() {
    /**
     * A key's index in this list is its when branch number. For the defaulted fields it is also
     * the bit cleared: bit 1 for source, 3 for flow_rate, 4 for remarks and 5 for image.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("hwid", "source", "totalizer", "flow_rate", "remarks",
        "image")

    /**
     * Non-null adapters serve the required and defaulted fields. Each read is followed by a null
     * check that throws through Util.unexpectedNull, naming both the Kotlin property and the JSON
     * key.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "hwid")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "source")

    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "totalizer")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "image")

    @Volatile
    private var constructorRef: Constructor<OfflineReadingRequest>? = null

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("OfflineReadingRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): OfflineReadingRequest {
        var hwid: Long? = null
        var source: String? = null
        var totalizer: Double? = null
        // Starting at 0.0 instead of null leaves the result unchanged when flow_rate is absent.
        // Bit 3 stays set in that case, so the constructor applies its own default.
        var flowRate: Double? = 0.0
        var remarks: String? = null
        var image: String? = null
        // A set bit means the matching parameter was absent and keeps its default
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // hwid and totalizer have no default, so their branches clear no bit. A
                    // missing key is caught only after the loop, by missingProperty.
                    hwid = longAdapter.fromJson(reader)
                    if (hwid == null) {
                        throw Util.unexpectedNull("hwid", "hwid", reader)
                    }
                }
                1 -> {
                    source = stringAdapter.fromJson(reader)
                    if (source == null) {
                        throw Util.unexpectedNull("source", "source", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    totalizer = doubleAdapter.fromJson(reader)
                    if (totalizer == null) {
                        throw Util.unexpectedNull("totalizer", "totalizer", reader)
                    }
                }
                3 -> {
                    flowRate = doubleAdapter.fromJson(reader)
                    if (flowRate == null) {
                        throw Util.unexpectedNull("flowRate", "flow_rate", reader)
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    remarks = stringAdapter.fromJson(reader)
                    if (remarks == null) {
                        throw Util.unexpectedNull("remarks", "remarks", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    image = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 0xffffffdf.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1, 3, 4 and 5 from -1 gives 0xFFFFFFC5, which is -59. That value means
        // every defaulted key was read and null-checked, which is what makes the !! below hold.
        // Bits 0 and 2 stay set on either path.
        if (mask0 == -59) {
            return OfflineReadingRequest(
                hwid = hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
                source = source!!,
                totalizer = totalizer ?: throw Util.missingProperty("totalizer",
                "totalizer", reader),
                flowRate = flowRate!!,
                remarks = remarks!!,
                image = image
            )
        } else {
            // Example: a body with only hwid and totalizer keeps mask0 at -1. This path then
            // builds the object with source "manual", flowRate 0.0, remarks "Regular scan" and
            // image null.
            val localConstructor: Constructor<OfflineReadingRequest> = this.constructorRef
                ?: OfflineReadingRequest::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    String::class.java, Double::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also {
                    this.constructorRef = it
                }
            // The missing-property checks run while the arguments are evaluated, so an absent
            // required key throws before reflection is invoked. The trailing null fills the
            // DefaultConstructorMarker slot.
            return localConstructor.newInstance(
                hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
                source, totalizer ?: throw Util.missingProperty("totalizer", "totalizer", reader),
                flowRate, remarks, image, mask0, null
            )
        }
    }

    /**
     * Always writes all six keys. Only image may be null; the other five are non-null by type.
     * Passing a null object throws unless the adapter is wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: OfflineReadingRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hwid")
        this.longAdapter.toJson(writer, value_.hwid)
        writer.name("source")
        this.stringAdapter.toJson(writer, value_.source)
        writer.name("totalizer")
        this.doubleAdapter.toJson(writer, value_.totalizer)
        writer.name("flow_rate")
        this.doubleAdapter.toJson(writer, value_.flowRate)
        writer.name("remarks")
        this.stringAdapter.toJson(writer, value_.remarks)
        writer.name("image")
        this.nullableStringAdapter.toJson(writer, value_.image)
        writer.endObject()
    }
}
