/*
 * Room row for one plant in the plants table, keyed by plantId; deviceCount defaults to zero.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plants")
data class PlantEntity(
    @PrimaryKey val plantId: String,
    val plantName: String,
    val plantCode: String,
    val location: String,
    val deviceCount: Int = 0
)
