/*
 * Drives the Settings tab of MainActivity under Robolectric through Compose semantics actions,
 * against the local backend started by StandInRule. The rule chain runs from the outside in.
 * StandInRule starts first, then storedKey gets a client key from it and writes that key to
 * SettingsRepository, and only then does the compose rule launch the activity, so the app opens
 * already signed in. Before each test, openSettings taps the Settings tab. The tests cover the
 * server-address editor, the diagnostics dump with its clipboard copy, and logging out, finding
 * nodes by their visible text.
 */
package com.velrafen.client.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.velrafen.client.MainActivity
import com.velrafen.client.SettingsRepository
import com.velrafen.client.StandInRule
import com.velrafen.client.VpnState
import com.velrafen.client.push.PushService
import com.velrafen.client.waitInRealTime
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Settings tab of the started app, signed in with a key stored on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val standIn = StandInRule()
    /**
     * Stays empty until storedKey runs; the tests then compare the app's requests and dump against
     * this value.
     */
    private var key = ""
    private val storedKey = object : ExternalResource() {
        override fun before() {
            key = standIn.clientKey()
            SettingsRepository(RuntimeEnvironment.getApplication()).accessKey = key
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(storedKey).around(rule)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Checks for a node without asserting, so it serves both as a polling condition and as a plain
     * boolean; true when at least one node matches.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Only clickable nodes with the text match; the node is scrolled into view first, then its
     * OnClick action is invoked directly.
     */
    private fun tap(text: String) =
        rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Before
    fun openSettings() {
        rule.onNode(hasText("Настройки") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    @Test
    fun aBlankAddressCannotBeSavedAndTheNextRefreshAndTheCabinetLinkUseTheSavedOne() = MockWebServer().use { other ->
        other.enqueue(MockResponse().setResponseCode(503).setBody("""{"ok":false,"error":"Сервер на обслуживании"}"""))
        other.start()
        val otherBase = "http://127.0.0.1:${other.port}"
        tap("Изменить адрес сервера")
        val field = rule.onNode(hasText("URL сервера") and hasSetTextAction())
        // Whitespace alone counts as no address, so Save must be disabled.
        field.performTextReplacement("   ")
        rule.onNode(hasText("Сохранить") and hasClickAction()).assertIsNotEnabled()

        field.performTextReplacement(otherBase)
        tap("Сохранить")
        // Waits up to 10 s for a request at the new address; if none comes, takeRequest gives null
        // and the !! fails the test.
        val refresh = other.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/app/state", refresh.requestUrl!!.encodedPath)
        // The refresh carries the stored key as its key query parameter, so changing the address
        // keeps the sign-in.
        assertEquals(key, refresh.requestUrl!!.queryParameter("key"))

        tap("Открыть веб-кабинет")
        // Robolectric records the intent instead of opening a browser; this reads the one started
        // last.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("$otherBase/login", view.dataString)
    }

    @Test
    fun theDiagnosticsShowTheBaseTheMaskedKeyAndTheStateFromTheServer() {
        // The error is set on VpnState directly; waiting for its text shows the UI picked it up
        // before the dump is made.
        VpnState.setError("TLS handshake timed out")
        rule.waitInRealTime { shown("TLS handshake timed out") }
        tap("Сформировать диагностику")
        rule.waitInRealTime(90) { shown("Последний дамп") }
        val dump = rule.onNode(hasText("Последний дамп")).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // Each check passes the dump as the failure message, so a mismatch prints the whole dump.
        assertTrue(dump, dump.contains("base_url: ${standIn.backend.baseUrl}\n"))
        // The key is masked as its first 3 and last 4 characters around an ellipsis, followed by
        // its length: the key abcdefghij gives abc…ghij (len=10).
        assertTrue(dump, dump.contains("key: ${key.take(3)}…${key.takeLast(4)} (len=${key.length})\n"))
        assertTrue(dump, dump.contains("api_state: ok=true "))
        assertTrue(dump, dump.contains("last_error: TLS handshake timed out\n"))
        tap("Скопировать ещё раз")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(dump, clip.getItemAt(0).text.toString())
    }

    @Test
    fun logOutReturnsToTheLoginScreenWithTheStoredKeyGoneAndPushStopped() {
        // Removes the key; the wait ends once the login screen's Телефон option appears.
        tap("Удалить сохранённый ключ")
        rule.waitInRealTime { shown("Телефон") }
        assertTrue(shown("Ключ") && shown("QR"))
        assertEquals("", SettingsRepository(app).accessKey)
        // Robolectric records stopService calls; the next one recorded must name PushService.
        assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
