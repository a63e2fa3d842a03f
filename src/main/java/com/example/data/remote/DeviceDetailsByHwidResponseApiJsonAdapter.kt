/*
 * Converts between JSON and DeviceDetailsByHwidResponseApi, reading the three keys in any order
 * and passing the "data" object to the DeviceDataApi adapter taken from the Moshi instance. A
 * bitmask records which keys were present. If all three were read, the primary constructor is
 * called directly. Otherwise the Kotlin defaults constructor is found by reflection, cached in
 * constructorRef, and told which defaults to apply.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceDetailsByHwidResponseApiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceDetailsByHwidResponseApi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("success", "message", "data")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "success")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "message")

  private val nullableDeviceDataApiAdapter: JsonAdapter<DeviceDataApi?> =
      moshi.adapter(DeviceDataApi::class.java, emptySet(), "data")

  @Volatile
  private var constructorRef: Constructor<DeviceDetailsByHwidResponseApi>? = null

  /**
   * 52 is the exact length of the resulting string.
   */
  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("DeviceDetailsByHwidResponseApi").append(')') }

  override fun fromJson(reader: JsonReader): DeviceDetailsByHwidResponseApi {
    // Starts as false rather than null, so the variable is non-null on every path. When the key is
    // absent, bit 0 stays set and the constructor applies its own default instead.
    var success: Boolean? = false
    var message: String? = null
    var `data`: DeviceDataApi? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
              "success", reader)
          // Each branch clears bit n for options index n; a JSON null for "success" throws before
          // the bit is cleared.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          `data` = nullableDeviceDataApiAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 has bits 0–2 cleared, meaning all three keys were read. Example: {"success":true}
    // gives mask0 = 0xfffffffe, so the reflective branch runs and message and data take their
    // defaults.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DeviceDetailsByHwidResponseApi(
        success = success!!,
        message = message,
        `data` = `data`
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<DeviceDetailsByHwidResponseApi> = this.constructorRef ?:
          DeviceDetailsByHwidResponseApi::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, DeviceDataApi::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the looked-up signature: the three properties, then the mask, then null
      // for the marker parameter.
      return localConstructor.newInstance(
          success,
          message,
          `data`,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all three keys in a fixed order; a null value_ throws unless the adapter is wrapped
   * with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: DeviceDetailsByHwidResponseApi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("success")
    booleanAdapter.toJson(writer, value_.success)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("data")
    nullableDeviceDataApiAdapter.toJson(writer, value_.`data`)
    writer.endObject()
  }
}
