/*
 * Compose tests for CctvScreen against the backend stub. For the client tests, an admin first sets
 * up a camera service for a new client with a chosen status. The screen is then shown for that
 * client's view model, and tapping "Открыть камеры" either starts a browser view at the stub's SSO
 * address or shows an error message. The admin test shows the screen in admin mode and adds,
 * renames and deletes a service through the form.
 */
package com.velrafen.client.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

    /** A client whose camera service the admin set up with [status]; the cameras tab open. */
    private fun clientWithCameras(status: String) {
        // The service is created through the admin API with id 0. The screen counts as ready once
        // its "olga_cam" value appears.
        val key = standIn.stub.createClient("Ольга", "+79990000002")
        runBlocking {
            ApiClient.adminCctvServiceUpsert(standIn.stub.adminKey, standIn.stub.baseUrl, 0, key, "Ольга", "+79990000002",
                4, 14, 500.0, status, "olga_cam", "")
        }
        val vm = standIn.viewModel(key)
        rule.setContent { WithMessages(vm) { CctvScreen(vm, it) } }
        rule.waitForText("olga_cam")
    }

    @Test
    fun aClientSeesTheServiceAndOpensTheCamerasAtTheSsoAddress() {
        clientWithCameras("active")
        rule.tap("Открыть камеры")
        val shadow = shadowOf(rule.activity)
        // peekNextStartedActivity leaves the recorded start in place, and nextStartedActivity then
        // takes it off the queue.
        rule.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URL must begin with the stub's base URL followed by /sso/cctv?ticket=. The full URL
        // is the failure message.
        assertTrue(intent.dataString!!, intent.dataString!!.startsWith(standIn.stub.baseUrl + "/sso/cctv?ticket="))
    }

    @Test
    fun aFailedSsoShowsItsMessage() {
        // With the service paused, the SSO request fails and its message is shown.
        clientWithCameras("paused")
        rule.tap("Открыть камеры")
        rule.waitForText("Видеонаблюдение не подключено")
    }

    @Test
    fun anAdminAddsEditsAndDeletesAService() {
        val client = standIn.stub.createClient("Иван", "+79990000003")
        val admin = standIn.viewModel(standIn.stub.adminKey, adminMode = true)
        rule.setContent { WithMessages(admin) { CctvScreen(admin, it) } }
        rule.waitForText("Камеры клиентов")

        rule.tap("Добавить услугу")
        // The client's key goes into the ext_key field.
        rule.field("ext_key клиента").performTextInput(client)
        rule.field("Имя клиента").performTextInput("Иван")
        rule.tap("Сохранить")
        rule.waitForText("Иван")

        rule.tap("Изменить")
        // performTextInput appends, so the field is cleared before the new name is typed.
        rule.field("Имя клиента").performTextClearance()
        rule.field("Имя клиента").performTextInput("Иван Петров")
        rule.tap("Сохранить")
        rule.waitForText("Иван Петров")

        rule.tap("Удалить")
        // present = false waits until no such text is left on screen.
        rule.waitForText("Иван Петров", present = false)
    }
}
