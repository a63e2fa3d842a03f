/*
 * Checks which screen the app opens at launch: with an emptied store it waits for the login
 * button, and with a saved session it waits for the plant list's QR scan button.
 */
package com.example

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.AppTestSupport.waitForTag
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the start opens Login without a stored session and the plant list with one. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun opensLoginWithoutSession() {
        AppTestSupport.freshDao()
        AppTestSupport.launch()
        compose.waitForTag("login_button")
    }

    @Test
    fun opensPlantListWithStoredSession() {
        // The stored session's server URL points at the local MockWebServer, which is shut down
        // after each test.
        AppTestSupport.storeSession(AppTestSupport.freshDao(), server.url("/api/").toString())
        AppTestSupport.launch()
        compose.waitForTag("scan_qr_button")
    }
}
