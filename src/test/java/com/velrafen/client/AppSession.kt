package com.velrafen.client

import android.Manifest
import android.app.Service
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import kotlin.system.exitProcess

/**
 * The app start: MainActivity under Robolectric, against the backend stand-in, driven by a person's
 * commands, one a line, from -Dapp.commands="a; b" or else from standard input:
 *   tap TEXT | type LABEL TEXT (type "TWO WORDS" TEXT for a label with spaces) | tree | shot FILE | wait MS | quit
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
        println("commands: tap TEXT | type LABEL TEXT | tree | shot FILE | wait MS | quit")
        // The person has allowed notifications and VPN connections on this device.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        rule.waitForIdle()
        Screenshots.saveWindow(rule.activity, File(outDir, "start.png"))
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "tap" -> {
                        // A button with an icon only (the power button) is found by its description.
                        val clickable = rule.onAllNodes((hasText(arg) or hasContentDescription(arg)) and hasClickAction())
                        (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else rule.onAllNodes(hasText(arg)))
                            .onFirst().scrolledTo().performClick()
                    }
                    "type" -> {
                        val (label, text) = if (arg.startsWith('"')) {
                            arg.drop(1).substringBefore('"') to arg.drop(1).substringAfter('"').trim()
                        } else {
                            arg.substringBefore(' ') to arg.substringAfter(' ', "")
                        }
                        rule.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().scrolledTo().performTextReplacement(text)
                    }
                    "tree" -> rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it, 0) }
                    "shot" -> File(outDir, arg.ifEmpty { "screen.png" }).also {
                        Screenshots.saveWindow(rule.activity, it)
                        println("saved ${it.path}")
                    }
                    "wait" -> {
                        // Real time passes, so the stand-in's answers arrive and are shown.
                        val end = System.currentTimeMillis() + arg.toLong()
                        while (System.currentTimeMillis() < end) {
                            Thread.sleep(25)
                            rule.waitForIdle()
                            runServices()
                        }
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
     * so the services the app asks for are created, started and destroyed here.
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
    }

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
