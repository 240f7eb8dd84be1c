package com.velrafen.client.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velrafen.client.ApiClient
import com.velrafen.client.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cabinet of a signed-in client against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CabinetScreenTest {
    private val standIn = ScreenStandIn()
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private lateinit var vm: MainViewModel

    @Before
    fun openCabinet() {
        vm = standIn.viewModel(standIn.stub.createClient("Ольга", "+79990000002"))
        rule.setContent {
            WithMessages(vm) { CabinetScreen(vm, vm.isLoading.collectAsState().value, it) }
        }
        waitForText("Ольга")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, text: String) =
        rule.onAllNodes(hasText(label) and hasSetTextAction())[0].performScrollTo().performTextInput(text)

    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    @Test
    fun aRedeemedPromoShowsItsBonusOnTheBalance() {
        runBlocking { ApiClient.adminPromoCreate(standIn.stub.adminKey, standIn.stub.baseUrl, "BONUS50", 50.0, 0, 0) }
        waitForText("Промокод")
        type("Код", "BONUS50")
        tap("Активировать")
        waitForText("50 ₽")
        rule.onNodeWithText("Баланс").assertExists()
    }

    @Test
    fun showSupportPageBringsTheChatUp() {
        rule.onNodeWithText("Сообщений пока нет").assertIsNotDisplayed()
        rule.runOnIdle { vm.showSupportPage(0) }
        rule.onNodeWithText("Сообщений пока нет").assertIsDisplayed()
    }

    @Test
    fun aSentSupportMessageShowsInTheChat() {
        type("Сообщение", "Не открываются сайты")
        tap("Отправить")
        waitForText("Не открываются сайты")
    }

    @Test
    fun anOrderedServiceShowsInTheRequests() {
        waitForText("Заказать")
        tap("Заказать")
        type("Комментарий", "Две камеры во дворе")
        tap("Отправить заявку")
        waitForText("Мои заявки")
        waitForText("pending")
    }

    @Test
    fun aWrongAdminCodeShowsTheViewModelsMessage() {
        type("Код администратора", "0000")
        tap("Войти")
        waitForText("Неверный код")
    }
}
