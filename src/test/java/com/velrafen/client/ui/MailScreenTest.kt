/*
 * Compose tests for MailScreen. A client created on the stub owns two provisioned mailboxes, and
 * the screen signs in to mail by the client's key. A letter with an attached file is sent from one
 * mailbox to the other, opened, moved to the trash and deleted. A draft is saved and reopened, a
 * blank recipient is refused, and the webmail tab is checked for its SSO address and its answer to
 * a certificate error. Helpers wait out snackbars, scroll sideways rows into view, fill the
 * compose form and find the WebView in the view tree.
 */
package com.velrafen.client.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velrafen.client.ApiClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mail tab against the backend stand-in: a client who owns two mailboxes signs in by the VPN key. */
@RunWith(RobolectricTestRunner::class)
class MailScreenTest {
    private val standIn = ScreenStandIn()
    private val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    @Before
    fun signIn() {
        val key = standIn.stub.createClient("Ирина", "+79991234567")
        runBlocking {
            // Each call provisions one mailbox for the same key, so the screen lists two
            // addresses.
            ApiClient.mailProvision(key, "irina", standIn.stub.baseUrl, 1)
            ApiClient.mailProvision(key, "office", standIn.stub.baseUrl, 1)
        }
        val vm = standIn.viewModel(key)
        rule.setContent { WithMessages(vm) { MailScreen(vm, it) } }
        // The screen signs in to mail by the key and lists both mailboxes.
        rule.waitForText("office@mail.test")
    }

    // A snackbar lies over the bottom of the screen until it times out.
    private fun waitForSnackbar(text: String) {
        // First waits for the snackbar to show, then waits until no node with its text is left, so
        // the next tap is not blocked.
        rule.waitForText(text)
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    // Chips and the message's buttons sit in rows that scroll sideways inside the screen's column:
    // the column scrolls first.
    private fun tapInRow(text: String) = rule.onAllNodesWithText(text)[0].apply { onParent().performScrollTo() }.performClick()

    private fun write(to: String, subject: String) {
        rule.tap("Написать")
        // An empty address leaves "Кому" blank; the blank-recipient test relies on this.
        if (to.isNotEmpty()) rule.field("Кому").performTextInput(to)
        rule.field("Тема").performTextInput(subject)
        rule.field("Текст").performTextInput("Добрый день")
    }

    @Test
    fun aLetterWithAFileReachesTheOtherMailboxOpensMovesAndIsDeleted() {
        write("office@mail.test", "Отчёт за май")
        // The file holds "hello", 5 bytes, which is where the attachment label "(5 Б)" tapped
        // later comes from.
        val file = File(rule.activity.cacheDir, "report.txt").apply { writeText("hello") }
        rule.tap("+ Файл")
        val shadow = shadowOf(rule.activity)
        // The picker is started for a result with ACTION_OPEN_DOCUMENT. receiveResult then answers
        // it with the file's Uri, as if the user had picked it.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForText("1 влож.")
        rule.tap("Отправить")
        waitForSnackbar("Письмо отправлено")

        // Switches to the receiving mailbox by its chip.
        tapInRow("office@mail.test")
        rule.waitForText("Отчёт за май")
        rule.tap("Отчёт за май")
        rule.waitForText("Добрый день")
        rule.tap("📎 report.txt (5 Б)")
        // The viewer is started from the application; the started activities also hold the picker.
        val app = shadowOf(rule.activity.application)
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            // Each poll first lets compose go idle, then drains the started-activity queues of the
            // application and the activity together. The sequence ends when both queues are empty,
            // so the recorded picker intent is used up and skipped here.
            generateSequence { app.nextStartedActivity ?: shadow.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW }
        }

        tapInRow("Переместить")
        // "Корзина" can match more than one node; the last match is the one tapped, as the move
        // target.
        rule.onAllNodesWithText("Корзина").onLast().performClick()
        // After the move the inbox is empty; the letter is then found again in the trash.
        waitForSnackbar("Перемещено в trash")
        rule.waitForText("Писем нет")
        tapInRow("Корзина")
        rule.waitForText("Отчёт за май")
        rule.tap("Отчёт за май")
        rule.waitForText("Удалить")
        tapInRow("Удалить")
        waitForSnackbar("Письмо удалено")
        rule.waitForText("Писем нет")
    }

    @Test
    fun aSavedDraftReopensInTheForm() {
        write("office@mail.test", "План на июнь")
        rule.tap("В черновики")
        waitForSnackbar("Черновик сохранён")
        rule.tap("Закрыть")
        tapInRow("Черновики")
        rule.waitForText("План на июнь")
        rule.tap("План на июнь")
        rule.waitForText("Продолжить")
        tapInRow("Продолжить")
        rule.waitForText("Черновик")
        // The reopened form must have a node that carries both the "Кому" label and the saved
        // address.
        rule.onAllNodes(hasText("Кому") and hasText("office@mail.test"))[0].assertExists()
    }

    @Test
    fun aBlankRecipientShowsTheViewModelsMessage() {
        // An empty recipient means the view model refuses to send and shows its message.
        write("", "Без адреса")
        rule.tap("Отправить")
        rule.waitForText("Укажите получателя")
    }

    @Test
    fun theWebmailTabLoadsTheSsoAddress() {
        rule.onAllNodesWithText("Веб-почта")[0].performClick()
        rule.waitUntil(15_000) {
            rule.waitForIdle()
            // Each poll finds the WebView in the activity's view tree and reads the URL it last
            // loaded, or an empty string while there is none yet.
            webView(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }.orEmpty()
                .startsWith(standIn.stub.baseUrl + "/sso/webmail")
        }
        // A certificate error, even on the service's own mail host, ends the load.
        val answers = mutableListOf<String>()
        // The handler records which answer the client gives to the certificate error.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        val view = webView(rule.activity.window.decorView)!!
        // The certificate is issued to and by mailhost.example, with empty validity strings.
        val certificate = SslCertificate("mailhost.example", "mailhost.example", "", "")
        rule.runOnUiThread {
            // The WebView's own client is called directly on the UI thread with an SSL_UNTRUSTED
            // error for an https page.
            shadowOf(view).webViewClient.onReceivedSslError(view, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://mailhost.example/"))
        }
        // The client must cancel exactly once and never call proceed.
        assertEquals(listOf("cancel"), answers)
    }

    /**
     * Depth-first search that returns the first WebView found, or null if there is none.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }
}
