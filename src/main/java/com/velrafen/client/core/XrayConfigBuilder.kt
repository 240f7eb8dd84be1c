/*
 * build assembles one JSON document from small helpers. Both inbounds take their own copy of the
 * sniffing block. vlessOutbound hands transport and security to streamSettings, and rules turns
 * RoutingInfo lists into field rules through targetRules. Every link option is read through
 * VlessProfile.param, and a blank value is treated as absent and replaced by a fixed default.
 * Nothing is kept between calls, and each call returns a fresh compact JSON string.
 */
package com.velrafen.client.core

import com.velrafen.client.RoutingInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Xray config for one VLESS profile: the TUN inbound (the core takes the descriptor from
 * startLoop), the local SOCKS inbound on 127.0.0.1:10808, the VLESS outbound tagged "proxy" with its
 * traffic counters, and the routing rules from [RoutingInfo].
 */
object XrayConfigBuilder {
    /**
     * Public because CoreStatsReporter queries the outbound counters by this tag, so the config
     * and those queries must use the same value.
     */
    const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val SOCKS_PORT = 10808

    /**
     * A null or blank serverAddress falls back to profile.host. The empty stats object and the
     * policy flags together make the outbound uplink and downlink counters queryable.
     */
    fun build(profile: VlessProfile, routing: RoutingInfo?, accessLogPath: String, serverAddress: String?): String {
        // The VLESS outbound is listed before direct, so traffic that no rule matches leaves
        // through proxy. Swapping them would send it direct.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning").put("access", accessLogPath))
            .put("stats", JSONObject())
            .put(
                "policy",
                JSONObject().put(
                    "system",
                    JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true),
                ),
            )
            .put("inbounds", JSONArray().put(tunInbound()).put(socksInbound()))
            .put(
                "outbounds",
                JSONArray()
                    .put(vlessOutbound(profile, serverAddress?.takeIf { it.isNotBlank() } ?: profile.host))
                    .put(JSONObject().put("tag", DIRECT_TAG).put("protocol", "freedom")),
            )
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules(routing)))
        return config.toString()
    }

    /**
     * A new object per call, so each inbound gets its own copy. Sniffing lets domain rules apply
     * to connections that arrive with only an IP.
     */
    private fun sniffing() = JSONObject()
        .put("enabled", true)
        .put("destOverride", JSONArray().put("http").put("tls").put("quic"))

    private fun tunInbound() = JSONObject()
        .put("tag", "tun")
        .put("protocol", "tun")
        .put("settings", JSONObject().put("name", "xray0").put("MTU", 1500))
        .put("sniffing", sniffing())

    /**
     * Listens on loopback only, with no authentication, and relays UDP as well as TCP.
     */
    private fun socksInbound() = JSONObject()
        .put("tag", "socks")
        .put("listen", "127.0.0.1")
        .put("port", SOCKS_PORT)
        .put("protocol", "socks")
        .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        .put("sniffing", sniffing())

    private fun vlessOutbound(profile: VlessProfile, address: String): JSONObject {
        // encryption becomes none when the link omits it or leaves it blank.
        val user = JSONObject()
            .put("id", profile.uuid)
            .put("encryption", profile.param("encryption")?.takeIf { it.isNotBlank() } ?: "none")
        // flow is added only when the link carries a non-blank value. Otherwise the user has just
        // id and encryption.
        profile.param("flow")?.takeIf { it.isNotBlank() }?.let { user.put("flow", it) }
        val server = JSONObject()
            .put("address", address)
            .put("port", profile.port)
            .put("users", JSONArray().put(user))
        return JSONObject()
            .put("tag", PROXY_TAG)
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", streamSettings(profile))
    }

    /**
     * Defaults are tcp and no security, and a fingerprint only when fp is set. For example,
     * security=reality without fp gets chrome, while tls without fp gets no fingerprint at all.
     */
    private fun streamSettings(profile: VlessProfile): JSONObject {
        val network = profile.param("type")?.takeIf { it.isNotBlank() } ?: "tcp"
        val security = profile.param("security")?.takeIf { it.isNotBlank() } ?: "none"
        // The link's host stays the TLS name when the address is replaced by the manifest's IP.
        val sni = profile.param("sni")?.takeIf { it.isNotBlank() } ?: profile.host
        val fingerprint = profile.param("fp")?.takeIf { it.isNotBlank() }
        val stream = JSONObject().put("network", network).put("security", security)
        // Any security value other than reality or tls is still written as security but adds no
        // settings block.
        when (security) {
            "reality" -> stream.put(
                "realitySettings",
                JSONObject()
                    .put("serverName", sni)
                    .put("fingerprint", fingerprint ?: "chrome")
                    .put("publicKey", profile.param("pbk").orEmpty())
                    .put("shortId", profile.param("sid").orEmpty())
                    .put("spiderX", profile.param("spx").orEmpty()),
            )
            "tls" -> stream.put(
                "tlsSettings",
                JSONObject().put("serverName", sni).apply {
                    fingerprint?.let { put("fingerprint", it) }
                    // alpn is split on commas, trimmed, and empty parts are dropped, so "h2,
                    // http/1.1," becomes ["h2", "http/1.1"].
                    profile.param("alpn")?.takeIf { it.isNotBlank() }?.let { alpn ->
                        put("alpn", JSONArray(alpn.split(',').map { it.trim() }.filter { it.isNotEmpty() }))
                    }
                },
            )
        }
        // path and host are read for every network, but only ws, httpupgrade and xhttp use them.
        val path = profile.param("path")?.takeIf { it.isNotBlank() } ?: "/"
        val host = profile.param("host").orEmpty()
        // tcp and any other network add no settings block. xhttp's mode falls back to auto only
        // when absent, so a blank mode stays blank. param lowercases its key, so servicename also
        // finds a link's serviceName.
        when (network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().put("path", path).put("headers", JSONObject().put("Host", host)),
            )
            "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().put("path", path).put("host", host))
            "xhttp" -> stream.put(
                "xhttpSettings",
                JSONObject().put("path", path).put("host", host).put("mode", profile.param("mode") ?: "auto"),
            )
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().put("serviceName", profile.param("servicename").orEmpty()),
            )
        }
        return stream
    }

    /** Explicit proxy entries first, then direct, geo (direct) and the bypassed apps; the rest goes to proxy. */
    private fun rules(routing: RoutingInfo?): JSONArray {
        val rules = JSONArray()
        // With routing null or disabled, the rules array is empty and all traffic takes the first
        // outbound, proxy.
        if (routing == null || !routing.enabled) return rules
        // Xray applies the first matching rule, so an entry listed under both proxy and direct
        // goes to proxy.
        targetRules(routing.proxy, PROXY_TAG).forEach { rules.put(it) }
        // geo entries share direct's rules, so a geoip: entry lands in direct's ip rule.
        targetRules(routing.direct + routing.geo, DIRECT_TAG).forEach { rules.put(it) }
        // The package rule comes last, so a domain or IP rule matched earlier takes precedence
        // over it.
        if (routing.bypassPackages.isNotEmpty()) {
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("process", JSONArray(routing.bypassPackages))
                    .put("outboundTag", DIRECT_TAG),
            )
        }
        return rules
    }

    private fun targetRules(entries: List<String>, tag: String): List<JSONObject> {
        val ips = mutableListOf<String>()
        val domains = mutableListOf<String>()
        entries.map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
            when {
                // geoip: is tested before the colon check, otherwise it would fall into the domain
                // list.
                entry.startsWith("geoip:") || ipv4.matches(entry) -> ips += entry
                entry.contains(':') -> domains += entry // geosite:, domain:, full:, regexp:, keyword:
                else -> domains += "domain:$entry"
            }
        }
        return listOfNotNull(
            domains.takeIf { it.isNotEmpty() }?.let {
                JSONObject().put("type", "field").put("domain", JSONArray(it)).put("outboundTag", tag)
            },
            ips.takeIf { it.isNotEmpty() }?.let {
                JSONObject().put("type", "field").put("ip", JSONArray(it)).put("outboundTag", tag)
            },
        )
    }

    /**
     * matches needs the whole entry to fit. The pattern checks only the shape: a dotted quad with
     * an optional one- or two-digit suffix, with no range check on the numbers.
     */
    private val ipv4 = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""")
}
