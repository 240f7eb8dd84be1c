package com.velrafen.client

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velrafen.stub.BackendStub
import org.junit.rules.ExternalResource

/**
 * For the app start and the tests that launch MainActivity: starts the backend stand-in and points the
 * app at it (its server address, stored before the activity and its view model are made, and the
 * velrafen.host setting for its fixed hosts).
 */
class StandInRule : ExternalResource() {
    lateinit var backend: BackendStub
        private set
    private var savedHost: String? = null

    override fun before() {
        // viewModel() makes the view model through a factory kept in a static field, which holds the
        // first test's Application; each test has its own, so the factory is dropped before each one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        backend = BackendStub.start()
        // The app's fixed hosts (manifest, diagnostics, deployer centre) go to the stand-in too.
        savedHost = System.getProperty("velrafen.host")
        System.setProperty("velrafen.host", "127.0.0.1:${backend.port}")
        SettingsRepository(ApplicationProvider.getApplicationContext()).baseUrl = backend.baseUrl
    }

    override fun after() {
        backend.close()
        if (savedHost == null) System.clearProperty("velrafen.host") else System.setProperty("velrafen.host", savedHost)
    }

    /** The key of a client made on the stand-in for this test. */
    fun clientKey(): String = backend.createClient("Тестовый клиент", "+79990000002")
}

/** Waits in real time: the stand-in answers in real time, which waitUntil's clock under Robolectric does not wait for. */
fun ComposeTestRule.waitInRealTime(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "still waiting after $seconds s" }
        Thread.sleep(20)
        waitForIdle()
    }
}
