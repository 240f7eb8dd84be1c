package com.velrafen.client.core

import androidx.test.core.app.ApplicationProvider
import com.velrafen.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestManagerTest {
    @Test
    fun refreshTriesTheLocalHostAndRejectsAnUnsignedManifest() = BackendStub.start().use { stub ->
        val saved = System.getProperty("velrafen.host")
        System.setProperty("velrafen.host", "127.0.0.1:${stub.port}")
        try {
            val result = runBlocking { ManifestManager.refresh(ApplicationProvider.getApplicationContext(), force = true) }
            assertNull(result.manifest)
            assertEquals(listOf("127.0.0.1:${stub.port}", "ip:127.0.0.1", "http:127.0.0.1:${stub.port}", "http:ip:127.0.0.1"), result.attempts.map { it.key })
            assertTrue(result.attempts.none { it.ok })
            assertTrue(result.attempts[2].detail, result.attempts[2].detail.contains("подпись"))
        } finally {
            System.setProperty("velrafen.host", saved)
        }
    }
}
