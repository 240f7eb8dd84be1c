/*
 * Checks the JSON that XrayConfigBuilder.build returns for a link parsed by VlessParser.first,
 * together with an optional RoutingInfo, an access-log path and an optional server address. Each
 * test parses the returned string back into a JSONObject and reads it through two helpers. The
 * helpers assume that the VLESS outbound is the first entry of "outbounds" and that its server is
 * the first entry of "vnext". One test covers a reality link with routing and an address override.
 * The other covers a bare link with null for both.
 */
package com.velrafen.client.core

import com.velrafen.client.RoutingInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XrayConfigBuilderTest {
    private fun outbound(config: JSONObject) = config.getJSONArray("outbounds").getJSONObject(0)
    /**
     * Follows outbounds[0].settings.vnext[0], so the address, port and users asserted below all
     * come from that single server entry.
     */
    private fun server(config: JSONObject) =
        outbound(config).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)

    @Test
    fun realityLinkWithServerAddressAndRouting() {
        val profile = VlessParser.first(
            "vless://uuid-1@vpn.example:443?type=tcp&security=reality&sni=www.example&fp=firefox&pbk=PUB&sid=0a&flow=xtls-rprx-vision#R",
        )
        val routing = RoutingInfo(direct = listOf("bank.example", "10.0.0.0/8"), bypassPackages = listOf("org.example.app"))
        // The last argument takes the place of the link's host: the link names vpn.example, but
        // the config must carry 198.51.100.7.
        val config = JSONObject(XrayConfigBuilder.build(profile, routing, "/data/access.log", "198.51.100.7"))

        assertEquals("198.51.100.7", server(config).getString("address"))
        val user = server(config).getJSONArray("users").getJSONObject(0)
        assertEquals("uuid-1", user.getString("id"))
        assertEquals("xtls-rprx-vision", user.getString("flow"))
        val stream = outbound(config).getJSONObject("streamSettings")
        assertEquals("reality", stream.getString("security"))
        val reality = stream.getJSONObject("realitySettings")
        assertEquals("www.example", reality.getString("serverName"))
        assertEquals("PUB", reality.getString("publicKey"))
        assertEquals("0a", reality.getString("shortId"))
        assertEquals("firefox", reality.getString("fingerprint"))

        val inbounds = config.getJSONArray("inbounds")
        assertEquals("tun", inbounds.getJSONObject(0).getString("protocol"))
        assertEquals("127.0.0.1", inbounds.getJSONObject(1).getString("listen"))
        assertEquals(10808, inbounds.getJSONObject(1).getInt("port"))
        assertEquals("/data/access.log", config.getJSONObject("log").getString("access"))
        // Rules are read by position in this order: the domain rule (its entry prefixed
        // "domain:"), then the CIDR rule, then the package rule. Only the third rule's outboundTag
        // is checked here.
        val rules = config.getJSONObject("routing").getJSONArray("rules")
        assertEquals("domain:bank.example", rules.getJSONObject(0).getJSONArray("domain").getString(0))
        assertEquals("10.0.0.0/8", rules.getJSONObject(1).getJSONArray("ip").getString(0))
        assertEquals("org.example.app", rules.getJSONObject(2).getJSONArray("process").getString(0))
        assertEquals("direct", rules.getJSONObject(2).getString("outboundTag"))
    }

    @Test
    fun plainLinkKeepsItsHostAndHasNoTls() {
        val profile = VlessParser.first("vless://uuid-2@plain.example:8080#P")
        // With null routing and a null address, the link's own host and port stay in place and the
        // rules array is empty.
        val config = JSONObject(XrayConfigBuilder.build(profile, null, "/data/access.log", null))

        assertEquals("plain.example", server(config).getString("address"))
        assertEquals(8080, server(config).getInt("port"))
        val user = server(config).getJSONArray("users").getJSONObject(0)
        assertEquals("none", user.getString("encryption"))
        // The link has no flow parameter, so the user entry must not carry a flow key at all.
        assertFalse(user.has("flow"))
        val stream = outbound(config).getJSONObject("streamSettings")
        assertEquals("tcp", stream.getString("network"))
        assertEquals("none", stream.getString("security"))
        assertFalse(stream.has("realitySettings") || stream.has("tlsSettings"))
        assertEquals(0, config.getJSONObject("routing").getJSONArray("rules").length())
    }
}
