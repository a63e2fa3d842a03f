/*
 * Sets up app-level Robolectric tests. freshDao resets the Room singleton, storeSession writes a
 * signed-in session into it, and launch grants the camera permission and starts MainActivity,
 * which then finds that session. FakeBackend plays the server over MockWebServer: it answers by
 * path prefix from a route table that tests may change, and it records every request with its
 * body. The ComposeTestRule extensions wait on nodes by tag or text, type, click and scroll.
 * startSignedIn chains these in the order they need: database, session, launch, then waiting until
 * meter WM-1 is listed.
 */
package com.example

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.local.UserSessionEntity
import com.example.data.local.WaterMeterDao
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** Test helpers: a fresh database, the app started as the launcher starts it, a scripted server. */
object AppTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The database of the app under test; the singleton of a former test is dropped first. */
    fun freshDao(): WaterMeterDao {
        // Clears the private static INSTANCE field by reflection, so getDatabase builds its
        // instance again for this test. This depends on that exact field name.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return AppDatabase.getDatabase(app).waterMeterDao()
    }

    /**
     * Builds a token of three base64url parts without padding: a header, a payload whose client_id
     * is the given value, and the literal text sig. For example, jwt("77") carries client_id 77,
     * which the upload tests expect back as a form field.
     */
    fun jwt(clientId: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"HS256"}""", """{"client_id":"$clientId"}""", "sig")
            .joinToString(".") { enc.encodeToString(it.toByteArray()) }
    }

    /**
     * runBlocking makes sure the session row exists before launch, so the app starts signed in
     * against url.
     */
    fun storeSession(dao: WaterMeterDao, url: String, token: String = jwt("77")) = runBlocking {
        dao.saveUserSession(UserSessionEntity(username = "staff@plant.example", token = token, serverUrl = url))
    }

    fun launch(): ActivityScenario<MainActivity> {
        // The permission is granted on the shadow application before start, so camera screens open
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Searches the unmerged tree, so tags on children merged into a parent still count. Fails
     * after timeoutMs.
     */
    fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 10_000) =
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** A scripted backend: replies by path (after /api/), first matching prefix wins; requests kept. */
    class FakeBackend {
        val server = MockWebServer()
        /**
         * The map keeps insertion order, so matching tries keys in the order they were added.
         * Reassigning an existing key keeps its place. A key that is a prefix of another path also
         * matches it, e.g. device/plant-organization/125/1 would catch .../125/10.
         */
        val routes = linkedMapOf<String, () -> MockResponse>()
        /**
         * Written from MockWebServer's threads while the test thread reads it.
         */
        val requests = CopyOnWriteArrayList<Pair<RecordedRequest, String>>()
        val url: String get() = server.url("/api/").toString()

        init {
            routes["plant/all-plants"] = { json(PLANTS) }
            routes["device/plant-organization/125/1"] = { json(DEVICES_PLANT_1) }
            routes["device/plant-organization/125/2"] = { json(DEVICES_PLANT_2) }
            routes["device/scan-count"] = { json("""{"success":true,"message":"ok"}""") }
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path!!.removePrefix("/api/")
                    // The body is read once, here, because readUtf8 drains the recorded buffer;
                    // bodies() returns these saved copies.
                    requests += request to request.body.readUtf8()
                    // A path with no route gets a 404 JSON failure, so a missing route shows in
                    // the app as a server error.
                    return routes.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke()
                        ?: json("""{"success":false,"message":"Not found"}""", 404)
                }
            }
        }

        /** Bodies of the requests to the path, in order. */
        fun bodies(path: String) = requests.filter { it.first.path!!.removePrefix("/api/").startsWith(path) }.map { it.second }
    }

    const val PLANTS = """{"success":true,"data":[
        {"plant_id":1,"plant_name":"North","organization_id":125,"organization_name":"City Water","unit":"Ltr"},
        {"plant_id":2,"plant_name":"South","organization_id":125,"address":"8 Lake St","unit":"m3"}]}"""
    /**
     * WM-1 (family 13, last total 1234.5) and EM-9 (family 7) are in plant 1. Tests expect only
     * WM-1 to be listed, giving "North (1)".
     */
    const val DEVICES_PLANT_1 = """{"success":true,"data":[
        {"device_id":11,"plant_id":1,"hwid":"WM-1","device_family_id":13,"device_type":"Roller DN50","department_name":"Inlet","unit":"Ltr","last_record":{"total":1234.5,"time":"2026-12-01 08:30:00"}},
        {"device_id":19,"plant_id":1,"hwid":"EM-9","device_family_id":7,"device_type":"Energy","unit":"kWh"}]}"""
    /**
     * WM-2 gives its family as the string device_family, and a last total of 12.0 in m3.
     */
    const val DEVICES_PLANT_2 = """{"success":true,"data":[
        {"device_id":21,"plant_id":2,"hwid":"WM-2","device_family":"13","device_type":"Digital DN80","introduction":"Pump house","unit":"m3","last_record":{"total":12.0,"time":"2026-12-02 09:00:00"}}]}"""

    /** The value of a multipart form field. */
    fun part(body: String, name: String): String? =
        Regex("name=\"$name\"[^\\r]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)

    /** Waits for a condition outside the composition, running the main looper meanwhile. */
    fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMs) {
        // Idling the main looper lets results posted to the main thread, such as toasts, arrive
        // before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** What a text field holds. */
    fun ComposeTestRule.fieldText(tag: String): String =
        onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Starts the app with a stored session on the backend and waits for the plant list's meters. */
    fun ComposeTestRule.startSignedIn(backend: FakeBackend, token: String = jwt("77")): WaterMeterDao {
        val dao = freshDao()
        storeSession(dao, backend.url, token)
        launch()
        // WM-1 is listed only after both plants and plant 1's meters have been fetched.
        waitForTag("device_WM-1")
        return dao
    }

    /** Types into a field through its SetText action, as performTextReplacement does, without asking for the keyboard. */
    fun ComposeTestRule.type(tag: String, text: String) {
        waitForTag(tag)
        onNodeWithTag(tag).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    /** Scrolls the plant list's meters until the meter shows. */
    fun ComposeTestRule.showDevice(hwid: String) = waitUntil(10_000) {
        // performScrollToNode throws while the list or the item is missing, so each failure just
        // retries until 10 s pass.
        runCatching { onNodeWithTag("device_list").performScrollToNode(hasTestTag("device_$hwid")) }.isSuccess
    }

    fun ComposeTestRule.openDevice(hwid: String) {
        showDevice(hwid)
        onNodeWithTag("device_$hwid").performClick()
    }

    fun ComposeTestRule.click(tag: String) {
        // Waiting first means a click on a screen that is still loading does not fail at once.
        waitForTag(tag)
        onNodeWithTag(tag).performClick()
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
