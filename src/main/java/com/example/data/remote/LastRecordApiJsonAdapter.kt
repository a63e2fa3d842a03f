/*
 * Converts LastRecordApi to and from JSON with Moshi. fromJson matches keys by their position in
 * options and decodes each one with a shared nullable adapter. It also clears one bit in mask0 for
 * each key it sees. If all ten keys were seen, it calls the constructor directly; otherwise it
 * calls the synthetic defaults constructor through reflection, cached in constructorRef. toJson
 * names every key in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LastRecordApiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LastRecordApi>() {
  /**
   * Index order here must match the when branches in fromJson, from "avg" at 0 to "image_url" at
   * 9; selectName returns -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("avg", "max", "min", "flow",
      "time", "total", "source", "remarks", "user_id", "image_url")

  /**
   * One adapter serves all five Double fields; the field name passed only labels errors.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "avg")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "time")

  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "userId")

  @Volatile
  private var constructorRef: Constructor<LastRecordApi>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"LastRecordApi"})"

  override fun fromJson(reader: JsonReader): LastRecordApi {
    var avg: Double? = null
    var max: Double? = null
    var min: Double? = null
    var flow: Double? = null
    var time: String? = null
    var total: Double? = null
    var source: String? = null
    var remarks: String? = null
    var userId: Int? = null
    var imageUrl: String? = null
    // All 32 bits start set, and each key read clears its own bit, from bit 0 for avg to bit 9 for
    // image_url. A key present with a JSON null still clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // avg
          avg = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          // max
          max = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          // min
          min = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          // flow
          flow = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          // time
          time = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          // total
          total = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          // source
          source = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          // remarks
          remarks = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        8 -> {
          // userId
          userId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000100.inv()
        }
        9 -> {
          // imageUrl
          imageUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000200.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffc00 is the mask with the low ten bits cleared, meaning every key appeared. For
    // example, a body missing only "remarks" leaves bit 7 set, giving 0xfffffc80, which falls
    // through to the reflective path.
    if (mask0 == 0xfffffc00.toInt()) {
      return LastRecordApi(
        avg = avg,
        max = max,
        min = min,
        flow = flow,
        time = time,
        total = total,
        source = source,
        remarks = remarks,
        userId = userId,
        imageUrl = imageUrl,
      )
    }
    // The synthetic constructor takes the ten values, then the mask as an int and a marker;
    // parameters whose bit is still set get their declared default.
    val localConstructor: Constructor<LastRecordApi> = this.constructorRef ?:
        LastRecordApi::class.java.getDeclaredConstructor(Double::class.javaObjectType,
        Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
        String::class.java, Double::class.javaObjectType, String::class.java,
        String::class.java, Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    return localConstructor.newInstance(
      avg,
      max,
      min,
      flow,
      time,
      total,
      source,
      remarks,
      userId,
      imageUrl,
      mask0,
      /* DefaultConstructorMarker */ null,
    )
  }

  override fun toJson(writer: JsonWriter, value_: LastRecordApi?) {
    if (value_ == null) {
      // Null is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Keys use the same snake_case names that options reads.
    writer.name("avg")
    nullableDoubleAdapter.toJson(writer, value_.avg)
    writer.name("max")
    nullableDoubleAdapter.toJson(writer, value_.max)
    writer.name("min")
    nullableDoubleAdapter.toJson(writer, value_.min)
    writer.name("flow")
    nullableDoubleAdapter.toJson(writer, value_.flow)
    writer.name("time")
    nullableStringAdapter.toJson(writer, value_.time)
    writer.name("total")
    nullableDoubleAdapter.toJson(writer, value_.total)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value_.source)
    writer.name("remarks")
    nullableStringAdapter.toJson(writer, value_.remarks)
    writer.name("user_id")
    nullableIntAdapter.toJson(writer, value_.userId)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.imageUrl)
    writer.endObject()
  }
}
