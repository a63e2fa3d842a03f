/*
 * Builds one shared Room database over the four entity tables and exposes its DAO, with
 * getDatabase creating it once under a lock.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [UserSessionEntity::class, PlantEntity::class, DeviceEntity::class, ReadingEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun waterMeterDao(): WaterMeterDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Second check inside the lock keeps two threads that both saw null from building
                // two databases.
                INSTANCE?.let { return it }
                // With no migration to version 3, destructive fallback drops and recreates all
                // tables, losing stored data.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "water_meter_ocr_db"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
