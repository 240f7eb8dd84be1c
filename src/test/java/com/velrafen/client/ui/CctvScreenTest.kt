package com.velrafen.client.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velrafen.client.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cameras tab against the backend stand-in: a client's service and SSO, an admin's services. */
@RunWith(RobolectricTestRunner::class)
class CctvScreenTest {
    private val standIn = ScreenStandIn()
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /** A client whose camera service the admin set up with [status]; the cameras tab open. */
    private fun clientWithCameras(status: String) {
        val key = standIn.stub.createClient("Ольга", "+79990000002")
        runBlocking {
            ApiClient.adminCctvServiceUpsert(standIn.stub.adminKey, standIn.stub.baseUrl, 0, key, "Ольга", "+79990000002",
                4, 14, 500.0, status, "olga_cam", "")
        }
        val vm = standIn.viewModel(key)
        rule.setContent { WithMessages(vm) { CctvScreen(vm, it) } }
        waitForText("olga_cam")
    }

    @Test
    fun aClientSeesTheServiceAndOpensTheCamerasAtTheSsoAddress() {
        clientWithCameras("active")
        tap("Открыть камеры")
        val shadow = shadowOf(rule.activity)
        rule.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!, intent.dataString!!.startsWith(standIn.stub.baseUrl + "/sso/cctv?ticket="))
    }

    @Test
    fun aFailedSsoShowsItsMessage() {
        clientWithCameras("paused")
        tap("Открыть камеры")
        waitForText("Видеонаблюдение не подключено")
    }

    @Test
    fun anAdminAddsEditsAndDeletesAService() {
        val client = standIn.stub.createClient("Иван", "+79990000003")
        val admin = standIn.viewModel(standIn.stub.adminKey, adminMode = true)
        rule.setContent { WithMessages(admin) { CctvScreen(admin, it) } }
        waitForText("Камеры клиентов")

        tap("Добавить услугу")
        rule.onAllNodes(hasText("ext_key клиента") and hasSetTextAction())[0].performTextInput(client)
        rule.onAllNodes(hasText("Имя клиента") and hasSetTextAction())[0].performTextInput("Иван")
        tap("Сохранить")
        waitForText("Иван")

        tap("Изменить")
        rule.onAllNodes(hasText("Имя клиента") and hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasText("Имя клиента") and hasSetTextAction())[0].performTextInput("Иван Петров")
        tap("Сохранить")
        waitForText("Иван Петров")

        tap("Удалить")
        waitForText("Иван Петров", present = false)
    }
}
