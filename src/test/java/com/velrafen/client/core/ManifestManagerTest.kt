/*
 * With StandInRule pointing velrafen.host at the local BackendStub, a forced manifest refresh must
 * try every address form and still accept no manifest.
 */
package com.velrafen.client.core

import androidx.test.core.app.ApplicationProvider
import com.velrafen.client.StandInRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestManagerTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun refreshTriesTheLocalHostAndRejectsAnUnsignedManifest() {
        val port = standIn.backend.port
        val result = runBlocking { ManifestManager.refresh(ApplicationProvider.getApplicationContext(), force = true) }
        assertNull(result.manifest)
        // The attempt order is host with port, the "ip:" form, and then the same two with an
        // "http:" prefix.
        assertEquals(listOf("127.0.0.1:$port", "ip:127.0.0.1", "http:127.0.0.1:$port", "http:ip:127.0.0.1"), result.attempts.map { it.key })
        assertTrue(result.attempts.none { it.ok })
        // The third attempt, plain HTTP to host and port, must fail on "подпись". Its detail
        // doubles as the failure message.
        assertTrue(result.attempts[2].detail, result.attempts[2].detail.contains("подпись"))
    }
}
