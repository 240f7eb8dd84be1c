package com.velrafen.client.update

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before fun setUp() { server.start(); UpdateState.reset() }
    @After fun tearDown() { server.shutdown() }

    private val base get() = server.url("/").toString().trimEnd('/')

    @Test
    fun sha256IsLowercaseHex() {
        val f = File.createTempFile("abc", ".bin").apply { writeText("abc"); deleteOnExit() }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateManager.sha256(f))
    }

    @Test
    fun findUpdateOffersOnlyANewerVersion() = runBlocking {
        UpdateManager.cleanupCache(app) // as the view model does at start; the installed version is 62
        server.enqueue(MockResponse().setBody("""{"app":{"version":"1.6.43","version_code":63,"available":true}}"""))
        assertEquals(63L, UpdateManager.findUpdate(base)?.versionCode)
        server.enqueue(MockResponse().setBody("""{"app":{"version":"1.6.42","version_code":62,"available":true}}"""))
        assertNull(UpdateManager.findUpdate(base))
        assertEquals(2, server.requestCount) // the null above is an answer, not a failed request
    }
}
