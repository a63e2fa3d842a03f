package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally stored session of the signed-in user.
 * Only one row (id = 1) is kept.
 */
@Entity(tableName = "user_session")
data class UserSessionEntity(
    @PrimaryKey val id: Int = 1,
    val username: String,
    val token: String,
    val serverUrl: String,
    val loginTime: Long = System.currentTimeMillis()
)
