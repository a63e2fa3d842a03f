/*
 * Converts between JSON objects and DeviceDataApi, mapping snake_case keys to properties, for
 * example "last_reading" to lastReadingInfo. fromJson reads keys in any order into local
 * variables, choosing a branch by the key's index in options. It also records in the bitmask mask0
 * which optional keys were present. If any optional key is missing, the object is built through
 * the Kotlin defaults constructor, which is found by reflection once and cached in constructorRef.
 * toJson writes all twenty properties in a fixed order, using the per-type adapters taken from the
 * Moshi instance at construction.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceDataApiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceDataApi>() {
  /**
   * The position of each name here is both its branch number in fromJson's when and the bit
   * cleared in mask0, so adding or reordering keys means changing the branches, the mask constant
   * and the constructor signature together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_id", "organization_id",
      "plant_id", "hwid", "device_name", "device_status", "last_record_time", "unit",
      "device_family", "device_family_id", "device_type", "department_name", "organization_name",
      "plant_name", "introduction", "last_reading", "totalizer_reading", "last_record_value",
      "last_record", "params")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "deviceId")

  /**
   * Shared by organizationId, plantId and deviceFamilyId; javaObjectType requests boxed Integer,
   * so a JSON null can be read as Kotlin null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "organizationId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "hwid")

  /**
   * Shared by the ten nullable String properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceName")

  private val nullableLastReadingInfoApiAdapter: JsonAdapter<LastReadingInfoApi?> =
      moshi.adapter(LastReadingInfoApi::class.java, emptySet(), "lastReadingInfo")

  /**
   * Used for both totalizerReading and lastRecordValue.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "totalizerReading")

  private val nullableLastRecordApiAdapter: JsonAdapter<LastRecordApi?> =
      moshi.adapter(LastRecordApi::class.java, emptySet(), "lastRecord")

  /**
   * Built as a parameterized Map<String, Any> type because a plain Class object cannot carry the
   * key and value type arguments.
   */
  private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "params")

  @Volatile
  private var constructorRef: Constructor<DeviceDataApi>? = null

  /**
   * A capacity of 35 is the exact length of "GeneratedJsonAdapter(DeviceDataApi)".
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("DeviceDataApi").append(')') }

  override fun fromJson(reader: JsonReader): DeviceDataApi {
    var deviceId: Int? = null
    var organizationId: Int? = null
    var plantId: Int? = null
    var hwid: String? = null
    var deviceName: String? = null
    var deviceStatus: String? = null
    var lastRecordTime: String? = null
    var unit: String? = null
    var deviceFamily: String? = null
    var deviceFamilyId: Int? = null
    var deviceType: String? = null
    var departmentName: String? = null
    var organizationName: String? = null
    var plantName: String? = null
    var introduction: String? = null
    var lastReadingInfo: LastReadingInfoApi? = null
    var totalizerReading: Double? = null
    var lastRecordValue: Double? = null
    var lastRecord: LastRecordApi? = null
    var params: Map<String, Any?>? = null
    // All 32 bits start set, and a bit is cleared when the key with that index is read, even if
    // its value is JSON null. The branches for deviceId (index 0) and hwid (index 3) clear no bit.
    var mask0 = -1
    reader.beginObject()
    // selectName returns the key's index in options, or -1 for a name not listed; a repeated key
    // overwrites the earlier value, and its bit simply stays cleared.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key present with a null value fails here with unexpectedNull; an absent key fails
          // later with missingProperty, after the whole object has been read.
          deviceId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "device_id", reader)
        }
        1 -> {
          organizationId = nullableIntAdapter.fromJson(reader)
          // 0xfffffffd clears bit 1, matching index 1; each later branch clears bit n for index n.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          plantId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          hwid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hwid", "hwid",
              reader)
        }
        4 -> {
          deviceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          deviceStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          lastRecordTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          unit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          deviceFamily = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          deviceFamilyId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          deviceType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          departmentName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          organizationName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          plantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          introduction = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          lastReadingInfo = nullableLastReadingInfoApiAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          totalizerReading = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          lastRecordValue = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          lastRecord = nullableLastRecordApiAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          params = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so unknown
          // keys are ignored.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace so the caller's reader continues after this object.
    reader.endObject()
    // 0xfff00009 has only bits 0, 3 and 20–31 set, so equality means all 18 optional keys (indices
    // 1, 2 and 4–19) were read. Example: a body without "unit" leaves bit 7 set, giving mask0 =
    // 0xfff00089, so the else branch runs.
    if (mask0 == 0xfff00009.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DeviceDataApi(
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
        organizationId = organizationId,
        plantId = plantId,
        hwid = hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
        deviceName = deviceName,
        deviceStatus = deviceStatus,
        lastRecordTime = lastRecordTime,
        unit = unit,
        deviceFamily = deviceFamily,
        deviceFamilyId = deviceFamilyId,
        deviceType = deviceType,
        departmentName = departmentName,
        organizationName = organizationName,
        plantName = plantName,
        introduction = introduction,
        lastReadingInfo = lastReadingInfo,
        totalizerReading = totalizerReading,
        lastRecordValue = lastRecordValue,
        lastRecord = lastRecord,
        `params` = params
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<DeviceDataApi> = this.constructorRef ?:
          DeviceDataApi::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaObjectType, Int::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, LastReadingInfoApi::class.java, Double::class.javaObjectType, Double::class.javaObjectType, LastRecordApi::class.java, Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
      // The lookup above lists the 20 property types, then an Int mask and the marker type, with
      // deviceId as primitive int because it is non-null. Here mask0 is passed as that mask, where
      // each set bit makes the constructor use the declared default instead of the passed
      // argument, and null is passed for the marker.
      return localConstructor.newInstance(
          deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
          organizationId,
          plantId,
          hwid ?: throw Util.missingProperty("hwid", "hwid", reader),
          deviceName,
          deviceStatus,
          lastRecordTime,
          unit,
          deviceFamily,
          deviceFamilyId,
          deviceType,
          departmentName,
          organizationName,
          plantName,
          introduction,
          lastReadingInfo,
          totalizerReading,
          lastRecordValue,
          lastRecord,
          params,
          mask0,
          null
      )
    }
  }

  /**
   * Writes every property under its JSON key in options order. Whether null properties appear
   * depends on the writer's serializeNulls setting, and a null value_ is rejected unless the
   * adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: DeviceDataApi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_id")
    intAdapter.toJson(writer, value_.deviceId)
    writer.name("organization_id")
    nullableIntAdapter.toJson(writer, value_.organizationId)
    writer.name("plant_id")
    nullableIntAdapter.toJson(writer, value_.plantId)
    writer.name("hwid")
    stringAdapter.toJson(writer, value_.hwid)
    writer.name("device_name")
    nullableStringAdapter.toJson(writer, value_.deviceName)
    writer.name("device_status")
    nullableStringAdapter.toJson(writer, value_.deviceStatus)
    writer.name("last_record_time")
    nullableStringAdapter.toJson(writer, value_.lastRecordTime)
    writer.name("unit")
    nullableStringAdapter.toJson(writer, value_.unit)
    writer.name("device_family")
    nullableStringAdapter.toJson(writer, value_.deviceFamily)
    writer.name("device_family_id")
    nullableIntAdapter.toJson(writer, value_.deviceFamilyId)
    writer.name("device_type")
    nullableStringAdapter.toJson(writer, value_.deviceType)
    writer.name("department_name")
    nullableStringAdapter.toJson(writer, value_.departmentName)
    writer.name("organization_name")
    nullableStringAdapter.toJson(writer, value_.organizationName)
    writer.name("plant_name")
    nullableStringAdapter.toJson(writer, value_.plantName)
    writer.name("introduction")
    nullableStringAdapter.toJson(writer, value_.introduction)
    // lastReadingInfo is written under "last_reading", the same key options maps to index 15 when
    // reading.
    writer.name("last_reading")
    nullableLastReadingInfoApiAdapter.toJson(writer, value_.lastReadingInfo)
    writer.name("totalizer_reading")
    nullableDoubleAdapter.toJson(writer, value_.totalizerReading)
    writer.name("last_record_value")
    nullableDoubleAdapter.toJson(writer, value_.lastRecordValue)
    writer.name("last_record")
    nullableLastRecordApiAdapter.toJson(writer, value_.lastRecord)
    writer.name("params")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.`params`)
    writer.endObject()
  }
}
