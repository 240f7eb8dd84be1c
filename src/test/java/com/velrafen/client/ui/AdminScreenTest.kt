/*
 * Compose tests for AdminScreen, hosted in a plain ComponentActivity and backed by ScreenStandIn's
 * backend stub. Each test signs a view model in with the stub's admin key in admin mode, shows the
 * screen inside WithMessages and opens one tab. It then types and taps by visible label and waits
 * for the text that the stub's answer produces. The cases are a new client's login QR, approving a
 * top-up, a deploy dry run, a deploy refused by the centre, and the view model's messages for
 * blank input.
 */
package com.velrafen.client.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velrafen.client.ApiClient
import com.velrafen.client.core.DeployerClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin panel of a view model signed in with the stand-in's admin key. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    /**
     * ScreenStandIn is the outer rule, so the stub is running before the compose rule starts the
     * activity.
     */
    private val standIn = ScreenStandIn()
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Waits up to 15 s until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requires the Tab role as well as the text, so the same words elsewhere on screen do not
     * match.
     */
    private fun tab(title: String) = hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Shows the admin panel, then one of its tabs. */
    private fun admin(title: String) {
        val vm = standIn.viewModel(standIn.stub.adminKey, adminMode = true)
        rule.setContent { WithMessages(vm) { AdminScreen(vm, it) } }
        // Scrolls to the tab first, so a tab outside the visible part of its row can still be
        // clicked.
        rule.onNode(tab(title)).performScrollTo().performClick()
    }

    /**
     * hasSetTextAction restricts the match to a text field. Replacement overwrites any text
     * already in the field.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)

    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun aCreatedClientShowsItsLoginQr() {
        admin("Клиенты")
        type("Имя", "Иван Петров")
        type("Телефон", "+79995550011")
        tap("Создать")
        waitFor(hasContentDescription("QR-код для входа"))
    }

    @Test
    fun approvingATopUpChangesTheClientsBalance() {
        // The client and its 750 top-up request are created on the stub before the panel opens, so
        // the payments tab lists them.
        val key = standIn.stub.createClient("Пётр", "+79995550022")
        runBlocking { ApiClient.postRequest(key, standIn.stub.baseUrl, "topup", 750.0) }
        admin("Платежи")
        waitFor(hasText("Пётр · 750 ₽"))
        tap("Одобрить")
        rule.onNode(tab("Клиенты")).performScrollTo().performClick()
        // After the approval, the clients tab must show the new balance; the match is on a
        // substring of the row.
        waitFor(hasText("Баланс: 750 ₽", substring = true))
    }

    @Test
    fun aDeployDryRunShowsItsJobLog() {
        admin("Деплой")
        // Points the panel at the stub's deployer endpoint.
        type("Центр управления", standIn.stub.deployerUrl)
        type("IP нового сервера", "10.20.30.40")
        tap("Развернуть")
        waitFor(hasText("пробный запуск: изменений нет", substring = true))
        // The stand-in's address names http; one typed without a scheme is asked over https.
        assertEquals("https://192.168.0.78:8091", DeployerClient.base("192.168.0.78"))
    }

    @Test
    fun aDeployNeitherTriedNorConfirmedShowsTheCentresRefusal() {
        admin("Деплой")
        type("Центр управления", standIn.stub.deployerUrl)
        type("IP нового сервера", "10.20.30.40")
        // Unlike the dry-run test, this one taps "Пробный запуск" before "Развернуть". The
        // expected text is the centre's demand for confirmation.
        tap("Пробный запуск")
        tap("Развернуть")
        waitFor(hasText("Нужно подтверждение", substring = true))
    }

    @Test
    fun aBlankPhoneOrDomainShowsTheViewModelsMessage() {
        admin("Обзор")
        // No phone has been typed, so the view model answers with a message instead of a request.
        tap("Выдать права")
        waitFor(hasText("Введите телефон клиента"))
        rule.onNode(tab("Почтовый сервис")).performScrollTo().performClick()
        tap("Добавить домен")
        waitFor(hasText("Введите домен"))
    }
}
