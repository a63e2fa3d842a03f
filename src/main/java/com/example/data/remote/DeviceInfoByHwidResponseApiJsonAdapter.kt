/*
 * Converts the response envelope, with keys success, message and data, to and from
 * DeviceInfoByHwidResponseApi. It hands the data object to the Moshi adapter for
 * DeviceInfoByHwidDataApi. Unknown keys are skipped, and the constructor is always called with all
 * three values.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceInfoByHwidResponseApiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceInfoByHwidResponseApi>() {
  /**
   * The indices 0, 1 and 2 must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "data")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableDeviceInfoByHwidDataApiAdapter: JsonAdapter<DeviceInfoByHwidDataApi?> =
      moshi.adapter(DeviceInfoByHwidDataApi::class.java, emptySet(), "data")

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("DeviceInfoByHwidResponseApi").append(')') }

  override fun fromJson(reader: JsonReader): DeviceInfoByHwidResponseApi {
    // Held as a nullable Boolean so that a missing success key can be detected and replaced by
    // false after the loop.
    var success: Boolean? = null
    var message: String? = null
    var data: DeviceInfoByHwidDataApi? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If the boolean adapter yields null, reading fails with an error naming success instead
        // of quietly falling back to false.
        0 -> success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
            "success", reader)
        1 -> message = nullableStringAdapter.fromJson(reader)
        2 -> data = nullableDeviceInfoByHwidDataApiAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No defaults constructor is needed here. A missing message or data stays null, which equals
    // the class defaults, and a missing success becomes false.
    return DeviceInfoByHwidResponseApi(
        success = success ?: false,
        message = message,
        data = data
    )
  }

  /**
   * Writes all three keys in a fixed order, delegating data to its own adapter.
   */
  override fun toJson(writer: JsonWriter, value: DeviceInfoByHwidResponseApi?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("data")
    nullableDeviceInfoByHwidDataApiAdapter.toJson(writer, value.data)
    writer.endObject()
  }
}
