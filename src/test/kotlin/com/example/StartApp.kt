package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.example.AppTestSupport.click
import com.example.AppTestSupport.fieldText
import com.example.AppTestSupport.openDevice
import com.example.AppTestSupport.type
import com.example.AppTestSupport.waitFor
import com.example.AppTestSupport.waitForTag
import com.example.AppTestSupport.waitForText
import com.example.util.OpenAiOcrClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (mvn -Pstart test, see the README): launches MainActivity under Robolectric, the
 * Android host here, lets it settle and writes a picture of what it shows to target/start/.
 * Given -Dstart.server (the backend's URL), it goes on as a person would: sets that URL in Backend
 * Settings, logs in (-Dstart.email, -Dstart.password), opens a meter (-Dstart.hwid) and submits a
 * reading, by camera when -Dstart.meter names a meter picture (handed in through the camera
 * stand-in, as a live frame and as the capture; -Dstart.openai points OCR at the OpenAI
 * stand-in), else by hand. Not in the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraHand.Analysis::class, CameraHand.Capture::class], instrumentedPackages = ["androidx.camera.core"])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val out = File("target/start").apply { mkdirs() }

    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("start: wrote target/start/$name.png")
    }

    @Test
    fun start() {
        AppTestSupport.freshDao()
        val scenario = AppTestSupport.launch()
        compose.waitForTag("login_button")
        picture(scenario, "1-login")
        val server = System.getProperty("start.server") ?: return
        System.getProperty("start.openai")?.let { OpenAiOcrClient.endpointUrl = it }

        compose.click("open_settings_button")
        compose.type("server_url_input", server)
        compose.click("save_server_url_button")
        compose.type("email_input", System.getProperty("start.email", "staff@watermeter.example"))
        compose.type("password_input", System.getProperty("start.password", "meter123"))
        compose.click("login_button")
        val hwid = System.getProperty("start.hwid", "WM-2001")
        compose.waitForTag("device_list", timeoutMs = 30_000)
        picture(scenario, "2-plants")
        compose.waitFor(30_000) { runCatching { compose.openDevice(hwid) }.isSuccess }
        compose.waitForText("HWID: $hwid")
        picture(scenario, "3-meter-details")

        val meter = System.getProperty("start.meter")
        if (meter != null) {
            CameraHand.picture = File(meter)
            compose.click("scan_meter_button")
            compose.waitForTag("capture_button")
            compose.waitFor { CameraHand.analyzer != null }
            CameraHand.frame(File(meter))
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Live reading: -").fetchSemanticsNodes().isEmpty() }
            picture(scenario, "4-camera")
            compose.click("capture_button")
            compose.waitForText("ENGINE:", timeoutMs = 60_000)
        } else {
            compose.click("manual_entry_button")
            compose.waitForTag("reading_input")
            compose.type("reading_input", System.getProperty("start.reading") ?: "%.0f".format(compose.fieldText("reading_input").toDouble() + 10))
        }
        picture(scenario, "5-confirm")
        println("start: reading ${compose.fieldText("reading_input")} for $hwid")
        compose.click("submit_button")
        compose.waitForText("Reading submitted", timeoutMs = 30_000)
        compose.waitForTag("register_next_button")
        picture(scenario, "6-submitted")
    }
}
