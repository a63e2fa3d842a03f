/*
 * Pins down three rules without any screens. It checks how the vision client cleans the model's
 * reply into a reading, how the local parser picks a reading out of recognised text, and when the
 * repository turns cubic-metre readings into litres. openAiReads queues one reply on a local
 * MockWebServer, points the client at it and runs one analysis. modelSays wraps fields in the
 * chat-completion shape the client reads.
 */
package com.example

import android.graphics.Bitmap
import com.example.AppTestSupport.json
import com.example.data.local.DeviceEntity
import com.example.data.repository.WaterMeterRepository
import com.example.util.MeterOcrAnalyzer
import com.example.util.OpenAiOcrClient
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the OCR job rests on. */
@RunWith(RobolectricTestRunner::class)
class OcrRulesTest {
    private val openAi = MockWebServer()

    @After
    fun tearDown() {
        openAi.shutdown()
        // Puts back the locale that the parser test switches to German.
        Locale.setDefault(Locale.US)
    }

    private fun openAiReads(reply: okhttp3.mockwebserver.MockResponse) = runBlocking {
        openAi.enqueue(reply)
        OpenAiOcrClient.endpointUrl = openAi.url("/v1/chat/completions").toString()
        OpenAiOcrClient.analyzeMeterImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))!!
    }

    private fun modelSays(vararg fields: Pair<String, Any?>) =
        json(JSONObject(mapOf("choices" to listOf(mapOf("message" to mapOf("content" to JSONObject(mapOf(*fields)).toString()))))).toString())

    @Test
    fun openAiClientCleansUpWhatTheModelReturns() {
        // Several comma groups are thousands separators, and a single comma is the decimal mark.
        // With several dots only the last stays decimal: 96.587.659 becomes 96587.659.
        for ((said, clean) in listOf("96,58,76,596" to "965876596", "96,58" to "96.58", "96.587.659" to "96587.659")) {
            val result = openAiReads(modelSays("extracted_reading" to said, "confidence" to "HIGH"))
            assertEquals(said, clean to "DIGITAL", result.formattedReading to result.meterType)
            assertEquals(clean.toDouble(), result.extractedNumber!!, 0.0)
        }
        val unreadable = openAiReads(modelSays("extracted_reading" to null, "is_readable" to false, "confidence" to "LOW"))
        assertEquals("UNCERTAIN", unreadable.meterType)
        assertNull(unreadable.extractedNumber)
        val failed = openAiReads(json("""{"error":"down"}""", 503))
        assertEquals("ERROR" to "HTTP Error 503", failed.meterType to failed.notes)
    }

    @Test
    fun parseWaterMeterDigitsSkipsLabelsAndPrefersTheLongestNumber() {
        // The German locale uses a comma decimal mark, so this checks that parsing does not follow
        // the default locale.
        Locale.setDefault(Locale.GERMANY)
        val labelled = MeterOcrAnalyzer.parseWaterMeterDigits("HWID 123456789\nSerial 998877665\n00421.75")
        assertEquals("421.75" to 421.75, labelled.formattedReading to labelled.extractedNumber)
        // The spaced digits join into 04567, which beats the shorter 12. The leading zero is kept
        // only in the formatted text.
        val longest = MeterOcrAnalyzer.parseWaterMeterDigits("12 m3\n0 4 5 6 7")
        assertEquals("04567" to 4567.0, longest.formattedReading to longest.extractedNumber)
        val digitsOnly = MeterOcrAnalyzer.parseWaterMeterDigits("S/N A1B2")
        assertEquals("12" to 12.0, digitsOnly.formattedReading to digitsOnly.extractedNumber)
        assertNull(MeterOcrAnalyzer.parseWaterMeterDigits("no digits").extractedNumber)
    }

    @Test
    fun readingsOfCubicMetreMetersBecomeLitres() {
        val repository = WaterMeterRepository(AppTestSupport.app)
        val m3 = DeviceEntity(deviceId = "1", plantId = "1", hwid = "H", serialNumber = "S", meterModel = "M", locationTag = "L", lastReading = 0.0, lastReadingDate = "", unit = "m³")
        // 5.2 m³ becomes 5200 litres, but 25000 is kept as already in litres. With a last reading
        // of 12500, 12.6 scales to 12600 while 12600 stays. A litre meter is never changed.
        assertEquals(5200.0, repository.convertReadingToLitersIfNeeded(m3, 5.2), 1e-9)
        assertEquals(25000.0, repository.convertReadingToLitersIfNeeded(m3, 25000.0), 0.0)
        assertEquals(12600.0, repository.convertReadingToLitersIfNeeded(m3.copy(lastReading = 12500.0), 12.6), 1e-9)
        assertEquals(12600.0, repository.convertReadingToLitersIfNeeded(m3.copy(lastReading = 12500.0), 12600.0), 0.0)
        assertEquals(12.6, repository.convertReadingToLitersIfNeeded(m3.copy(unit = "Ltr"), 12.6), 0.0)
    }
}
