/*
 * Writes each kind of row through the DAO from a fresh store and reads it back, checking ordering,
 * filtering by plant, in-place updates, pending-reading counts and clearing the session.
 */
package com.example

import com.example.data.local.DeviceEntity
import com.example.data.local.PlantEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.UserSessionEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room store as the app writes it: session, plants, devices, readings and their sync status. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun whatTheAppWritesReadsBack() = runBlocking {
        val dao = AppTestSupport.freshDao()
        dao.saveUserSession(UserSessionEntity(username = "a@b.c", token = "t", serverUrl = "http://127.0.0.1:1/api/"))
        assertEquals("http://127.0.0.1:1/api/", dao.getUserSession().first()!!.serverUrl)

        // Plants go in as South then North, so the North-first result shows the DAO orders them
        // rather than returning insertion order; the Flow and the sync getter must agree.
        dao.insertPlants(listOf(PlantEntity("2", "South", "S", "Lake", 1), PlantEntity("1", "North", "N", "River", 2)))
        assertEquals(listOf("North", "South"), dao.getAllPlants().first().map { it.plantName })
        assertEquals(listOf("North", "South"), dao.getAllPlantsSync().map { it.plantName })

        val device = DeviceEntity(deviceId = "11", plantId = "1", hwid = "WM-1", serialNumber = "SN-11", meterModel = "Roller", locationTag = "Inlet", lastReading = 10.0, lastReadingDate = "")
        // The copy belongs to plant 2, so the plant 1 query must filter it out.
        dao.insertDevices(listOf(device, device.copy(deviceId = "21", plantId = "2", hwid = "WM-2")))
        assertEquals(listOf("WM-1"), dao.getDevicesForPlant("1").first().map { it.hwid })
        dao.updateDeviceLastReading("11", 15.0, "2026-12-18 10:00")
        dao.updateDeviceScanCount("11", 3)
        val updated = dao.getDeviceByHwid("WM-1")!!
        assertEquals(Triple(15.0, "2026-12-18 10:00", 3), Triple(updated.lastReading, updated.lastReadingDate, updated.currentScanCount))

        // insertReading returns the new row id; the timestamps run 2 then 1, so the pending list
        // coming back as second, first shows it is not in insertion order.
        val first = dao.insertReading(ReadingEntity(deviceId = "11", hwid = "WM-1", plantId = "1", prevReading = 10.0, newReading = 15.0, diffReading = 5.0, readingMethod = "MANUAL", timestamp = 2))
        val second = dao.insertReading(ReadingEntity(deviceId = "11", hwid = "WM-1", plantId = "1", prevReading = 15.0, newReading = 16.0, diffReading = 1.0, readingMethod = "OCR", timestamp = 1))
        assertEquals(2, dao.getPendingCount().first())
        assertEquals(listOf(second, first), dao.getPendingReadings().map { it.id })

        // Marking the first reading SYNCED with server id 900 takes it out of the pending count, 2
        // down to 1, while getAllReadings still returns it.
        dao.updateReadingSyncStatus(first, "SYNCED", "900", null)
        assertEquals(1, dao.getPendingCount().first())
        val synced = dao.getAllReadings().first().single { it.id == first }
        assertEquals("SYNCED" to "900", synced.syncStatus to synced.serverReadingId)

        dao.clearUserSession()
        assertNull(dao.getUserSessionSync())
    }
}
