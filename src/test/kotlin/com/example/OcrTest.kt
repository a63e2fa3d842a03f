/*
 * Drives the meter camera screen end to end with the CameraHand shadows and two servers:
 * FakeBackend for the app's API, and a MockWebServer as the vision endpoint. setUp copies the
 * meter.png resource into the picture the next capture returns. It also adds a successful
 * offline-reading route. Each test opens WM-2, an m3 meter, so the readings checked on screen are
 * in litres.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.AppTestSupport.FakeBackend
import com.example.AppTestSupport.click
import com.example.AppTestSupport.fieldText
import com.example.AppTestSupport.json
import com.example.AppTestSupport.openDevice
import com.example.AppTestSupport.part
import com.example.AppTestSupport.startSignedIn
import com.example.AppTestSupport.waitFor
import com.example.AppTestSupport.waitForText
import com.example.util.OpenAiOcrClient
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J8: the live reading of a camera frame, and a captured meter picture read by OpenAI vision, or by the ML Kit replacement, into the confirm screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraHand.Analysis::class, CameraHand.Capture::class], instrumentedPackages = ["androidx.camera.core"])
class OcrTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = FakeBackend()
    private val openAi = MockWebServer()

    @Before
    fun setUp() {
        // Without this, waiting for an analyzer could pass on one left by an earlier test.
        CameraHand.analyzer = null
        OpenAiOcrClient.endpointUrl = openAi.url("/v1/chat/completions").toString()
        CameraHand.picture = File.createTempFile("meter_", ".png").apply {
            outputStream().use { out -> OcrTest::class.java.getResourceAsStream("/meter.png")!!.use { it.copyTo(out) } }
        }
        backend.routes["device/offline-reading"] = { json("""{"success":true,"data":{"device_id":21}}""") }
    }

    @After
    fun tearDown() {
        backend.server.shutdown()
        openAi.shutdown()
    }

    /** Opens WM-2 (m3, last reading 12000 litres) on the camera screen. */
    private fun openCamera() = compose.startSignedIn(backend).also {
        compose.openDevice("WM-2")
        compose.click("scan_meter_button")
    }

    @Test
    fun openAiReadingIsConvertedScanCountedAndSubmittedAsOcr() {
        val content = JSONObject(mapOf("extracted_reading" to "12.5", "confidence" to "HIGH", "is_readable" to true, "notes" to "clear"))
        openAi.enqueue(json(JSONObject(mapOf("choices" to listOf(mapOf("message" to mapOf("content" to content.toString()))))).toString()))
        val dao = openCamera()
        compose.click("capture_button")

        // The model reads 12.5 on an m3 meter, which the field shows as 12500. runCatching covers
        // the time before the field exists.
        compose.waitFor { runCatching { compose.fieldText("reading_input") }.getOrNull() == "12500" }
        compose.waitForText("ENGINE: OpenAI gpt-4o-mini Vision API")
        val sent = JSONObject(openAi.takeRequest().body.readUtf8()).getJSONArray("messages").getJSONObject(0).getJSONArray("content")
        // The picture goes out as a base64 JPEG data URL in the second content entry.
        assertTrue(sent.getJSONObject(1).getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,/9j/"))
        compose.waitFor { backend.bodies("device/scan-count").isNotEmpty() }
        // A capture counts one scan, both sent to the server and stored on the meter row.
        assertEquals(1, JSONObject(backend.bodies("device/scan-count").single()).getInt("current_scan_count"))
        assertEquals(1, runBlocking { dao.getDeviceByHwid("WM-2")!!.currentScanCount })

        compose.click("submit_button")
        compose.waitForText("Reading submitted and synced online!")
        val body = backend.bodies("device/offline-reading").single()
        // The multipart fields mark the reading as OCR, and the image part carries the cached
        // ocr_meter_ JPEG.
        assertEquals("ocr" to "Scan via OCR", part(body, "source") to part(body, "remarks"))
        assertTrue(Regex("name=\"image\"; filename=\"ocr_meter_[^\"]+\\.jpg\"").containsMatchIn(body))
    }

    @Test
    fun mlKitReadsTheLiveFrameAndThePictureWhenOpenAiFails() {
        // The vision endpoint fails with 500, so both the live frame and the capture fall back to
        // on-device recognition.
        openAi.enqueue(json("""{"error":{"message":"overloaded"}}""", 500))
        openCamera()
        compose.waitFor { CameraHand.analyzer != null }
        CameraHand.frame(CameraHand.picture!!)
        // On-device recognition of the same picture gives 12600, live and after capture alike.
        compose.waitForText("Live reading: 12600", timeoutMs = 30_000)
        compose.click("capture_button")
        compose.waitFor(30_000) { runCatching { compose.fieldText("reading_input") }.getOrNull() == "12600" }
        compose.waitForText("ENGINE: Local ML Kit OCR (Fallback)")
    }
}
