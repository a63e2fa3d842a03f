/*
 * Room row for one meter reading, holding previous, new and difference values and the device and
 * plant it belongs to.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key; new rows default to the current time and PENDING sync
 * status.
 */
@Entity(tableName = "readings")
data class ReadingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceId: String,
    val hwid: String,
    val plantId: String,
    val prevReading: Double,
    val newReading: Double,
    val diffReading: Double,
    val readingMethod: String,
    val photoPath: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val syncStatus: String = "PENDING",
    val serverReadingId: String? = null,
    val errorMessage: String? = null,
    val scanCount: Int = 0
)
