/*
 * Reads and writes LastReadingInfoApi for Moshi by matching its nine snake_case JSON keys to the
 * class's nullable properties. fromJson scans the object once and passes each known key to a
 * shared Double, String or Int adapter, clearing one bit per key in a local mask. When all nine
 * keys were seen, it calls the primary constructor. Otherwise it calls Kotlin's synthetic defaults
 * constructor, which is found by reflection on first need and kept in constructorRef. toJson emits
 * every key in declaration order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LastReadingInfoApiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LastReadingInfoApi>() {
    /**
     * Position n in this list is both the selectName result n and mask bit 1 shl n, so reordering
     * the names means changing the when branches and the bit values together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("last_totalizer", "last_flow",
        "min_totalizer", "scan_time", "from_time", "image_url", "user_id", "remarks", "source")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "lastTotalizer")

    /**
     * The name argument only labels this adapter; the same instance serves all five String
     * properties, just as nullableDoubleAdapter serves the three Double ones.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "scanTime")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "userId")

    /**
     * Volatile so that the constructor cached by one thread is visible to the others; concurrent
     * first calls at worst repeat the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LastReadingInfoApi>? = null

    /**
     * 40 is the exact length of GeneratedJsonAdapter(LastReadingInfoApi).
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("LastReadingInfoApi").append(')')
    }

    override fun fromJson(reader: JsonReader): LastReadingInfoApi {
        var lastTotalizer: Double? = null
        var lastFlow: Double? = null
        var minTotalizer: Double? = null
        var scanTime: String? = null
        var fromTime: String? = null
        var imageUrl: String? = null
        var userId: Int? = null
        var remarks: String? = null
        var source: String? = null
        // Every bit is set at the start, and each key read clears its own bit, from 0x1 for
        // last_totalizer up to 0x100 for source. A duplicate key overwrites the earlier value and
        // leaves the mask as it was.
        var mask0: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys absent from options are skipped along with their values, so extra
                    // fields do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    lastTotalizer = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    lastFlow = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    minTotalizer = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    scanTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    fromTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    imageUrl = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    userId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    remarks = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    source = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // All nine properties present: use the primary constructor, otherwise the defaults one
        if (mask0 == -512) {
            return LastReadingInfoApi(
                lastTotalizer = lastTotalizer,
                lastFlow = lastFlow,
                minTotalizer = minTotalizer,
                scanTime = scanTime,
                fromTime = fromTime,
                imageUrl = imageUrl,
                userId = userId,
                remarks = remarks,
                source = source
            )
        }
        // Example: with only last_flow and source present, mask0 = -1 and not 0x102 = -259. The
        // synthetic constructor applies defaults wherever its low nine bits are still set. Every
        // default here is null, so missing keys end up null just as if the primary constructor had
        // been called with nulls.
        val localConstructor: Constructor<LastReadingInfoApi> = this.constructorRef ?:
                LastReadingInfoApi::class.java.getDeclaredConstructor(Double::class.javaObjectType,
                Double::class.javaObjectType, Double::class.javaObjectType, String::class.java, String::class.java,
                String::class.java, Int::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // The Int::class.javaPrimitiveType slot takes mask0, and the trailing null fills the
        // DEFAULT_CONSTRUCTOR_MARKER parameter.
        return localConstructor.newInstance(
            lastTotalizer,
            lastFlow,
            minTotalizer,
            scanTime,
            fromTime,
            imageUrl,
            userId,
            remarks,
            source,
            mask0,
            null
        )
    }

    /**
     * All nine names are written every time; null properties pass through the nullable adapters,
     * and the writer's serializeNulls setting decides whether they appear in the output.
     */
    override fun toJson(writer: JsonWriter, value: LastReadingInfoApi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("last_totalizer")
        nullableDoubleAdapter.toJson(writer, value.lastTotalizer)
        writer.name("last_flow")
        nullableDoubleAdapter.toJson(writer, value.lastFlow)
        writer.name("min_totalizer")
        nullableDoubleAdapter.toJson(writer, value.minTotalizer)
        writer.name("scan_time")
        nullableStringAdapter.toJson(writer, value.scanTime)
        writer.name("from_time")
        nullableStringAdapter.toJson(writer, value.fromTime)
        writer.name("image_url")
        nullableStringAdapter.toJson(writer, value.imageUrl)
        writer.name("user_id")
        nullableIntAdapter.toJson(writer, value.userId)
        writer.name("remarks")
        nullableStringAdapter.toJson(writer, value.remarks)
        writer.name("source")
        nullableStringAdapter.toJson(writer, value.source)
        writer.endObject()
    }
}
