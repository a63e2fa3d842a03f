/*
 * Converts JSON objects with 21 snake_case keys to and from DeviceInfoByHwidDataApi, handing each
 * value to a Moshi adapter chosen by its type. Reading walks the object once and matches names
 * against a fixed option list. Each option's index picks both the target variable and a bit in a
 * presence mask. If every key appeared, the primary constructor is called directly; otherwise a
 * constructor found by reflection receives the mask, so missing properties take the class's
 * declared defaults. That constructor is looked up once and cached for later calls, and writing
 * emits all 21 keys in the same order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceInfoByHwidDataApiJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInfoByHwidDataApi>() {
  /**
   * The position of each name here is the selectName result handled in fromJson and also the bit
   * cleared in mask0. Reordering, inserting or removing a name must be mirrored in the when
   * branches, the bit shifts and the final mask constant.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_id", "hwid",
      "device_name", "device_status", "organization_id", "plant_id", "department_id", "system_id",
      "device_family_id", "device_type_id", "unit", "last_record_time", "device_family_name",
      "device_family_type", "device_type_name", "plant_name", "department_name", "system_name",
      "organization_name", "last_reading", "params")

  /**
   * Uses the boxed Integer type, so a JSON null decodes to null instead of failing as a primitive
   * int would.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "deviceId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "hwid")

  private val nullableLastReadingInfoApiAdapter: JsonAdapter<LastReadingInfoApi?> =
      moshi.adapter(LastReadingInfoApi::class.java, emptySet(), "lastReading")

  /**
   * Values go through Moshi's generic object handling, so numbers arrive as Double and nested
   * objects and arrays arrive as maps and lists.
   */
  private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Any::class.java), emptySet(), "params")

  @Volatile
  private var constructorRef: Constructor<DeviceInfoByHwidDataApi>? = null

  /**
   * The capacity of 45 is exactly the length of the resulting text.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("DeviceInfoByHwidDataApi").append(')') }

  override fun fromJson(reader: JsonReader): DeviceInfoByHwidDataApi {
    var deviceId: Int? = null
    var hwid: String? = null
    var deviceName: String? = null
    var deviceStatus: String? = null
    var organizationId: Int? = null
    var plantId: Int? = null
    var departmentId: Int? = null
    var systemId: Int? = null
    var deviceFamilyId: Int? = null
    var deviceTypeId: Int? = null
    var unit: String? = null
    var lastRecordTime: String? = null
    var deviceFamilyName: String? = null
    var deviceFamilyType: String? = null
    var deviceTypeName: String? = null
    var plantName: String? = null
    var departmentName: String? = null
    var systemName: String? = null
    var organizationName: String? = null
    var lastReading: LastReadingInfoApi? = null
    var params: Map<String, Any?>? = null
    // A cleared bit marks a field that was read; fields left set take the constructor default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the option index, or -1 for a name not in options. A key present with
      // JSON null still clears its bit, so an explicit null overrides the default. A repeated key
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          // Each branch reads the value first, then clears the bit matching its option index; for
          // example, clearing bit 0 turns -1 (0xFFFFFFFF) into 0xFFFFFFFE.
          deviceId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          hwid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          deviceName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          deviceStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          organizationId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          plantId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          departmentId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          systemId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> {
          deviceFamilyId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 8).inv()
        }
        9 -> {
          deviceTypeId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 9).inv()
        }
        10 -> {
          unit = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 10).inv()
        }
        11 -> {
          lastRecordTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          deviceFamilyName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          deviceFamilyType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          deviceTypeName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
        15 -> {
          plantName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 15).inv()
        }
        16 -> {
          departmentName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 16).inv()
        }
        17 -> {
          systemName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 17).inv()
        }
        18 -> {
          organizationName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 18).inv()
        }
        19 -> {
          lastReading = nullableLastReadingInfoApiAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 19).inv()
        }
        20 -> {
          params = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 20).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With bits 0 to 20 cleared and bits 21 to 31 still set, the mask equals 0xFFE00000, which
    // means every key was seen and no default is needed, so the direct constructor call is used.
    if (mask0 == 0xffe00000.toInt()) {
      return DeviceInfoByHwidDataApi(
          deviceId = deviceId,
          hwid = hwid,
          deviceName = deviceName,
          deviceStatus = deviceStatus,
          organizationId = organizationId,
          plantId = plantId,
          departmentId = departmentId,
          systemId = systemId,
          deviceFamilyId = deviceFamilyId,
          deviceTypeId = deviceTypeId,
          unit = unit,
          lastRecordTime = lastRecordTime,
          deviceFamilyName = deviceFamilyName,
          deviceFamilyType = deviceFamilyType,
          deviceTypeName = deviceTypeName,
          plantName = plantName,
          departmentName = departmentName,
          systemName = systemName,
          organizationName = organizationName,
          lastReading = lastReading,
          params = params
      )
    }
    // Any missing key leads here. The requested signature is the 21 property types, then the Int
    // mask and the marker type that Kotlin adds to a constructor with default arguments. It must
    // match the primary constructor's order and types exactly, or getDeclaredConstructor throws.
    val localConstructor: Constructor<DeviceInfoByHwidDataApi> = this.constructorRef
        ?: DeviceInfoByHwidDataApi::class.java.getDeclaredConstructor(Int::class.javaObjectType,
            String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
            Int::class.javaObjectType, Int::class.javaObjectType, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            LastReadingInfoApi::class.java, Map::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Example: JSON holding only device_id and hwid leaves mask0 = 0xFFFFFFFC. Bits 2 to 20 are
    // still set, so those 19 arguments, passed as null, are replaced by the class defaults. The
    // trailing null fills the marker parameter.
    return localConstructor.newInstance(
        deviceId,
        hwid,
        deviceName,
        deviceStatus,
        organizationId,
        plantId,
        departmentId,
        systemId,
        deviceFamilyId,
        deviceTypeId,
        unit,
        lastRecordTime,
        deviceFamilyName,
        deviceFamilyType,
        deviceTypeName,
        plantName,
        departmentName,
        systemName,
        organizationName,
        lastReading,
        params,
        mask0,
        null
    )
  }

  /**
   * Writes all 21 keys every time, in the same order as options. Whether null properties appear in
   * the output depends on the writer's null-serialization setting.
   */
  override fun toJson(writer: JsonWriter, value: DeviceInfoByHwidDataApi?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_id")
    nullableIntAdapter.toJson(writer, value.deviceId)
    writer.name("hwid")
    nullableStringAdapter.toJson(writer, value.hwid)
    writer.name("device_name")
    nullableStringAdapter.toJson(writer, value.deviceName)
    writer.name("device_status")
    nullableStringAdapter.toJson(writer, value.deviceStatus)
    writer.name("organization_id")
    nullableIntAdapter.toJson(writer, value.organizationId)
    writer.name("plant_id")
    nullableIntAdapter.toJson(writer, value.plantId)
    writer.name("department_id")
    nullableIntAdapter.toJson(writer, value.departmentId)
    writer.name("system_id")
    nullableIntAdapter.toJson(writer, value.systemId)
    writer.name("device_family_id")
    nullableIntAdapter.toJson(writer, value.deviceFamilyId)
    writer.name("device_type_id")
    nullableIntAdapter.toJson(writer, value.deviceTypeId)
    writer.name("unit")
    nullableStringAdapter.toJson(writer, value.unit)
    writer.name("last_record_time")
    nullableStringAdapter.toJson(writer, value.lastRecordTime)
    writer.name("device_family_name")
    nullableStringAdapter.toJson(writer, value.deviceFamilyName)
    writer.name("device_family_type")
    nullableStringAdapter.toJson(writer, value.deviceFamilyType)
    writer.name("device_type_name")
    nullableStringAdapter.toJson(writer, value.deviceTypeName)
    writer.name("plant_name")
    nullableStringAdapter.toJson(writer, value.plantName)
    writer.name("department_name")
    nullableStringAdapter.toJson(writer, value.departmentName)
    writer.name("system_name")
    nullableStringAdapter.toJson(writer, value.systemName)
    writer.name("organization_name")
    nullableStringAdapter.toJson(writer, value.organizationName)
    writer.name("last_reading")
    nullableLastReadingInfoApiAdapter.toJson(writer, value.lastReading)
    writer.name("params")
    nullableMapOfStringNullableAnyAdapter.toJson(writer, value.params)
    writer.endObject()
  }
}
