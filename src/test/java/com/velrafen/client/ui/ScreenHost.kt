package com.velrafen.client.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.velrafen.client.MainViewModel
import com.velrafen.client.SettingsRepository
import com.velrafen.stub.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * For the screen tests: the backend stand-in, and the plain ComponentActivity the compose rule
 * hosts a screen in (the app's manifest does not name it).
 */
class ScreenStandIn : ExternalResource() {
    lateinit var stub: BackendStub
        private set

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        stub = BackendStub.start()
    }

    override fun after() = stub.close()

    /** A view model signed in with [key] on the stand-in, as the app makes it after a sign-in. */
    fun viewModel(key: String, adminMode: Boolean = false): MainViewModel {
        val app = RuntimeEnvironment.getApplication()
        SettingsRepository(app).apply {
            baseUrl = stub.baseUrl
            accessKey = key
            setAdminMode(adminMode)
        }
        return MainViewModel(app)
    }
}

/**
 * The screen with the view model's messages shown in a snackbar, as AppRoot shows them; here below
 * the screen rather than over it, so that a message never covers a button a test taps.
 */
@Composable
fun WithMessages(viewModel: MainViewModel, screen: @Composable (SnackbarHostState) -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { viewModel.snackbar.collect { snackbar.showSnackbar(it) } }
    Column {
        Box(Modifier.weight(1f)) { screen(snackbar) }
        SnackbarHost(snackbar)
    }
}

/** Waits until a text (not a field's label) is on screen, or with [present] false, gone. */
fun ComposeTestRule.waitForText(text: String, present: Boolean = true) = waitUntil(15_000) {
    onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() == present
}

fun ComposeTestRule.tap(text: String) = onAllNodesWithText(text)[0].performScrollTo().performClick()

/** The text field labelled [label]. */
fun ComposeTestRule.field(label: String) = onAllNodes(hasText(label) and hasSetTextAction())[0]
