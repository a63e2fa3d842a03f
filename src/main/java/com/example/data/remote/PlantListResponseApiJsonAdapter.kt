/*
 * Reads and writes PlantListResponseApi as a JSON object with keys success, message and data,
 * handing each value to an adapter taken from the Moshi instance. fromJson reads the object once,
 * keeping each recognised value and clearing its bit in a mask. It then calls the plain
 * constructor when all three keys were seen, or a reflected defaults constructor otherwise. toJson
 * writes the three keys in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PlantListResponseApiJsonAdapter(moshi: Moshi) : JsonAdapter<PlantListResponseApi>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches below
     * rely on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "data")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")

    private val nullableListOfPlantDataApiAdapter: JsonAdapter<List<PlantDataApi>?> = moshi.adapter(Types.newParameterizedType(List::class.java, PlantDataApi::class.java), emptySet(), "data")

    @Volatile
    private var constructorRef: Constructor<PlantListResponseApi>? = null

    override fun toString(): String = buildString(42) { append("GeneratedJsonAdapter(").append("PlantListResponseApi").append(')') }

    override fun fromJson(reader: JsonReader): PlantListResponseApi {
        var success: Boolean? = false
        var message: String? = null
        var data: List<PlantDataApi>? = null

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
                    // A JSON null for success throws here, while null message or data values are
                    // kept and still count as present.
                    success = this.booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    message = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    data = this.nullableListOfPlantDataApiAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF8 is -1 with bits 0 to 2 cleared, meaning all three keys were read. For
        // example, JSON with only success leaves the mask at 0xFFFFFFFE, so the else branch runs.
        if (mask0 == 0xFFFFFFF8.toInt()) {
            return PlantListResponseApi(
                success = success!!,
                message = message,
                data = data,
            )
        } else {
            // The trailing Int and marker parameters pick the defaults constructor. Bits still set
            // in the mask tell it which arguments to replace with declared defaults, so the
            // placeholder values for those arguments are ignored.
            val localConstructor: Constructor<PlantListResponseApi> = this.constructorRef ?: PlantListResponseApi::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }

            return localConstructor.newInstance(
                success,
                message,
                data,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: PlantListResponseApi?) {
        // A null value cannot be written directly; the message points to nullSafe for nullable
        // values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("success")
        this.booleanAdapter.toJson(writer, value_.success)

        writer.name("message")
        this.nullableStringAdapter.toJson(writer, value_.message)

        writer.name("data")
        this.nullableListOfPlantDataApiAdapter.toJson(writer, value_.data)

        writer.endObject()
    }
}
