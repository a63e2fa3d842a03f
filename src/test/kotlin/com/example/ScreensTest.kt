/*
 * Runs three screen journeys through the real app with the camera shadows: scanning a QR code to
 * open a meter, the scan-limit check before the camera opens, and manual entry of a reading.
 * qrImage renders text as a 240x240 black-and-white PNG, which CameraHand feeds to the QR screen's
 * analyzer. infoByHwid scripts a device-info reply for WM-1 carrying a scan limit and count.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import com.example.AppTestSupport.FakeBackend
import com.example.AppTestSupport.click
import com.example.AppTestSupport.openDevice
import com.example.AppTestSupport.fieldText
import com.example.AppTestSupport.json
import com.example.AppTestSupport.startSignedIn
import com.example.AppTestSupport.type
import com.example.AppTestSupport.waitForTag
import com.example.AppTestSupport.waitFor
import com.example.AppTestSupport.waitForText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J6 QR scan, J7 scan limit, J9 manual reading: through the screens as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraHand.Analysis::class, CameraHand.Capture::class], instrumentedPackages = ["androidx.camera.core"])
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = FakeBackend()

    @After
    fun tearDown() {
        backend.server.shutdown()
        // The manual-entry test switches to German; this puts the default back.
        Locale.setDefault(Locale.US)
    }

    private fun qrImage(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        // A set module in the matrix becomes a black pixel; all others are white.
        for (x in 0 until 240) for (y in 0 until 240) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return File.createTempFile("qr_", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun infoByHwid(max: Int, current: Int) = json(
        """{"success":true,"data":{"device_id":11,"hwid":"WM-1","unit":"Ltr",
        "last_reading":{"last_totalizer":1234.5},"params":{"max_scan_limit":$max,"current_scan_count":$current}}}"""
    )

    @Test
    fun qrCodeOpensKnownMeterAndReportsUnknownOne() {
        compose.startSignedIn(backend)
        compose.click("scan_qr_button")
        compose.waitFor { CameraHand.analyzer != null }

        // An HWID missing from the local database shows an error. scan_again_button clears it
        // before the next frame.
        CameraHand.frame(qrImage("XX-404"))
        compose.waitForText("Device with HWID 'XX-404' not found in database.")
        compose.click("scan_again_button")
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("scan_error").fetchSemanticsNodes().isEmpty() }

        CameraHand.frame(qrImage("WM-1"))
        // A known HWID opens that meter's screen, with its OCR scan button.
        compose.waitForText("HWID: WM-1")
        compose.onNodeWithTag("scan_meter_button").assertIsDisplayed()
    }

    @Test
    fun scanLimitRefusesOcrWhenReachedAndOpensCameraBelowIt() {
        // A count equal to the maximum (2 of 2) refuses the scan with a toast and stays on the
        // meter screen.
        backend.routes["device/info-by-hwid/WM-1"] = { infoByHwid(max = 2, current = 2) }
        compose.startSignedIn(backend)
        compose.openDevice("WM-1")
        compose.click("scan_meter_button")
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Scan limit is over! Max allowed scans: 2 (Current scan count: 2)", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithTag("scan_meter_button").assertIsDisplayed()

        // Reassigning the route keeps its place. With 1 of 2, the same button now opens the
        // camera, so the limit is checked again on each tap.
        backend.routes["device/info-by-hwid/WM-1"] = { infoByHwid(max = 2, current = 1) }
        compose.click("scan_meter_button")
        compose.waitForTag("capture_button")
    }

    @Test
    fun manualEntryIsPrefilledAndKeepsDigitsAndOneDot() {
        Locale.setDefault(Locale.GERMANY)
        compose.startSignedIn(backend)
        compose.openDevice("WM-1")
        compose.click("manual_entry_button")
        compose.waitForTag("reading_input")
        // The field starts from the meter's last reading, 1234.5.
        assertEquals("1234.5", compose.fieldText("reading_input"))

        // Even in the German locale, the comma becomes a dot and letters are dropped. A second dot
        // is refused, so the field keeps 12.5.
        compose.type("reading_input", "12,5a")
        assertEquals("12.5", compose.fieldText("reading_input"))
        compose.type("reading_input", "12.5.3")
        assertEquals("12.5", compose.fieldText("reading_input"))
    }
}
