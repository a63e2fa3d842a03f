package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _waterMeterDao: Lazy<WaterMeterDao> = lazy {
    WaterMeterDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "81cc2ac9eb7f6c9b93853302991475b1", "bcfec4808e07a21f2b5c1d58b9e3ee57") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_sessions` (`id` INTEGER NOT NULL, `username` TEXT NOT NULL, `token` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `loginTime` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plants` (`plantId` TEXT NOT NULL, `plantName` TEXT NOT NULL, `plantCode` TEXT NOT NULL, `location` TEXT NOT NULL, `deviceCount` INTEGER NOT NULL, PRIMARY KEY(`plantId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`deviceId` TEXT NOT NULL, `plantId` TEXT NOT NULL, `hwid` TEXT NOT NULL, `serialNumber` TEXT NOT NULL, `meterModel` TEXT NOT NULL, `meterType` TEXT NOT NULL, `locationTag` TEXT NOT NULL, `lastReading` REAL NOT NULL, `lastReadingDate` TEXT NOT NULL, `status` TEXT NOT NULL, `unit` TEXT NOT NULL, `maxScanLimit` INTEGER NOT NULL, `currentScanCount` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `readings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `hwid` TEXT NOT NULL, `plantId` TEXT NOT NULL, `prevReading` REAL NOT NULL, `newReading` REAL NOT NULL, `diffReading` REAL NOT NULL, `readingMethod` TEXT NOT NULL, `photoPath` TEXT, `timestamp` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `serverReadingId` TEXT, `errorMessage` TEXT, `scanCount` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '81cc2ac9eb7f6c9b93853302991475b1')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `plants`")
        connection.execSQL("DROP TABLE IF EXISTS `devices`")
        connection.execSQL("DROP TABLE IF EXISTS `readings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUserSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSessions.put("username", TableInfo.Column("username", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSessions.put("token", TableInfo.Column("token", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSessions.put("serverUrl", TableInfo.Column("serverUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserSessions.put("loginTime", TableInfo.Column("loginTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserSessions: TableInfo = TableInfo("user_sessions", _columnsUserSessions,
            _foreignKeysUserSessions, _indicesUserSessions)
        val _existingUserSessions: TableInfo = read(connection, "user_sessions")
        if (!_infoUserSessions.equals(_existingUserSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_sessions(com.example.data.local.UserSessionEntity).
              | Expected:
              |""".trimMargin() + _infoUserSessions + """
              |
              | Found:
              |""".trimMargin() + _existingUserSessions)
        }
        val _columnsPlants: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlants.put("plantId", TableInfo.Column("plantId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("plantName", TableInfo.Column("plantName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("plantCode", TableInfo.Column("plantCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("location", TableInfo.Column("location", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("deviceCount", TableInfo.Column("deviceCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlants: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlants: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlants: TableInfo = TableInfo("plants", _columnsPlants, _foreignKeysPlants,
            _indicesPlants)
        val _existingPlants: TableInfo = read(connection, "plants")
        if (!_infoPlants.equals(_existingPlants)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |plants(com.example.data.local.PlantEntity).
              | Expected:
              |""".trimMargin() + _infoPlants + """
              |
              | Found:
              |""".trimMargin() + _existingPlants)
        }
        val _columnsDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDevices.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("plantId", TableInfo.Column("plantId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("hwid", TableInfo.Column("hwid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("serialNumber", TableInfo.Column("serialNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("meterModel", TableInfo.Column("meterModel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("meterType", TableInfo.Column("meterType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("locationTag", TableInfo.Column("locationTag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("lastReading", TableInfo.Column("lastReading", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("lastReadingDate", TableInfo.Column("lastReadingDate", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("maxScanLimit", TableInfo.Column("maxScanLimit", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("currentScanCount", TableInfo.Column("currentScanCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices,
            _indicesDevices)
        val _existingDevices: TableInfo = read(connection, "devices")
        if (!_infoDevices.equals(_existingDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |devices(com.example.data.local.DeviceEntity).
              | Expected:
              |""".trimMargin() + _infoDevices + """
              |
              | Found:
              |""".trimMargin() + _existingDevices)
        }
        val _columnsReadings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReadings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("hwid", TableInfo.Column("hwid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("plantId", TableInfo.Column("plantId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("prevReading", TableInfo.Column("prevReading", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("newReading", TableInfo.Column("newReading", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("diffReading", TableInfo.Column("diffReading", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("readingMethod", TableInfo.Column("readingMethod", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("serverReadingId", TableInfo.Column("serverReadingId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReadings.put("scanCount", TableInfo.Column("scanCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReadings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReadings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReadings: TableInfo = TableInfo("readings", _columnsReadings, _foreignKeysReadings,
            _indicesReadings)
        val _existingReadings: TableInfo = read(connection, "readings")
        if (!_infoReadings.equals(_existingReadings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |readings(com.example.data.local.ReadingEntity).
              | Expected:
              |""".trimMargin() + _infoReadings + """
              |
              | Found:
              |""".trimMargin() + _existingReadings)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_sessions", "plants",
        "devices", "readings")
  }

  public override fun clearAllTables() {
    super.performClear(false, "user_sessions", "plants", "devices", "readings")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(WaterMeterDao::class, WaterMeterDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun waterMeterDao(): WaterMeterDao = _waterMeterDao.value
}
