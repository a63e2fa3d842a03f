/*
 * Room row for one meter device, keyed by deviceId and tied to a plant by plantId.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Omitted type, status, unit and scan counters take the defaults below.
 */
@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val deviceId: String,
    val plantId: String,
    val hwid: String,
    val serialNumber: String,
    val meterModel: String,
    val meterType: String = "Digital Roller Dial",
    val locationTag: String,
    val lastReading: Double,
    val lastReadingDate: String,
    val status: String = "ACTIVE",
    val unit: String = "Ltr",
    val maxScanLimit: Int = 0,
    val currentScanCount: Int = 0
)
