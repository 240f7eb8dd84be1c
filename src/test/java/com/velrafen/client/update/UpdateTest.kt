/*
 * Checks UpdateManager and UpdateService against a fresh BackendStub, which is started before each
 * test and closed after it, with UpdateState reset between tests. The service tests take the start
 * intent that UpdateService.start recorded with Robolectric and drive the service's create and
 * start command by hand. They then wait on UpdateState.progress for the first value that carries
 * an error or is finished. Each test changes the stub's version code, APK bytes or per-piece delay
 * to produce a newer or equal version, a checksum mismatch, or a download still under way.
 */
package com.velrafen.client.update

import android.app.Application
import android.content.Intent
import com.velrafen.stub.BackendStub
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: BackendStub

    @Before fun setUp() { stub = BackendStub.start(); UpdateState.reset() }
    @After fun tearDown() { stub.close() }

    @Test
    fun sha256IsLowercaseHex() {
        val f = File.createTempFile("abc", ".bin").apply { writeText("abc"); deleteOnExit() }
        // The expected value is the SHA-256 of the three ASCII bytes written above, and it also
        // fixes the format: 64 lowercase hex digits with no separators.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", UpdateManager.sha256(f))
    }

    @Test
    fun findUpdateOffersOnlyANewerVersion() = runBlocking {
        UpdateManager.cleanupCache(app) // as the view model does at start; the installed version is 62
        stub.appVersionCode = 63
        // 63 is above the installed 62, so an update is offered; the stub reads its version code
        // on each request, so setting 62 makes the versions equal and findUpdate gives null.
        assertEquals(63L, UpdateManager.findUpdate(stub.baseUrl)?.versionCode)
        stub.appVersionCode = 62
        assertNull(UpdateManager.findUpdate(stub.baseUrl))
    }

    @Test
    fun checksumMismatchEndsInUpdateServiceError() = runBlocking {
        UpdateManager.cleanupCache(app)
        // info is read before the bytes are swapped, so it keeps the size and SHA-256 the stub
        // computed from the original bytes.
        val info = UpdateManager.findUpdate(stub.baseUrl)!!
        stub.apkBytes = ByteArray(info.size.toInt()) { 1 } // same size, no longer the announced SHA-256
        UpdateService.start(app, stub.baseUrl, info)
        // Robolectric only records started services; a service built here from the recorded intent
        // runs create and start command (startId 1), which begins the download.
        Robolectric.buildService(UpdateService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val p = withTimeout(20_000) { UpdateState.progress.first { it.error != null || it.finished } }
        assertEquals("Контрольная сумма APK не совпала", p.error)
        assertNull(UpdateManager.saved(app))
    }

    @Test
    fun aDownloadStartedAgainRightAfterItsCancelEndsWhole() = runBlocking {
        UpdateManager.cleanupCache(app)
        val info = UpdateManager.findUpdate(stub.baseUrl)!!
        // With a 300 ms pause after each 64 KiB, the default 300,000-byte APK arrives in five
        // pieces, so the download is still running when it is cancelled.
        stub.apkPieceDelayMs = 300
        UpdateService.start(app, stub.baseUrl, info)
        val start = shadowOf(app).nextStartedService
        val first = Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1)
        // This is the partial file the download writes to; once it holds bytes, the first piece
        // has arrived.
        val part = File(app.cacheDir, "updates/pm-${info.versionCode}.apk.part")
        withTimeout(10_000) { while (part.length() == 0L) delay(20) }
        // Отмена in the notification, then the host ends that service; the download is started again
        // at once, while the cancelled one still waits in a read for its next piece.
        first.withIntent(Intent(app, UpdateService::class.java).setAction(UpdateService.ACTION_CANCEL)).startCommand(0, 2).destroy()
        // A new service is built from the same start intent, as if the host started the download
        // again.
        Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1)
        val p = withTimeout(20_000) { UpdateState.progress.first { it.error != null || it.finished } }
        // The restarted download must end without an error and leave a saved APK of the announced
        // version, even though the cancelled one is still reading.
        assertNull(p.error)
        assertEquals(info.versionCode, UpdateManager.saved(app)?.versionCode)
    }
}
