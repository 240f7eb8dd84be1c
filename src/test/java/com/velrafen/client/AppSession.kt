package com.velrafen.client

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageManager
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.IInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.IntentCompat
import androidx.core.view.children
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlin.system.exitProcess

/**
 * The app start: MainActivity under Robolectric, against the backend stand-in, driven by a person's
 * commands, one a line, from -Dapp.commands="a; b" or else from standard input:
 *   tap TEXT [#N] | tap notification | type LABEL [#N] TEXT (type "TWO WORDS" TEXT for a label with spaces) | pick PATH |
 *   scan TEXT | install PACKAGE LABEL | tree | shot FILE | wait MS | quit
 * The screens the app opens outside itself and the notifications it posts are printed as they come.
 * Screenshots go to target/app/. Not named *Test, so `mvn test` does not run it; `mvn -Prun verify` does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppSession {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    @Test
    fun session() {
        val scripted = System.getProperty("app.commands")?.takeIf { it.isNotBlank() }
        val lines = scripted?.split(';', '\n')?.asSequence()
            ?: generateSequence { print("> "); System.out.flush(); readLine() }
        val outDir = File(System.getProperty("app.out", "target/app"))
        println("MainActivity started against the stand-in at ${standIn.backend.baseUrl}")
        println("stand-in admin: phone ${standIn.backend.adminPhone}, key ${standIn.backend.adminKey}")
        println("commands: tap TEXT [#N] | tap notification | type LABEL [#N] TEXT | pick PATH | scan TEXT | install PACKAGE LABEL | tree | shot FILE | wait MS | quit")
        // The person has allowed notifications and VPN connections on this device.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        // The system's package service, which VpnService.Builder asks about each app it leaves out of
        // the tunnel, answers from the device's package manager (where `install` puts apps).
        ShadowServiceManager.addBinderService("package", IPackageManager::class.java, object : IInterface {
            override fun asBinder() = null

            @Suppress("unused") // called by name through Robolectric's delegating proxy
            fun getApplicationInfo(packageName: String, flags: Long, userId: Int): ApplicationInfo? =
                runCatching { rule.activity.packageManager.getApplicationInfo(packageName, 0) }.getOrNull()
        })
        // A text field in a dialog asks for layout again after each layout pass of the dialog's window,
        // so the app never settles under Robolectric: such roots are laid out here whenever Espresso
        // asks whether the app is idle.
        IdlingRegistry.getInstance().register(object : IdlingResource {
            override fun getName() = "compose roots laid out"
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
            override fun isIdleNow() = true.also { Screenshots.rootViews().forEach(::layOut) }
        })
        rule.waitForIdle()
        Screenshots.saveWindow(rule.activity, File(outDir, "start.png"))
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "tap" -> if (arg == "notification") tapNewestNotification() else {
                        val (text, n) = Regex("(.*?)\\s+#(\\d+)").matchEntire(arg)?.destructured?.let { (t, n) -> t to n.toInt() - 1 } ?: (arg to 0)
                        // A button with an icon only (the power button) is found by its description.
                        val node = matches((hasText(text) or hasContentDescription(text)) and hasClickAction())
                            .ifEmpty { matches(hasText(text)) }.getOrNull(n) ?: error("nothing shows «$text»")
                        val label = rule.onNode(byId(node)).scrolledTo().fetchSemanticsNode()
                        // A label with no click of its own beside a switch: the tap toggles that row's switch.
                        val switch = if (SemanticsActions.OnClick in label.config) null else matches(isToggleable() and hasClickAction())
                            .filter { it.root === label.root && it.boundsInRoot.top < label.boundsInRoot.bottom && label.boundsInRoot.top < it.boundsInRoot.bottom }
                            .minByOrNull { abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) }
                        rule.onNode(byId(switch ?: label)).performClick()
                    }
                    "type" -> {
                        val (label, text) = if (arg.startsWith('"')) {
                            arg.drop(1).substringBefore('"') to arg.drop(1).substringAfter('"').trim()
                        } else {
                            arg.substringBefore(' ') to arg.substringAfter(' ', "")
                        }
                        val (n, value) = Regex("#(\\d+)\\s+(.*)").matchEntire(text)?.destructured?.let { (n, t) -> n.toInt() - 1 to t } ?: (0 to text)
                        rule.onNode(byId(matches(hasText(label) and hasSetTextAction()).getOrNull(n) ?: error("no field «$label»"))).scrolledTo().performTextReplacement(value)
                    }
                    "tree" -> rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it, 0) }
                    "shot" -> File(outDir, arg.ifEmpty { "screen.png" }).also {
                        Screenshots.saveWindow(rule.activity, it)
                        println("saved ${it.path}")
                    }
                    "wait" -> {
                        // Real time passes, so the stand-in's answers arrive and are shown, and the app's
                        // clocks (Compose's and the main looper's) go on with it: snackbars end, polls go on.
                        var last = System.currentTimeMillis()
                        val end = last + arg.toLong()
                        while (last < end) {
                            Thread.sleep(25)
                            val now = System.currentTimeMillis()
                            rule.mainClock.advanceTimeBy(now - last)
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                            last = now
                            rule.waitForIdle()
                            runServices()
                        }
                    }
                    // The answer of the screen the app opened for one: a picked file, a scanned QR code.
                    "pick", "scan" -> {
                        val asked = awaited ?: error("no screen waits for an answer")
                        awaited = null
                        val answer = if (cmd == "pick") Intent().setData(Uri.fromFile(File(arg).absoluteFile)) else Intent().putExtra(Intents.Scan.RESULT, arg)
                        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, answer)
                    }
                    // A person installs an app on the device: a launchable package with that name and label.
                    "install" -> {
                        val pkg = arg.substringBefore(' ')
                        val pm = shadowOf(rule.activity.packageManager)
                        pm.installPackage(PackageInfo().apply {
                            packageName = pkg
                            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = arg.substringAfter(' ', pkg) }
                        })
                        val launcher = ComponentName(pkg, "$pkg.MainActivity").also { pm.addActivityIfNotPresent(it) }
                        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                        println("installed $pkg")
                    }
                    "quit" -> break
                    else -> println("unknown command: $cmd")
                }
                rule.waitForIdle()
                runServices()
            } catch (e: Throwable) {
                println("error: ${e.message?.lineSequence()?.firstOrNull()}" + (e.cause?.let { " (${it.message?.lineSequence()?.firstOrNull()})" } ?: ""))
            }
        }
    }

    private val services = mutableMapOf<String, ServiceController<Service>>()

    /**
     * The host's part for services: Robolectric only records the intents that start and stop them,
     * so the services the app asks for are created, started and destroyed here. The activities it
     * starts and the notifications it posts are shown to the person.
     */
    private fun runServices() {
        val app = shadowOf(rule.activity.application)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            services[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { services.remove(name)?.destroy() }
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        // The screens the app asks the device to open; MainActivity (singleTop, on top) gets the intent.
        while (true) {
            val started = app.nextStartedActivityForResult ?: shadowOf(rule.activity).nextStartedActivityForResult ?: break
            println("[device] opens ${describe(started.intent)}")
            // On the install-permission screen the person allows installs from this app.
            if (started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
            if (started.intent.component?.className == MainActivity::class.java.name) {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, started.intent)
            } else if (started.requestCode >= 0) awaited = started.intent
        }
        // The notifications it posts, each time one is new or changed.
        val active = notificationManager().activeNotifications.associateBy { "${it.tag}:${it.id}" }
        for ((key, sbn) in active) {
            val shown = sbn.notification.extras.let { "${it.getCharSequence(Notification.EXTRA_TITLE)} — ${it.getCharSequence(Notification.EXTRA_TEXT)}" }
            if (notifications.put(key, shown) != shown) {
                println("[device] notification: $shown")
                newest = key
            }
        }
        notifications.keys.retainAll(active.keys)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut(view: View) {
        if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
        if (view is ViewGroup) view.children.forEach(::layOut)
    }

    private var awaited: Intent? = null
    private val notifications = mutableMapOf<String, String>()
    private var newest: String? = null

    private fun notificationManager() = rule.activity.getSystemService(NotificationManager::class.java)!!

    /** A person's tap on the newest notification: its intent is sent, and an auto-cancel one goes. */
    private fun tapNewestNotification() {
        val sbn = notificationManager().activeNotifications.firstOrNull { "${it.tag}:${it.id}" == newest } ?: error("no notification")
        sbn.notification.contentIntent.send()
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager().cancel(sbn.tag, sbn.id)
    }

    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.dataString, intent.type, intent.component?.className).joinToString(" ") +
        (IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let { " → ${describe(it)}" } ?: "")

    /** The nodes that match, those on the topmost window (an open menu or dialog) first. */
    private fun matches(matcher: SemanticsMatcher): List<SemanticsNode> {
        val windows = Screenshots.rootViews()
        return rule.onAllNodes(matcher).fetchSemanticsNodes().sortedByDescending { windows.indexOf((it.root as? ViewRootForTest)?.view?.rootView) }
    }

    private fun byId(node: SemanticsNode) = SemanticsMatcher("id ${node.id}") { it.id == node.id }

    /**
     * Scrolls the node to the middle of its scrolling list first, as a person would, so that it is
     * clear of what lies over the list's edges (AppRoot's navigation bar).
     */
    private fun SemanticsNodeInteraction.scrolledTo() = apply {
        runCatching { performScrollTo() }
        val node = fetchSemanticsNode()
        var list = node.parent
        while (list != null && SemanticsActions.ScrollBy !in list.config) list = list.parent
        val scrollBy = list?.config?.get(SemanticsActions.ScrollBy)?.action ?: return@apply
        rule.runOnUiThread { scrollBy(0f, node.boundsInRoot.center.y - list.boundsInRoot.center.y) }
        rule.waitForIdle()
    }

    /** The texts on screen, indented by depth; fields, buttons and disabled nodes marked. */
    private fun printTexts(node: SemanticsNode, depth: Int) {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "«$it»" })
        if (texts.isNotEmpty()) {
            val marks = buildList {
                if (SemanticsActions.SetText in config) add("field")
                else if (SemanticsActions.OnClick in config) add("button")
                if (SemanticsProperties.Disabled in config) add("disabled")
            }
            println("  ".repeat(depth) + texts.joinToString(" | ") + marks.joinToString("") { " [$it]" })
        }
        node.children.forEach { printTexts(it, if (texts.isEmpty()) depth else depth + 1) }
    }

    companion object {
        /** Robolectric needs its JUnit runner, so the session runs as a JUnit class. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppSession::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
