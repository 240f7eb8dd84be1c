/*
 * Checks QrCode.extractToken on an app link, a /qr/ path and a bare token. An empty token or a
 * path without one gives null, and surrounding spaces are trimmed.
 */
package com.velrafen.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {
    @Test
    fun extractsTokenFromAppLinkAndQrPath() {
        assertEquals("abc123", QrCode.extractToken("proxymanager://login?token=abc123"))
        assertEquals("tok-456", QrCode.extractToken("https://host.example/qr/tok-456"))
        assertNull(QrCode.extractToken("proxymanager://login?token="))
        assertNull(QrCode.extractToken("https://host.example/qr"))
        assertEquals("rawtoken12345", QrCode.extractToken(" rawtoken12345 "))
    }
}
