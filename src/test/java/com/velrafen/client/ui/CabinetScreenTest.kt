/*
 * Compose tests for CabinetScreen, shown for a client created on the backend stub. The @Before
 * step creates the client, signs a view model in with that client's key, and renders the screen
 * with the view model's loading state inside WithMessages. Every test starts once the client's
 * name is on screen. The tests then use the ScreenHost helpers to redeem a promo code, bring up
 * support, send a support message, order a service, and enter a wrong admin code.
 */
package com.velrafen.client.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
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
            // collectAsState makes the screen recompose whenever isLoading changes.
            WithMessages(vm) { CabinetScreen(vm, vm.isLoading.collectAsState().value, it) }
        }
        rule.waitForText("Ольга")
    }

    private fun type(label: String, text: String) =
        rule.field(label).performScrollTo().performTextInput(text)

    @Test
    fun aRedeemedPromoShowsItsBonusOnTheBalance() {
        // The promo code is created through the admin API while the cabinet is already open.
        runBlocking { ApiClient.adminPromoCreate(standIn.stub.adminKey, standIn.stub.baseUrl, "BONUS50", 50.0, 0, 0) }
        rule.waitForText("Промокод")
        type("Код", "BONUS50")
        rule.tap("Активировать")
        rule.waitForText("50 ₽")
        // Only checks that a "Баланс" node exists; it does not check that the node is displayed.
        rule.onNodeWithText("Баланс").assertExists()
    }

    @Test
    fun showSupportPageBringsTheChatUp() {
        // The empty-chat text is already composed but off screen. After showSupportPage(0) runs on
        // the UI thread, it must be displayed.
        rule.onNodeWithText("Сообщений пока нет").assertIsNotDisplayed()
        rule.runOnIdle { vm.showSupportPage(0) }
        rule.onNodeWithText("Сообщений пока нет").assertIsDisplayed()
    }

    @Test
    fun aSentSupportMessageShowsInTheChat() {
        type("Сообщение", "Не открываются сайты")
        rule.tap("Отправить")
        rule.waitForText("Не открываются сайты")
    }

    @Test
    fun anOrderedServiceShowsInTheRequests() {
        rule.waitForText("Заказать")
        rule.tap("Заказать")
        type("Комментарий", "Две камеры во дворе")
        rule.tap("Отправить заявку")
        rule.waitForText("Мои заявки")
        // The new request is listed with its status shown as "pending".
        rule.waitForText("pending")
    }

    @Test
    fun aWrongAdminCodeShowsTheViewModelsMessage() {
        type("Код администратора", "0000")
        rule.tap("Войти")
        rule.waitForText("Неверный код")
    }
}
