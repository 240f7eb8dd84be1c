package com.velrafen.client.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.velrafen.client.ApiClient
import com.velrafen.client.DeepLinks
import com.velrafen.client.MainActivity
import com.velrafen.client.MainViewModel
import com.velrafen.client.SettingsRepository
import com.velrafen.client.StandInRule
import com.velrafen.client.waitInRealTime
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push in the started app: sign-in starts PushService, a support reply becomes a notification. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /**
     * StandInRule is the outer rule, so the backend is running before the activity launches and is
     * shut down only after it closes.
     */
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Under Robolectric a startService call is only recorded, not run. This returns the most
     * recent recorded start aimed at PushService, or null if there is none.
     */
    private fun startedPush(): Intent? =
        shadowOf(app).allStartedServices.lastOrNull { it.component?.className == PushService::class.java.name }

    @Test
    fun anAdminReplyBecomesANotificationThatOpensSupportAndPushOffStopsTheService() {
        val key = standIn.clientKey()
        val backend = standIn.backend
        // Signs in on the UI thread through the activity's own view model, just as the UI would.
        rule.runOnUiThread { ViewModelProvider(rule.activity)[MainViewModel::class.java].login(key) }
        rule.waitInRealTime { startedPush() != null }
        // The recorded intent is replayed into a real instance with create and then startCommand,
        // flags 0 and startId 1; without this the service would never run.
        val service = Robolectric.buildService(PushService::class.java, startedPush()).create().startCommand(0, 1)
        rule.waitInRealTime { backend.log.any { it.startsWith("push socket open") } }

        try {
            // The client id comes from the first thread in the admin overview; the later assertion
            // expects it to match the thread this message opened.
            val clientId = runBlocking {
                ApiClient.sendSupport(key, backend.baseUrl, "Не открываются сайты")
                val id = ApiClient.adminOverview(backend.adminKey, backend.baseUrl).threads.first().clientId
                ApiClient.adminReply(backend.adminKey, backend.baseUrl, id, "Проверьте настройки")
                id
            }
            val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Finds the notification by its EXTRA_TEXT, which must equal the admin's reply
            // exactly.
            fun reply() = manager.allNotifications.firstOrNull {
                it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Проверьте настройки"
            }
            rule.waitInRealTime { reply() != null }
            // savedIntent is the Intent the PendingIntent would deliver on a tap.
            val tap = shadowOf(reply()!!.contentIntent).savedIntent
            assertEquals("support", tap.getStringExtra("pm_open"))
            // The default of 0 makes a missing pm_client_id extra fail the comparison.
            assertEquals(clientId, tap.getIntExtra("pm_client_id", 0))

            // The tap brings the intent to the running MainActivity, whose onNewIntent hands it to DeepLinks.
            rule.runOnUiThread { DeepLinks.handle(tap) }
            rule.waitInRealTime { rule.onAllNodes(hasText("Проверьте настройки")).fetchSemanticsNodes().isNotEmpty() }

            // The first toggleable node on the settings screen is taken to be the push switch.
            rule.onNode(hasText("Настройки")).performClick()
            rule.onAllNodes(isToggleable()).onFirst().performClick()
            rule.waitForIdle()
            // Turning the switch off must both stop PushService and persist pushEnabled as false.
            assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
            assertFalse(SettingsRepository(app).pushEnabled)
        } finally {
            // Destroyed in finally so that the service's socket is closed even when an assertion
            // fails.
            service.destroy()
        }
    }
}

/**
 * PushService alone, without MainActivity (whose view model's work may outlive its test and be
 * reported by the next compose test): a second start while its socket is open.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceRestartTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Polls for up to 20 s. After each 20 ms sleep it idles the main looper, so callbacks that the
     * socket threads posted there get to run.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting after 20 s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aSecondStartReplacesTheSocketOnce() {
        val app = RuntimeEnvironment.getApplication()
        val backend = standIn.backend
        val intent = Intent(app, PushService::class.java).setAction(PushService.ACTION_START)
            .putExtra(PushService.EXTRA_KEY, standIn.clientKey()).putExtra(PushService.EXTRA_BASE, backend.baseUrl)
        fun count(event: String) = synchronized(backend.log) { backend.log.count { it.startsWith(event) } }
        val service = Robolectric.buildService(PushService::class.java, intent).create().startCommand(0, 1)
        try {
            waitFor { count("push socket open") == 1 }
            // A second start command, startId 2, arrives while the first socket is still open.
            service.startCommand(0, 2)
            // Expects two opens in total, and exactly one close or loss for the socket that was
            // replaced.
            waitFor { count("push socket open") == 2 && count("push socket lost") + count("push socket closed") == 1 }
            // The replaced socket's failure has come; its reconnect, if one were queued, comes within 5 s.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            Thread.sleep(1_000)
            // Still only one lost or closed event, which means the replaced socket caused no
            // reconnect and no further teardown.
            assertEquals(1, count("push socket lost") + count("push socket closed"))
        } finally {
            service.destroy()
        }
    }
}
