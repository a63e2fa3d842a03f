/*
 * Persists a logged-in session, plants, the devices under each plant and meter readings in four
 * SQLite tables, and tracks each reading's upload state. Writes go through the insert and update
 * adapters built once in init, or through hand-written UPDATE and DELETE statements, each inside a
 * write transaction on the shared __db. Reads come in two forms: Flow methods that re-run their
 * query whenever their table changes, and suspending methods that read once. A reading inserted
 * with id 0 has NULL bound for its id so the database can assign one, insertReading returns the
 * stored rowid, and updateReading and updateReadingSyncStatus find readings by that id.
 */
package com.example.`data`.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements WaterMeterDao on one RoomDatabase. Every write method calls performSuspending(__db,
 * false, true), which is not read-only and runs in a transaction. Every one-shot read calls
 * performSuspending(__db, true, false), which is read-only and has no transaction. Every Flow
 * method goes through createFlow, which re-runs its query when one of the listed tables changes.
 * Rows are mapped to entities by column name, so column order in the table may change freely, but
 * a renamed or dropped column makes getColumnIndexOrThrow throw.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class WaterMeterDao_Impl(
  __db: RoomDatabase,
) : WaterMeterDao {
  /**
   * The database every method runs against, held for the life of this object and shared by all
   * calls.
   */
  private val __db: RoomDatabase

  /**
   * Each insert adapter is built once in init and reused by every call. It pairs one SQL text with
   * a bind routine whose 1-based parameter indexes must follow that text's column list exactly, or
   * values land in the wrong columns.
   */
  private val __insertAdapterOfUserSessionEntity: EntityInsertAdapter<UserSessionEntity>

  private val __insertAdapterOfPlantEntity: EntityInsertAdapter<PlantEntity>

  private val __insertAdapterOfDeviceEntity: EntityInsertAdapter<DeviceEntity>

  private val __insertAdapterOfReadingEntity: EntityInsertAdapter<ReadingEntity>

  /**
   * The only update adapter. Readings are the one entity this class rewrites as a whole row;
   * device changes use column-level UPDATE statements further down.
   */
  private val __updateAdapterOfReadingEntity: EntityDeleteOrUpdateAdapter<ReadingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfUserSessionEntity = object : EntityInsertAdapter<UserSessionEntity>() {
      // INSERT OR REPLACE: when the new row collides with an existing row on the primary key or a
      // unique constraint, SQLite deletes the old row and inserts this one. Saving a session twice
      // with the same id therefore overwrites it instead of throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_sessions` (`id`,`username`,`token`,`serverUrl`,`loginTime`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserSessionEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.username)
        statement.bindText(3, entity.token)
        statement.bindText(4, entity.serverUrl)
        // loginTime is bound as a plain integer with no conversion, and getUserSession reads it
        // back unchanged with getLong.
        statement.bindLong(5, entity.loginTime)
      }
    }
    this.__insertAdapterOfPlantEntity = object : EntityInsertAdapter<PlantEntity>() {
      // A replaced plant row takes all five values from the new entity, including deviceCount;
      // nothing is merged with the old row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `plants` (`plantId`,`plantName`,`plantCode`,`location`,`deviceCount`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlantEntity) {
        statement.bindText(1, entity.plantId)
        statement.bindText(2, entity.plantName)
        statement.bindText(3, entity.plantCode)
        statement.bindText(4, entity.location)
        // deviceCount is an Int widened to Long for binding. It is read back with toInt(), so any
        // value in Int range round-trips unchanged.
        statement.bindLong(5, entity.deviceCount.toLong())
      }
    }
    this.__insertAdapterOfDeviceEntity = object : EntityInsertAdapter<DeviceEntity>() {
      // Replacing a device rewrites every column, including lastReading, lastReadingDate and
      // currentScanCount. For example, if updateDeviceScanCount raised a device's local count to
      // 3, insertDevices resets it to whatever the incoming entity carries, such as 0, when it
      // replaces that row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `devices` (`deviceId`,`plantId`,`hwid`,`serialNumber`,`meterModel`,`meterType`,`locationTag`,`lastReading`,`lastReadingDate`,`status`,`unit`,`maxScanLimit`,`currentScanCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.deviceId)
        statement.bindText(2, entity.plantId)
        statement.bindText(3, entity.hwid)
        statement.bindText(4, entity.serialNumber)
        statement.bindText(5, entity.meterModel)
        statement.bindText(6, entity.meterType)
        statement.bindText(7, entity.locationTag)
        // lastReading is bound as a REAL and read back with getDouble, so it keeps double
        // precision.
        statement.bindDouble(8, entity.lastReading)
        statement.bindText(9, entity.lastReadingDate)
        statement.bindText(10, entity.status)
        statement.bindText(11, entity.unit)
        // maxScanLimit and currentScanCount are Ints widened to Long; both are read back with
        // toInt().
        statement.bindLong(12, entity.maxScanLimit.toLong())
        statement.bindLong(13, entity.currentScanCount.toLong())
      }
    }
    this.__insertAdapterOfReadingEntity = object : EntityInsertAdapter<ReadingEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL. If id is the table's INTEGER PRIMARY KEY,
      // SQLite then picks a fresh rowid, so an entity built with id 0 becomes a new row. A nonzero
      // id such as 7 instead replaces any existing row 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `readings` (`id`,`deviceId`,`hwid`,`plantId`,`prevReading`,`newReading`,`diffReading`,`readingMethod`,`photoPath`,`timestamp`,`syncStatus`,`serverReadingId`,`errorMessage`,`scanCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReadingEntity) {
        // The id is bound as it is; the nullif in the SQL, not this code, maps 0 to NULL.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.deviceId)
        statement.bindText(3, entity.hwid)
        statement.bindText(4, entity.plantId)
        statement.bindDouble(5, entity.prevReading)
        statement.bindDouble(6, entity.newReading)
        statement.bindDouble(7, entity.diffReading)
        statement.bindText(8, entity.readingMethod)
        // photoPath, serverReadingId and errorMessage are the nullable reading fields. A null is
        // bound as SQL NULL explicitly because bindText takes a non-null String. The read methods
        // test isNull on the same three columns.
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoPath)
        }
        // The read queries sort readings on this integer column: newest first in getAllReadings
        // and oldest first in getPendingReadings.
        statement.bindLong(10, entity.timestamp)
        // syncStatus is free text. Only rows whose value is exactly 'PENDING' are picked up by
        // getPendingReadings and getPendingCount.
        statement.bindText(11, entity.syncStatus)
        val _tmpServerReadingId: String? = entity.serverReadingId
        if (_tmpServerReadingId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerReadingId)
        }
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorMessage)
        }
        // scanCount is widened to Long here and narrowed back with toInt() when read.
        statement.bindLong(14, entity.scanCount.toLong())
      }
    }
    this.__updateAdapterOfReadingEntity = object : EntityDeleteOrUpdateAdapter<ReadingEntity>() {
      // UPDATE OR ABORT: a constraint violation aborts this statement, undoes its changes and
      // raises an error to the caller. When no row has the given id, the statement matches nothing
      // and completes without error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `readings` SET `id` = ?,`deviceId` = ?,`hwid` = ?,`plantId` = ?,`prevReading` = ?,`newReading` = ?,`diffReading` = ?,`readingMethod` = ?,`photoPath` = ?,`timestamp` = ?,`syncStatus` = ?,`serverReadingId` = ?,`errorMessage` = ?,`scanCount` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReadingEntity) {
        // Parameter 1 writes the id back into the SET list, and parameter 15 binds the same id for
        // the WHERE clause. Because both take entity.id, this adapter can only rewrite the row
        // that already has that id and cannot renumber a reading.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.deviceId)
        statement.bindText(3, entity.hwid)
        statement.bindText(4, entity.plantId)
        statement.bindDouble(5, entity.prevReading)
        statement.bindDouble(6, entity.newReading)
        statement.bindDouble(7, entity.diffReading)
        statement.bindText(8, entity.readingMethod)
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPhotoPath)
        }
        statement.bindLong(10, entity.timestamp)
        statement.bindText(11, entity.syncStatus)
        val _tmpServerReadingId: String? = entity.serverReadingId
        if (_tmpServerReadingId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerReadingId)
        }
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorMessage)
        }
        statement.bindLong(14, entity.scanCount.toLong())
        statement.bindLong(15, entity.id)
      }
    }
  }

  /**
   * Runs in a write transaction. The write invalidates user_sessions, so a collected
   * getUserSession Flow re-runs its query and picks up the new row.
   */
  public override suspend fun saveUserSession(session: UserSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserSessionEntity.insert(_connection, session)
  }

  /**
   * All plants go in within one transaction, with one statement execution per element in list
   * order. If one fails, the transaction rolls back the rows this call already inserted. An empty
   * list writes nothing. Two elements with the same key follow INSERT OR REPLACE, so the later one
   * wins.
   */
  public override suspend fun insertPlants(plants: List<PlantEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlantEntity.insert(_connection, plants)
  }

  /**
   * Follows the same pattern as insertPlants, for devices. Replaced rows lose any locally updated
   * lastReading or scan count, because the whole row comes from the entity.
   */
  public override suspend fun insertDevices(devices: List<DeviceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, devices)
  }

  /**
   * insertAndReturnId returns the rowid of the row just written. For an entity with id 0 that is
   * the newly assigned id, say 42. For a replaced reading it is the rowid of the replacing row.
   * updateReading and updateReadingSyncStatus need this value to address the reading later.
   */
  public override suspend fun insertReading(reading: ReadingEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReadingEntity.insertAndReturnId(_connection, reading)
    _result
  }

  /**
   * Rewrites every column of the row whose id equals reading.id. The affected-row count from
   * handle is discarded, so calling this for an id with no row has no effect and returns normally.
   */
  public override suspend fun updateReading(reading: ReadingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfReadingEntity.handle(_connection, reading)
  }

  /**
   * Emits the session row with id 1, or null when there is none, and re-runs whenever
   * user_sessions changes, so it emits null again right after clearUserSession. A session saved
   * under any other id is stored but never returned here or by getUserSessionSync.
   */
  public override fun getUserSession(): Flow<UserSessionEntity?> {
    // The id is fixed in the SQL text rather than bound, so callers cannot ask for another
    // session.
    val _sql: String = "SELECT * FROM user_sessions WHERE id = 1 LIMIT 1"
    // The false argument means the query runs outside a transaction. The table array is the
    // invalidation set, so writes to other tables never re-trigger this query.
    return createFlow(__db, false, arrayOf("user_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is prepared fresh on each run of the block and closed in finally, including
      // when a column lookup or mapping throws.
      try {
        // Column indexes are looked up by name in the SELECT * result. A missing column throws
        // here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfLoginTime: Int = getColumnIndexOrThrow(_stmt, "loginTime")
        val _result: UserSessionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id is read as Long and narrowed with toInt(), which keeps the low 32 bits;
          // 4294967297 would become 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          val _tmpLoginTime: Long
          _tmpLoginTime = _stmt.getLong(_columnIndexOfLoginTime)
          _result = UserSessionEntity(_tmpId,_tmpUsername,_tmpToken,_tmpServerUrl,_tmpLoginTime)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getUserSession. It reads once in a read-only call and does not see later
   * changes. The id 1 rule and the null result on an empty table are the same.
   */
  public override suspend fun getUserSessionSync(): UserSessionEntity? {
    val _sql: String = "SELECT * FROM user_sessions WHERE id = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfServerUrl: Int = getColumnIndexOrThrow(_stmt, "serverUrl")
        val _columnIndexOfLoginTime: Int = getColumnIndexOrThrow(_stmt, "loginTime")
        val _result: UserSessionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpServerUrl: String
          _tmpServerUrl = _stmt.getText(_columnIndexOfServerUrl)
          val _tmpLoginTime: Long
          _tmpLoginTime = _stmt.getLong(_columnIndexOfLoginTime)
          _result = UserSessionEntity(_tmpId,_tmpUsername,_tmpToken,_tmpServerUrl,_tmpLoginTime)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every plant sorted by plantName and re-queries whenever plants changes. An empty table
   * gives an empty list, never null.
   */
  public override fun getAllPlants(): Flow<List<PlantEntity>> {
    // ORDER BY on text uses the column's collation. Under SQLite's default BINARY collation,
    // uppercase sorts before lowercase, so 'Zulu' comes before 'alpha'.
    val _sql: String = "SELECT * FROM plants ORDER BY plantName ASC"
    return createFlow(__db, false, arrayOf("plants")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfPlantName: Int = getColumnIndexOrThrow(_stmt, "plantName")
        val _columnIndexOfPlantCode: Int = getColumnIndexOrThrow(_stmt, "plantCode")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfDeviceCount: Int = getColumnIndexOrThrow(_stmt, "deviceCount")
        val _result: MutableList<PlantEntity> = mutableListOf()
        // Rows are appended in cursor order, so the list keeps the ORDER BY order.
        while (_stmt.step()) {
          val _item: PlantEntity
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpPlantName: String
          _tmpPlantName = _stmt.getText(_columnIndexOfPlantName)
          val _tmpPlantCode: String
          _tmpPlantCode = _stmt.getText(_columnIndexOfPlantCode)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpDeviceCount: Int
          // deviceCount is narrowed back from Long to Int.
          _tmpDeviceCount = _stmt.getLong(_columnIndexOfDeviceCount).toInt()
          _item = PlantEntity(_tmpPlantId,_tmpPlantName,_tmpPlantCode,_tmpLocation,_tmpDeviceCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a single snapshot of the same query as getAllPlants, for callers that need the list once
   * rather than as a stream.
   */
  public override suspend fun getAllPlantsSync(): List<PlantEntity> {
    val _sql: String = "SELECT * FROM plants ORDER BY plantName ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfPlantName: Int = getColumnIndexOrThrow(_stmt, "plantName")
        val _columnIndexOfPlantCode: Int = getColumnIndexOrThrow(_stmt, "plantCode")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfDeviceCount: Int = getColumnIndexOrThrow(_stmt, "deviceCount")
        val _result: MutableList<PlantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlantEntity
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpPlantName: String
          _tmpPlantName = _stmt.getText(_columnIndexOfPlantName)
          val _tmpPlantCode: String
          _tmpPlantCode = _stmt.getText(_columnIndexOfPlantCode)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpDeviceCount: Int
          _tmpDeviceCount = _stmt.getLong(_columnIndexOfDeviceCount).toInt()
          _item = PlantEntity(_tmpPlantId,_tmpPlantName,_tmpPlantCode,_tmpLocation,_tmpDeviceCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all devices ordered by hwid as text. It re-runs on any change to devices, including the
   * column updates from updateDeviceLastReading and updateDeviceScanCount.
   */
  public override fun getAllDevices(): Flow<List<DeviceEntity>> {
    val _sql: String = "SELECT * FROM devices ORDER BY hwid ASC"
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfMeterModel: Int = getColumnIndexOrThrow(_stmt, "meterModel")
        val _columnIndexOfMeterType: Int = getColumnIndexOrThrow(_stmt, "meterType")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfLastReading: Int = getColumnIndexOrThrow(_stmt, "lastReading")
        val _columnIndexOfLastReadingDate: Int = getColumnIndexOrThrow(_stmt, "lastReadingDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMaxScanLimit: Int = getColumnIndexOrThrow(_stmt, "maxScanLimit")
        val _columnIndexOfCurrentScanCount: Int = getColumnIndexOrThrow(_stmt, "currentScanCount")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpSerialNumber: String
          _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          val _tmpMeterModel: String
          _tmpMeterModel = _stmt.getText(_columnIndexOfMeterModel)
          val _tmpMeterType: String
          _tmpMeterType = _stmt.getText(_columnIndexOfMeterType)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpLastReading: Double
          _tmpLastReading = _stmt.getDouble(_columnIndexOfLastReading)
          val _tmpLastReadingDate: String
          _tmpLastReadingDate = _stmt.getText(_columnIndexOfLastReadingDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMaxScanLimit: Int
          _tmpMaxScanLimit = _stmt.getLong(_columnIndexOfMaxScanLimit).toInt()
          val _tmpCurrentScanCount: Int
          _tmpCurrentScanCount = _stmt.getLong(_columnIndexOfCurrentScanCount).toInt()
          _item =
              DeviceEntity(_tmpDeviceId,_tmpPlantId,_tmpHwid,_tmpSerialNumber,_tmpMeterModel,_tmpMeterType,_tmpLocationTag,_tmpLastReading,_tmpLastReadingDate,_tmpStatus,_tmpUnit,_tmpMaxScanLimit,_tmpCurrentScanCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getAllDevices but filtered to one plantId. The Flow still listens to the whole
   * devices table, so a change to a device of another plant also re-runs this query.
   */
  public override fun getDevicesForPlant(plantId: String): Flow<List<DeviceEntity>> {
    val _sql: String = "SELECT * FROM devices WHERE plantId = ? ORDER BY hwid ASC"
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The only placeholder is at index 1. A plantId that matches no row gives an empty list.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, plantId)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfMeterModel: Int = getColumnIndexOrThrow(_stmt, "meterModel")
        val _columnIndexOfMeterType: Int = getColumnIndexOrThrow(_stmt, "meterType")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfLastReading: Int = getColumnIndexOrThrow(_stmt, "lastReading")
        val _columnIndexOfLastReadingDate: Int = getColumnIndexOrThrow(_stmt, "lastReadingDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMaxScanLimit: Int = getColumnIndexOrThrow(_stmt, "maxScanLimit")
        val _columnIndexOfCurrentScanCount: Int = getColumnIndexOrThrow(_stmt, "currentScanCount")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpSerialNumber: String
          _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          val _tmpMeterModel: String
          _tmpMeterModel = _stmt.getText(_columnIndexOfMeterModel)
          val _tmpMeterType: String
          _tmpMeterType = _stmt.getText(_columnIndexOfMeterType)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpLastReading: Double
          _tmpLastReading = _stmt.getDouble(_columnIndexOfLastReading)
          val _tmpLastReadingDate: String
          _tmpLastReadingDate = _stmt.getText(_columnIndexOfLastReadingDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMaxScanLimit: Int
          _tmpMaxScanLimit = _stmt.getLong(_columnIndexOfMaxScanLimit).toInt()
          val _tmpCurrentScanCount: Int
          _tmpCurrentScanCount = _stmt.getLong(_columnIndexOfCurrentScanCount).toInt()
          _item =
              DeviceEntity(_tmpDeviceId,_tmpPlantId,_tmpHwid,_tmpSerialNumber,_tmpMeterModel,_tmpMeterType,_tmpLocationTag,_tmpLastReading,_tmpLastReadingDate,_tmpStatus,_tmpUnit,_tmpMaxScanLimit,_tmpCurrentScanCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the device whose hwid equals the argument, or null. There is no ORDER BY, so if
   * several devices share an hwid, LIMIT 1 returns one of them with no defined choice.
   */
  public override suspend fun getDeviceByHwid(hwid: String): DeviceEntity? {
    val _sql: String = "SELECT * FROM devices WHERE hwid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, hwid)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfMeterModel: Int = getColumnIndexOrThrow(_stmt, "meterModel")
        val _columnIndexOfMeterType: Int = getColumnIndexOrThrow(_stmt, "meterType")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfLastReading: Int = getColumnIndexOrThrow(_stmt, "lastReading")
        val _columnIndexOfLastReadingDate: Int = getColumnIndexOrThrow(_stmt, "lastReadingDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMaxScanLimit: Int = getColumnIndexOrThrow(_stmt, "maxScanLimit")
        val _columnIndexOfCurrentScanCount: Int = getColumnIndexOrThrow(_stmt, "currentScanCount")
        val _result: DeviceEntity?
        if (_stmt.step()) {
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpSerialNumber: String
          _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          val _tmpMeterModel: String
          _tmpMeterModel = _stmt.getText(_columnIndexOfMeterModel)
          val _tmpMeterType: String
          _tmpMeterType = _stmt.getText(_columnIndexOfMeterType)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpLastReading: Double
          _tmpLastReading = _stmt.getDouble(_columnIndexOfLastReading)
          val _tmpLastReadingDate: String
          _tmpLastReadingDate = _stmt.getText(_columnIndexOfLastReadingDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMaxScanLimit: Int
          _tmpMaxScanLimit = _stmt.getLong(_columnIndexOfMaxScanLimit).toInt()
          val _tmpCurrentScanCount: Int
          _tmpCurrentScanCount = _stmt.getLong(_columnIndexOfCurrentScanCount).toInt()
          _result =
              DeviceEntity(_tmpDeviceId,_tmpPlantId,_tmpHwid,_tmpSerialNumber,_tmpMeterModel,_tmpMeterType,_tmpLocationTag,_tmpLastReading,_tmpLastReadingDate,_tmpStatus,_tmpUnit,_tmpMaxScanLimit,_tmpCurrentScanCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a device up by deviceId, the same column updateDeviceLastReading and
   * updateDeviceScanCount match on. Returns null when no device has that id.
   */
  public override suspend fun getDeviceById(deviceId: String): DeviceEntity? {
    val _sql: String = "SELECT * FROM devices WHERE deviceId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceId)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfSerialNumber: Int = getColumnIndexOrThrow(_stmt, "serialNumber")
        val _columnIndexOfMeterModel: Int = getColumnIndexOrThrow(_stmt, "meterModel")
        val _columnIndexOfMeterType: Int = getColumnIndexOrThrow(_stmt, "meterType")
        val _columnIndexOfLocationTag: Int = getColumnIndexOrThrow(_stmt, "locationTag")
        val _columnIndexOfLastReading: Int = getColumnIndexOrThrow(_stmt, "lastReading")
        val _columnIndexOfLastReadingDate: Int = getColumnIndexOrThrow(_stmt, "lastReadingDate")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
        val _columnIndexOfMaxScanLimit: Int = getColumnIndexOrThrow(_stmt, "maxScanLimit")
        val _columnIndexOfCurrentScanCount: Int = getColumnIndexOrThrow(_stmt, "currentScanCount")
        val _result: DeviceEntity?
        if (_stmt.step()) {
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpSerialNumber: String
          _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          val _tmpMeterModel: String
          _tmpMeterModel = _stmt.getText(_columnIndexOfMeterModel)
          val _tmpMeterType: String
          _tmpMeterType = _stmt.getText(_columnIndexOfMeterType)
          val _tmpLocationTag: String
          _tmpLocationTag = _stmt.getText(_columnIndexOfLocationTag)
          val _tmpLastReading: Double
          _tmpLastReading = _stmt.getDouble(_columnIndexOfLastReading)
          val _tmpLastReadingDate: String
          _tmpLastReadingDate = _stmt.getText(_columnIndexOfLastReadingDate)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUnit: String
          _tmpUnit = _stmt.getText(_columnIndexOfUnit)
          val _tmpMaxScanLimit: Int
          _tmpMaxScanLimit = _stmt.getLong(_columnIndexOfMaxScanLimit).toInt()
          val _tmpCurrentScanCount: Int
          _tmpCurrentScanCount = _stmt.getLong(_columnIndexOfCurrentScanCount).toInt()
          _result =
              DeviceEntity(_tmpDeviceId,_tmpPlantId,_tmpHwid,_tmpSerialNumber,_tmpMeterModel,_tmpMeterType,_tmpLocationTag,_tmpLastReading,_tmpLastReadingDate,_tmpStatus,_tmpUnit,_tmpMaxScanLimit,_tmpCurrentScanCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every reading with the newest timestamp first. It re-runs whenever readings changes, so
   * inserts, updateReading and updateReadingSyncStatus each produce a fresh list.
   */
  public override fun getAllReadings(): Flow<List<ReadingEntity>> {
    val _sql: String = "SELECT * FROM readings ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("readings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfPrevReading: Int = getColumnIndexOrThrow(_stmt, "prevReading")
        val _columnIndexOfNewReading: Int = getColumnIndexOrThrow(_stmt, "newReading")
        val _columnIndexOfDiffReading: Int = getColumnIndexOrThrow(_stmt, "diffReading")
        val _columnIndexOfReadingMethod: Int = getColumnIndexOrThrow(_stmt, "readingMethod")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfServerReadingId: Int = getColumnIndexOrThrow(_stmt, "serverReadingId")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfScanCount: Int = getColumnIndexOrThrow(_stmt, "scanCount")
        val _result: MutableList<ReadingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReadingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpPrevReading: Double
          _tmpPrevReading = _stmt.getDouble(_columnIndexOfPrevReading)
          val _tmpNewReading: Double
          _tmpNewReading = _stmt.getDouble(_columnIndexOfNewReading)
          val _tmpDiffReading: Double
          _tmpDiffReading = _stmt.getDouble(_columnIndexOfDiffReading)
          val _tmpReadingMethod: String
          _tmpReadingMethod = _stmt.getText(_columnIndexOfReadingMethod)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpServerReadingId: String?
          if (_stmt.isNull(_columnIndexOfServerReadingId)) {
            _tmpServerReadingId = null
          } else {
            _tmpServerReadingId = _stmt.getText(_columnIndexOfServerReadingId)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpScanCount: Int
          _tmpScanCount = _stmt.getLong(_columnIndexOfScanCount).toInt()
          _item =
              ReadingEntity(_tmpId,_tmpDeviceId,_tmpHwid,_tmpPlantId,_tmpPrevReading,_tmpNewReading,_tmpDiffReading,_tmpReadingMethod,_tmpPhotoPath,_tmpTimestamp,_tmpSyncStatus,_tmpServerReadingId,_tmpErrorMessage,_tmpScanCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads once the readings whose syncStatus is exactly 'PENDING', oldest first, so they can be
   * handled in capture order.
   */
  public override suspend fun getPendingReadings(): List<ReadingEntity> {
    // The status is a string literal in the SQL. Under the default collation, a status written
    // through updateReadingSyncStatus in any other spelling, 'pending' included, drops the reading
    // from this list and from getPendingCount.
    val _sql: String = "SELECT * FROM readings WHERE syncStatus = 'PENDING' ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfHwid: Int = getColumnIndexOrThrow(_stmt, "hwid")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfPrevReading: Int = getColumnIndexOrThrow(_stmt, "prevReading")
        val _columnIndexOfNewReading: Int = getColumnIndexOrThrow(_stmt, "newReading")
        val _columnIndexOfDiffReading: Int = getColumnIndexOrThrow(_stmt, "diffReading")
        val _columnIndexOfReadingMethod: Int = getColumnIndexOrThrow(_stmt, "readingMethod")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfServerReadingId: Int = getColumnIndexOrThrow(_stmt, "serverReadingId")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfScanCount: Int = getColumnIndexOrThrow(_stmt, "scanCount")
        val _result: MutableList<ReadingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReadingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpHwid: String
          _tmpHwid = _stmt.getText(_columnIndexOfHwid)
          val _tmpPlantId: String
          _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          val _tmpPrevReading: Double
          _tmpPrevReading = _stmt.getDouble(_columnIndexOfPrevReading)
          val _tmpNewReading: Double
          _tmpNewReading = _stmt.getDouble(_columnIndexOfNewReading)
          val _tmpDiffReading: Double
          _tmpDiffReading = _stmt.getDouble(_columnIndexOfDiffReading)
          val _tmpReadingMethod: String
          _tmpReadingMethod = _stmt.getText(_columnIndexOfReadingMethod)
          val _tmpPhotoPath: String?
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _tmpPhotoPath = null
          } else {
            _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpServerReadingId: String?
          if (_stmt.isNull(_columnIndexOfServerReadingId)) {
            _tmpServerReadingId = null
          } else {
            _tmpServerReadingId = _stmt.getText(_columnIndexOfServerReadingId)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpScanCount: Int
          _tmpScanCount = _stmt.getLong(_columnIndexOfScanCount).toInt()
          _item =
              ReadingEntity(_tmpId,_tmpDeviceId,_tmpHwid,_tmpPlantId,_tmpPrevReading,_tmpNewReading,_tmpDiffReading,_tmpReadingMethod,_tmpPhotoPath,_tmpTimestamp,_tmpSyncStatus,_tmpServerReadingId,_tmpErrorMessage,_tmpScanCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of PENDING readings and counts again on every change to readings.
   */
  public override fun getPendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM readings WHERE syncStatus = 'PENDING'"
    return createFlow(__db, false, arrayOf("readings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always yields one row, which is 0 on an empty table. The else
        // branch is a fallback that gives the same 0.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the count is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DELETE with no WHERE removes every session row, not only id 1. step() runs it once, and the
   * write invalidates user_sessions, so getUserSession re-queries and yields null.
   */
  public override suspend fun clearUserSession(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM user_sessions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every plant row in one write transaction. Observers of getAllPlants re-query and
   * receive an empty list.
   */
  public override suspend fun clearPlants(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM plants"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every device row. Afterwards getDeviceById and getDeviceByHwid return null until
   * insertDevices writes rows again.
   */
  public override suspend fun clearDevices(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM devices"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only lastReading and lastReadingDate of one device and leaves its other columns as
   * stored. No readings row is written here. An unknown deviceId matches nothing, and the call
   * completes without error.
   */
  public override suspend fun updateDeviceLastReading(
    deviceId: String,
    newReading: Double,
    dateStr: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE devices SET lastReading = ?, lastReadingDate = ? WHERE deviceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, newReading)
      // _argIndex steps through 1, 2 and 3 in placeholder order: the value, the date, then the
      // deviceId of the WHERE clause.
      _argIndex = 2
      _stmt.bindText(_argIndex, dateStr)
      _argIndex = 3
      _stmt.bindText(_argIndex, deviceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites currentScanCount with newCount as given. It neither reads the old count nor
   * compares it with maxScanLimit. An unknown deviceId changes nothing.
   */
  public override suspend fun updateDeviceScanCount(deviceId: String, newCount: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE devices SET currentScanCount = ? WHERE deviceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newCount.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, deviceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Updates the sync columns of one reading by its local id. serverId and error replace the stored
   * values, and a null argument stores NULL, so passing null for error clears an earlier message.
   * All other columns, including the reading values and scanCount, are left as they are.
   */
  public override suspend fun updateReadingSyncStatus(
    localId: Long,
    status: String,
    serverId: String?,
    error: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE readings SET syncStatus = ?, serverReadingId = ?, errorMessage = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // Null is bound explicitly because bindText needs a non-null String.
      if (serverId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, serverId)
      }
      _argIndex = 3
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 4
      // localId should be the value insertReading returned; an id with no row changes nothing.
      _stmt.bindLong(_argIndex, localId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed, because every column is read and written directly as text,
   * integer or double.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
