/*
 * Drives MainActivity under Robolectric through the Compose test rule against a BackendStub
 * started by StandInRule, checking the login tabs and the key, QR, blank-key and admin-exit paths.
 * The rule chain starts the backend and stores its address before the activity is launched.
 * Screens are found by their visible Russian labels. Waits go through waitInRealTime, because the
 * backend answers on real threads.
 */
package com.velrafen.client

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app started through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs first, so the backend is up and its URL is stored before
     * createAndroidComposeRule makes MainActivity and its view model. The reverse order would
     * launch the app against its default server.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * A tab is matched by text and Role.Tab together, so a plain text node with the same words
     * does not match.
     */
    private fun tab(title: String) =
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test
    fun opensOnTheLoginScreenWithItsThreeTabs() {
        listOf("Телефон", "Ключ", "QR").forEach { tab(it).assertIsDisplayed() }
    }

    @Test
    fun signingInByKeyEndsOnTheTabbedMainScreen() {
        tab("Ключ").performClick()
        // The label plus a set-text action picks the editable key field rather than its label.
        // clientKey creates a new client on the backend at each call.
        rule.onNode(hasText("Ключ доступа") and hasSetTextAction()).performTextInput(standIn.clientKey())
        rule.onNodeWithText("Войти").performClick()
        assertOnTheMainScreen()
    }

    @Test
    fun aScannedQrCodeSignsIn() {
        // The QR ticket comes straight from the backend with the admin key, before any UI step.
        val ticket = runBlocking { ApiClient.adminQr(standIn.backend.adminKey, standIn.backend.baseUrl, 1) }
        tab("QR").performClick()
        rule.onNodeWithText("Сканировать QR-код").performClick()
        rule.waitForIdle()
        // waitForIdle lets the click start the scanner. Robolectric records that start, and
        // receiveResult answers it with RESULT_OK and the ticket URL under the scan result extra,
        // as a real scan would.
        val scanner = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, ticket.url))
        assertOnTheMainScreen()
    }

    @Test
    fun aBlankKeyShowsItsMessage() {
        tab("Ключ").performClick()
        rule.onNode(hasText("Ключ доступа") and hasSetTextAction()).performTextInput("   ")
        // The button is disabled for a whitespace-only key. To reach the message, login is called
        // on the same view model instance the activity's provider hands the UI.
        rule.onNodeWithText("Войти").assertIsNotEnabled()
        ViewModelProvider(rule.activity)[MainViewModel::class.java].login("   ")
        rule.onNodeWithText("Введите ключ доступа").assertIsDisplayed()
    }

    @Test
    fun leavingAdminModeOnTheAdminTabEndsOnTheCabinet() {
        // The admin key signs in on the UI thread. The test then waits until any node reads
        // "Админ".
        rule.runOnUiThread { ViewModelProvider(rule.activity)[MainViewModel::class.java].login(standIn.backend.adminKey) }
        rule.waitInRealTime { rule.onAllNodes(hasText("Админ")).fetchSemanticsNodes().isNotEmpty() }
        tab("Админ").performClick()
        // The exit button can lie below the fold of a scrolling screen, so it is scrolled into
        // view first.
        rule.onNodeWithText("Выйти из режима администратора").performScrollTo().performClick()
        rule.waitInRealTime { rule.onAllNodes(hasText("Админ")).fetchSemanticsNodes().isEmpty() }
        tab("Кабинет").assertIsSelected()
    }

    private fun assertOnTheMainScreen() {
        // This allows 10 s for any "Настройки" node to appear before the three main tabs are
        // checked.
        rule.waitInRealTime(10) { rule.onAllNodes(hasText("Настройки")).fetchSemanticsNodes().isNotEmpty() }
        listOf("Подключить", "Кабинет", "Настройки").forEach { tab(it).assertIsDisplayed() }
    }
}
