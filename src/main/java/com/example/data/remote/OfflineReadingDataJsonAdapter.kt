/*
 * Converts between JSON objects with snake_case keys and OfflineReadingData, where every field is
 * nullable. fromJson reads keys in any order and matches each against options by index. It stores
 * the value in a local and clears one bit of a presence mask for each key it reads. The mask then
 * picks either the plain constructor or Kotlin's default-arguments constructor, which is found
 * once by reflection and cached in constructorRef. toJson writes all twelve keys back in options
 * order, using three nullable adapters that are shared between fields.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OfflineReadingDataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OfflineReadingData>() {
    /**
     * A key's position in this list is both the index selectName returns and the mask bit fromJson
     * clears. Inserting or reordering a key therefore means updating the when branches and the bit
     * constants to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id",
            "hwid", "device_name", "previous_totalizer", "new_totalizer",
            "calculated_flow", "from_time", "to_time", "image_url", "user_id",
            "remarks", "source")

    /**
     * Holds the reflective default-arguments constructor after its first lookup. Two threads may
     * both look it up before either stores it, and both find the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<OfflineReadingData>? = null

    /**
     * Shared by device_id and user_id. The string adapter below serves seven keys and the double
     * adapter three.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "deviceId")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "hwid")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "previousTotalizer")

    override fun toString(): String = buildString { append("GeneratedJsonAdapter(").append("OfflineReadingData").append(')') }

    override fun fromJson(reader: JsonReader): OfflineReadingData {
        var deviceId: Int? = null
        var hwid: String? = null
        var deviceName: String? = null
        var previousTotalizer: Double? = null
        var newTotalizer: Double? = null
        var calculatedFlow: Double? = null
        var fromTime: String? = null
        var toTime: String? = null
        var imageUrl: String? = null
        var userId: Int? = null
        var remarks: String? = null
        var source: String? = null
        // A set bit means the matching parameter was absent and keeps its default
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options. Such a key and its value are
            // skipped, so extra fields in the body are tolerated.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null here still clears the bit, so an explicit null replaces the
                    // constructor default with null.
                    deviceId= nullableIntAdapter.fromJson(reader)
                    // Each branch clears bit n for option n: 0xfffffffe clears bit 0, 0xfffffffd
                    // clears bit 1, and so on up to 0xfffff7ff for bit 11.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    hwid= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    deviceName= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    previousTotalizer= nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    newTotalizer= nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    calculatedFlow= nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    fromTime= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    toTime= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    imageUrl= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    userId= nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    remarks= nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    source= nullableStringAdapter.fromJson(reader)
                    mask0= mask0 and 0xfffff7ff.toInt()
                }
                else -> {}
            }
        }
        reader.endObject()
        // With all twelve keys present, bits 0 through 11 are cleared, leaving 0xFFFFF000, which
        // is -4096. Only then is the plain constructor used, because no parameter needs its
        // default.
        if (mask0 == -4096) {
            return OfflineReadingData(deviceId, hwid, deviceName, previousTotalizer, newTotalizer,
                calculatedFlow, fromTime, toTime, imageUrl, userId, remarks,
                source)
        } else {
            // Kotlin's default-arguments constructor takes the twelve values, then the mask as an
            // int, then a DefaultConstructorMarker. Any parameter whose bit is still set gets its
            // declared default instead of the value passed in.
            val localConstructor: Constructor<OfflineReadingData> = this.constructorRef ?:
                OfflineReadingData::class.java.getDeclaredConstructor(Int::class.javaObjectType,
                    String::class.java, String::class.java,
                    Double::class.javaObjectType, Double::class.javaObjectType,
                    Double::class.javaObjectType, String::class.java,
                    String::class.java, String::class.java,
                    Int::class.javaObjectType, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Example: a body with only device_id and hwid leaves mask0 at 0xFFFFFFFC (-4). Those
            // two fields come from JSON and the other ten take their defaults. The trailing null
            // fills the marker slot.
            return localConstructor.newInstance(deviceId, hwid, deviceName, previousTotalizer,
                newTotalizer, calculatedFlow, fromTime, toTime, imageUrl, userId, remarks,
                source, mask0, null)
        }
    }

    /**
     * Writes every key even when its value is null; whether a null pair reaches the output depends
     * on the writer's serializeNulls setting. A null object throws, so callers that need null
     * support wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: OfflineReadingData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        this.nullableIntAdapter.toJson(writer, value_.deviceId)
        writer.name("hwid")
        this.nullableStringAdapter.toJson(writer, value_.hwid)
        writer.name("device_name")
        this.nullableStringAdapter.toJson(writer, value_.deviceName)
        writer.name("previous_totalizer")
        this.nullableDoubleAdapter.toJson(writer, value_.previousTotalizer)
        writer.name("new_totalizer")
        this.nullableDoubleAdapter.toJson(writer, value_.newTotalizer)
        writer.name("calculated_flow")
        this.nullableDoubleAdapter.toJson(writer, value_.calculatedFlow)
        writer.name("from_time")
        this.nullableStringAdapter.toJson(writer, value_.fromTime)
        writer.name("to_time")
        this.nullableStringAdapter.toJson(writer, value_.toTime)
        writer.name("image_url")
        this.nullableStringAdapter.toJson(writer, value_.imageUrl)
        writer.name("user_id")
        this.nullableIntAdapter.toJson(writer, value_.userId)
        writer.name("remarks")
        this.nullableStringAdapter.toJson(writer, value_.remarks)
        writer.name("source")
        this.nullableStringAdapter.toJson(writer, value_.source)
        writer.endObject()
    }
}
