/*
 * Restores the repository's current JWT from the saved session, setting null when none exists.
 */
package com.example.data.repository

internal class WaterMeterRepositoryJwtTokenProxy(private val base: WaterMeterRepository) {
    suspend fun restoreJwtToken() {
        val session = base.dao.getUserSessionSync()
        base.currentJwtToken = session?.token
    }
}
