/*
 * Exercises the app's server journeys through its screens against FakeBackend: logging in and its
 * failures, switching servers, listing, filtering and searching meters, loading meter details,
 * submitting and syncing readings, and logging out. Most tests start signed in through
 * startSignedIn. The login tests instead launch on an empty database and set the server in
 * settings first. Routes are changed mid-test to script later replies, and tests check both the
 * recorded request bodies and the rows kept through the DAO.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import com.example.AppTestSupport.FakeBackend
import com.example.AppTestSupport.click
import com.example.AppTestSupport.openDevice
import com.example.AppTestSupport.json
import com.example.AppTestSupport.part
import com.example.AppTestSupport.showDevice
import com.example.AppTestSupport.startSignedIn
import com.example.AppTestSupport.type
import com.example.AppTestSupport.waitFor
import com.example.AppTestSupport.waitForTag
import com.example.AppTestSupport.waitForText
import com.example.data.local.ReadingEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that talk to the backend (J2-J5, J10-J12), the server played by a scripted MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = FakeBackend()

    @After
    fun tearDown() = backend.server.shutdown()


    /**
     * Points the app at a server through the settings screen. The login tests need this because
     * they start with no session.
     */
    private fun setServer(url: String) {
        compose.click("open_settings_button")
        compose.type("server_url_input", url)
        compose.click("save_server_url_button")
    }

    private fun login(email: String, password: String) {
        compose.type("email_input", email)
        compose.type("password_input", password)
        compose.click("login_button")
    }

    /**
     * True when no node carries the tag; used to wait for a meter to drop out of the list.
     */
    private fun gone(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    @Test
    fun logInStoresTokenAndFetchesPlantsAndMeters() {
        val token = AppTestSupport.jwt("77")
        backend.routes["clients/login"] = { json("""{"success":true,"token":"$token"}""") }
        val dao = AppTestSupport.freshDao()
        AppTestSupport.launch()
        setServer(backend.url)

        // A blank email is refused in the app; single() below shows that only one login reached
        // the server.
        login(" ", "secret")
        compose.waitForText("Email and password cannot be empty")

        login("staff@plant.example", "secret")
        compose.waitForTag("device_WM-1")
        compose.waitForText("North (1)")
        val sent = JSONObject(backend.bodies("clients/login").single())
        assertEquals("staff@plant.example" to "secret", sent.getString("client_email") to sent.getString("client_password"))
        // The token from the reply ends up in the stored session row.
        assertEquals(token, runBlocking { dao.getUserSessionSync()!!.token })
    }

    @Test
    fun loginFailuresShowTheirMessages() {
        backend.routes["clients/login"] = { json("""{"success":false,"message":"Account locked by the server"}""", 401) }
        AppTestSupport.freshDao()
        AppTestSupport.launch()
        setServer(backend.url)
        login("staff@plant.example", "wrong")
        compose.waitForText("Account locked by the server")

        // With the server shut down, the next login cannot connect and shows a network error.
        backend.server.shutdown()
        login("staff@plant.example", "secret")
        compose.waitForText("Network error: Unable to connect to server")
    }

    @Test
    fun savedServerUrlTakesNextCallsAndStaysInSession() {
        val dao = compose.startSignedIn(backend)
        val other = FakeBackend()
        try {
            setServer(other.url)
            // Saving a URL while signed in updates the stored session, and the next refresh goes
            // to the new server.
            compose.waitFor { runBlocking { dao.getUserSessionSync()!!.serverUrl } == other.url }
            compose.click("refresh_button")
            compose.waitForText("Plants & devices list updated successfully.")
            assertEquals(1, other.bodies("plant/all-plants").size)
        } finally {
            other.server.shutdown()
        }
    }

    @Test
    fun plantsAndMetersFilterSearchAndRefresh() {
        val dao = compose.startSignedIn(backend)
        // EM-9, of family 7, is not stored; only the family-13 meters are.
        assertEquals(setOf("WM-1", "WM-2"), runBlocking { dao.getAllDevices().first().map { it.hwid }.toSet() })
        compose.waitForText("North (1)")
        compose.waitForText("South (1)")

        compose.click("plant_filter_2")
        compose.waitFor { gone("device_WM-1") }
        compose.showDevice("WM-2")
        compose.click("plant_filter_ALL")
        // Search ignores case on the HWID. SN-21 finds WM-2, whose device id is 21. It also
        // matches the introduction text and the device type.
        for ((query, hwid) in listOf("wm-1" to "WM-1", "SN-21" to "WM-2", "pump house" to "WM-2", "Roller" to "WM-1")) {
            compose.type("search_input", query)
            val other = if (hwid == "WM-1") "WM-2" else "WM-1"
            compose.waitFor { gone("device_$other") }
            compose.showDevice(hwid)
        }
        compose.type("search_input", "")

        // Swapping EM-9 for a family-13 meter WM-3 makes refresh add it, and plant 1's count
        // becomes 2.
        backend.routes["device/plant-organization/125/1"] = {
            json(AppTestSupport.DEVICES_PLANT_1.replace("\"hwid\":\"EM-9\",\"device_family_id\":7", "\"hwid\":\"WM-3\",\"device_family_id\":13"))
        }
        compose.click("refresh_button")
        compose.showDevice("WM-3")
        compose.waitForText("North (2)")
    }

    @Test
    fun meterDetailsRefreshFromInfoByHwidOrFallBack() {
        // WM-2's info reply gives 12.5 in m3, which is stored and shown as 12500 litres, along
        // with scans 3 of 5.
        backend.routes["device/info-by-hwid/WM-2"] = {
            json("""{"success":true,"data":{"device_id":21,"hwid":"WM-2","unit":"m3","last_reading":{"last_totalizer":12.5,"scan_time":"2026-12-10 07:00"},"params":{"max_scan_limit":5,"current_scan_count":3}}}""")
        }
        // WM-1's info call fails, so its details come from the mobile device-details route
        // instead.
        backend.routes["device/info-by-hwid/WM-1"] = { json("""{"success":false}""", 500) }
        backend.routes["mobile/device-details/WM-1"] = { json("""{"success":true,"data":{"device_id":11,"hwid":"WM-1","unit":"Ltr","totalizer_reading":1300.0}}""") }
        val dao = compose.startSignedIn(backend)

        compose.openDevice("WM-2")
        compose.waitForText("Last reading: 12500.0 Ltr (2026-12-10 07:00)")
        compose.waitForText("Scans: 3 / 5")
        assertEquals(12500.0, runBlocking { dao.getDeviceByHwid("WM-2")!!.lastReading }, 0.0)

        compose.click("back_button")
        compose.openDevice("WM-1")
        compose.waitForText("Last reading: 1300.0 Ltr")
    }

    @Test
    fun submitStoresUploadsAndMarksSyncStatus() {
        backend.routes["device/offline-reading"] = { json("""{"success":true,"message":"ok","data":{"device_id":11}}""") }
        val dao = compose.startSignedIn(backend, AppTestSupport.jwt("77"))
        compose.openDevice("WM-1")
        compose.click("manual_entry_button")
        compose.type("reading_input", "1250")
        compose.click("submit_button")
        compose.waitForText("Reading submitted and synced online!")
        compose.waitForTag("register_next_button")

        val body = backend.bodies("device/offline-reading").single()
        // client_id 77 comes from the payload of the token built by jwt("77").
        assertEquals(listOf("WM-1", "1250", "manual", "Scan via MANUAL", "77"), listOf("hwid", "totalizer", "source", "remarks", "client_id").map { part(body, it) })
        val reading = runBlocking { dao.getAllReadings().first().single() }
        // A synced reading keeps the server's device_id as its id, and its difference from the
        // previous 1234.5.
        assertEquals(Triple("SYNCED", "11", 1250.0 - 1234.5), Triple(reading.syncStatus, reading.serverReadingId, reading.diffReading))
        assertEquals(1250.0, runBlocking { dao.getDeviceByHwid("WM-1")!!.lastReading }, 0.0)

        // A server failure still keeps the reading stored, marked FAILED, and shows the raw HTTP
        // error body.
        backend.routes["device/offline-reading"] = { json("""{"success":false,"message":"meter is sealed"}""", 500) }
        compose.click("back_to_list_button")
        compose.openDevice("WM-1")
        compose.click("manual_entry_button")
        compose.type("reading_input", "1300")
        compose.click("submit_button")
        compose.waitForText("API Error: HTTP 500: {\"success\":false,\"message\":\"meter is sealed\"}")
        assertEquals("FAILED", runBlocking { dao.getAllReadings().first().first { it.newReading == 1300.0 }.syncStatus })
    }

    @Test
    fun syncUploadsPendingReadingsOldestFirst() {
        backend.routes["device/offline-reading"] = { json("""{"success":true,"data":{"device_id":11}}""") }
        val dao = AppTestSupport.freshDao()
        runBlocking {
            // Inserted newest first (1300 at time 2000, then 1260 at 1000), so the upload order
            // 1260, 1300 shows that sync goes by timestamp.
            for ((value, time) in listOf(1300.0 to 2_000L, 1260.0 to 1_000L)) {
                dao.insertReading(ReadingEntity(deviceId = "11", hwid = "WM-1", plantId = "1", prevReading = 1234.5, newReading = value, diffReading = value - 1234.5, readingMethod = "MANUAL", timestamp = time))
            }
        }
        compose.startSignedIn(backend)
        compose.waitForText("Pending readings: 2")
        compose.click("sync_button")
        compose.waitForText("Sync completed: 2 uploaded, 0 remaining.")
        assertEquals(listOf("1260", "1300"), backend.bodies("device/offline-reading").map { part(it, "totalizer") })
        compose.waitForText("Pending readings: 0")

        // Once the message is dismissed, a second sync with nothing pending reports that all is up
        // to date.
        compose.click("dismiss_message_button")
        compose.click("sync_button")
        compose.waitForText("All readings are already up to date.")
    }

    @Test
    fun logOutClearsSessionAndReturnsToLogin() {
        val dao = compose.startSignedIn(backend)
        compose.click("logout_button")
        compose.waitForTag("login_button")
        // The session row is deleted and the meter list is gone.
        assertNull(runBlocking { dao.getUserSessionSync() })
        assertTrue(gone("device_WM-1"))
    }
}
