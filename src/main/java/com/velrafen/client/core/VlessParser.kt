/*
 * Turns VLESS share links into VlessProfile values, taking either a single link or a subscription
 * body that holds links as plain text or as base64. parseOne splits a link by hand into a fragment
 * name, a user id, a host, a port and query parameters with lowercased keys. It throws
 * IllegalArgumentException on any malformed part. parseSubscription gathers links from the raw
 * text and from the first base64 decoding that contains any, drops exact duplicates and silently
 * skips links that parseOne rejects. first returns one profile from either kind of input.
 */
package com.velrafen.client.core

import android.util.Base64
import java.net.URLDecoder

object VlessParser {
    /**
     * A match stops at whitespace, quotes or angle brackets, so links inside HTML or JSON end at
     * the enclosing delimiter.
     */
    private val vlessRegex = Regex("vless://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)

    fun parseOne(rawLink: String): VlessProfile {
        val raw = rawLink.trim()
        require(raw.startsWith("vless://", ignoreCase = true)) { "Not a VLESS link" }
        raw.substring("vless://".length).let { afterScheme ->
            val fragmentIndex = afterScheme.indexOf('#')
            // The fragment is cut off first, so a '?' or '@' inside the name cannot affect the
            // later splits.
            val name = if (fragmentIndex >= 0) decodeComponent(afterScheme.substring(fragmentIndex + 1)) else ""
            val withoutFragment = if (fragmentIndex >= 0) afterScheme.substring(0, fragmentIndex) else afterScheme
            val queryIndex = withoutFragment.indexOf('?')
            val authority = if (queryIndex >= 0) withoutFragment.substring(0, queryIndex) else withoutFragment
            val query = if (queryIndex >= 0) withoutFragment.substring(queryIndex + 1) else ""
            val atIndex = authority.lastIndexOf('@')
            require(atIndex > 0) { "VLESS link has no UUID" }
            val uuid = decodeComponent(authority.substring(0, atIndex))
            require(uuid.isNotBlank()) { "VLESS UUID is empty" }
            val hostPort = authority.substring(atIndex + 1)
            val host: String
            val port: Int
            // For a bracketed IPv6 host the brackets are stripped, and ":port" must follow ']'
            // directly, so "[::1]:443" gives host "::1".
            if (hostPort.startsWith("[")) {
                val end = hostPort.indexOf(']')
                require(end > 1) { "Invalid IPv6 host" }
                host = hostPort.substring(1, end)
                val portPart = hostPort.substring(end + 1)
                require(portPart.startsWith(":")) { "VLESS port is missing" }
                port = portPart.substring(1).toIntOrNull() ?: throw IllegalArgumentException("Invalid VLESS port")
            } else {
                // The last colon splits off the port, so "host:8443" gives port 8443; ":443" or a
                // host with no colon is rejected.
                val portIndex = hostPort.lastIndexOf(':')
                require(portIndex > 0) { "VLESS host/port is invalid" }
                host = decodeComponent(hostPort.substring(0, portIndex))
                port = hostPort.substring(portIndex + 1).toIntOrNull() ?: throw IllegalArgumentException("Invalid VLESS port")
            }
            require(host.isNotBlank()) { "VLESS host is empty" }
            // A non-numeric port has already thrown; here values such as 0 or 70000 are rejected.
            require(port in 1..65535) { "VLESS port is out of range" }
            val parameters = LinkedHashMap<String, String>()
            query.split('&').filter { it.isNotBlank() }.forEach { pair ->
                val separator = pair.indexOf('=')
                val key = decodeComponent(if (separator >= 0) pair.substring(0, separator) else pair)
                val value = decodeComponent(if (separator >= 0) pair.substring(separator + 1) else "")
                // A later duplicate key overwrites the earlier value, and a pair without '=' gets
                // an empty value.
                parameters[key.lowercase()] = value
            }
            return VlessProfile(
                name = name,
                uuid = uuid,
                host = host,
                port = port,
                parameters = parameters,
                rawLink = raw,
            )
        }
    }

    fun parseSubscription(text: String): List<VlessProfile> {
        // First-seen order is kept, and a link found in both the raw and the decoded text appears
        // once.
        val candidates = LinkedHashSet<String>()
        candidates += extractLinks(text)
        val trimmed = text.trim()
        if (trimmed.isNotBlank() && !trimmed.startsWith("vless://", ignoreCase = true)) {
            // Subscriptions may be base64-encoded; the first variant that yields links wins.
            for (flags in listOf(Base64.DEFAULT, Base64.URL_SAFE or Base64.NO_WRAP, Base64.URL_SAFE, Base64.NO_WRAP)) {
                // A decode error moves on to the next flag set; the decoded bytes are read as
                // UTF-8.
                val decoded = runCatching { String(Base64.decode(trimmed, flags), Charsets.UTF_8) }.getOrNull() ?: continue
                val links = extractLinks(decoded)
                if (links.isNotEmpty()) {
                    candidates += links
                    break
                }
            }
        }
        // Links that parseOne rejects are dropped, so the result may be empty.
        return candidates.mapNotNull { link -> runCatching { parseOne(link) }.getOrNull() }
    }

    fun first(input: String): VlessProfile {
        val trimmed = input.trim()
        // A single link is parsed directly so its own error reaches the caller; other input yields
        // the first parsable subscription profile or throws.
        if (trimmed.startsWith("vless://", ignoreCase = true)) return parseOne(trimmed)
        return parseSubscription(trimmed).firstOrNull()
            ?: throw IllegalArgumentException("В подписке нет VLESS-ссылки")
    }

    /**
     * Trailing punctuation from surrounding prose is trimmed, so "...#Home." loses its final dot.
     */
    private fun extractLinks(text: String): List<String> = vlessRegex.findAll(text)
        .map { it.value.trimEnd('.', ',', ';', ':', '!', '?') }
        .toList()

    private fun decodeComponent(value: String): String = runCatching {
        // A literal '+' is escaped to %2B so that it stays '+' instead of becoming a space; on
        // malformed escapes the raw text is returned unchanged.
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    }.getOrDefault(value)
}
