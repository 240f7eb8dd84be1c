/*
 * Checks VlessParser on a single link, a Base64 subscription and a link inside prose.
 */
package com.velrafen.client.core

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlessParserTest {
    @Test
    fun keepsEveryQueryParameter() {
        // "Security" is read back through "security", so parameter keys are matched without regard
        // to case. "%2Fws" is decoded to "/ws", an empty flow stays "" while a missing pbk is
        // null, and "+" in the name is kept as written.
        val p = VlessParser.first("vless://id-1@vpn.example:8443?type=ws&Security=tls&sni=cdn.example&path=%2Fws&flow=#Fast+1")
        assertEquals("vpn.example", p.host)
        assertEquals(8443, p.port)
        assertEquals("ws", p.param("type"))
        assertEquals("tls", p.param("security"))
        assertEquals("cdn.example", p.param("sni"))
        assertEquals("/ws", p.param("path"))
        assertEquals("", p.param("flow"))
        assertNull(p.param("pbk"))
        assertEquals("Fast+1", p.name)
    }

    @Test
    fun readsBase64Subscription() {
        val text = "vless://a@one.example:443?security=reality&pbk=K#One\nvless://b@two.example:443#Two\n"
        // The subscription is Base64 text with one link per line, giving one profile each in
        // order. first also accepts the encoded form.
        val encoded = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)
        val profiles = VlessParser.parseSubscription(encoded)
        assertEquals(listOf("One", "Two"), profiles.map { it.name })
        assertEquals("K", profiles[0].param("pbk"))
        assertEquals("one.example", VlessParser.first(encoded).host)
    }

    @Test
    fun aLinkInProseLeavesTheSentencesPunctuation() {
        // A "." or "," right after the link ends it, so "One." yields the name "One" and
        // "cdn.example," yields the sni "cdn.example".
        val p = VlessParser.first("Ваша ссылка: vless://a@one.example:443?sni=cdn.example#One. Удачи!")
        assertEquals("One", p.name)
        assertEquals("cdn.example", VlessParser.first("Ссылка vless://a@one.example:443?sni=cdn.example, спасибо").param("sni"))
    }
}
