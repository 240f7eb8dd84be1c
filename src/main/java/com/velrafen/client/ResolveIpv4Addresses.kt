/*
 * Resolves a fixed host name to its distinct IPv4 address strings, and returns lookup errors as a
 * failed Result.
 */
package com.velrafen.client

import java.net.Inet4Address
import java.net.InetAddress

internal suspend fun resolveIpv4Addresses(): Result<List<String>> = runCatching {
    // The type filter below drops any IPv6 addresses from the lookup.
    InetAddress.getAllByName("server.example").asSequence()
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }
        .distinct()
        .toList()
}
