/*
 * Room data-access interface over the devices, readings, plants and user_session tables. Methods
 * returning Flow are observable queries that emit again whenever their table changes, while
 * suspend methods run once. Readings wait with syncStatus 'PENDING': getPendingReadings hands them
 * out oldest first, and updateReadingSyncStatus records each one's outcome by local id, which can
 * also drop it from the getPendingCount stream.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WaterMeterDao {

    // --- Devices / Water Meters ---

    @Query("SELECT * FROM devices WHERE plantId = :plantId ORDER BY hwid")
    fun getDevicesForPlant(plantId: String): Flow<List<DeviceEntity>>

    @Query("SELECT * FROM devices")
    fun getAllDevices(): Flow<List<DeviceEntity>>

    /**
     * Returns null when no device has that id; LIMIT 1 yields a single row even if several match.
     */
    @Query("SELECT * FROM devices WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getDeviceById(deviceId: String): DeviceEntity?

    @Query("SELECT * FROM devices WHERE hwid = :hwid LIMIT 1")
    suspend fun getDeviceByHwid(hwid: String): DeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDevices(devices: List<DeviceEntity>)

    @Query("DELETE FROM devices")
    suspend fun clearDevices()

    /**
     * Changes only the row with that deviceId; an unknown id updates nothing and raises no error.
     */
    @Query("""
        UPDATE devices 
        SET lastReading = :newReading, 
            lastReadingDate = :dateStr 
        WHERE deviceId = :deviceId
    """)
    suspend fun updateDeviceLastReading(deviceId: String, newReading: Double, dateStr: String)

    @Query("""
        UPDATE devices 
        SET currentScanCount = :newCount 
        WHERE deviceId = :deviceId
    """)
    suspend fun updateDeviceScanCount(deviceId: String, newCount: Int)


    // --- Readings ---

    @Query("SELECT * FROM readings ORDER BY timestamp DESC")
    fun getAllReadings(): Flow<List<ReadingEntity>>

    /**
     * The 'PENDING' literal must match the status strings written through updateReadingSyncStatus
     * for rows to enter or leave this queue.
     */
    @Query("SELECT * FROM readings WHERE syncStatus = 'PENDING' ORDER BY timestamp ASC")
    suspend fun getPendingReadings(): List<ReadingEntity>

    @Query("SELECT COUNT(*) FROM readings WHERE syncStatus = 'PENDING'")
    fun getPendingCount(): Flow<Int>

    /**
     * REPLACE overwrites a row with the same primary key; the returned Long is the inserted row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReading(reading: ReadingEntity): Long

    @Update
    suspend fun updateReading(reading: ReadingEntity)

    /**
     * All three columns are overwritten together, so passing null for serverId or error clears any
     * earlier value.
     */
    @Query("""
        UPDATE readings 
        SET syncStatus = :status, 
            serverReadingId = :serverId, 
            errorMessage = :error 
        WHERE id = :localId
    """)
    suspend fun updateReadingSyncStatus(
        localId: Long,
        status: String,
        serverId: String?,
        error: String?
    )


    // --- Plants ---

    @Query("SELECT * FROM plants ORDER BY plantName")
    fun getAllPlants(): Flow<List<PlantEntity>>

    @Query("SELECT * FROM plants ORDER BY plantName")
    suspend fun getAllPlantsSync(): List<PlantEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlants(plants: List<PlantEntity>)

    @Query("DELETE FROM plants")
    suspend fun clearPlants()


    // --- User Session ---

    @Query("SELECT * FROM user_session WHERE id = 1 LIMIT 1")
    fun getUserSession(): Flow<UserSessionEntity?>

    /**
     * The fixed id 1 matches the default id of UserSessionEntity, and saveUserSession with REPLACE
     * keeps overwriting that single row.
     */
    @Query("SELECT * FROM user_session WHERE id = 1 LIMIT 1")
    suspend fun getUserSessionSync(): UserSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUserSession(session: UserSessionEntity)

    @Query("DELETE FROM user_session")
    suspend fun clearUserSession()
}
