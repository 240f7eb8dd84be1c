package com.velrafen.client

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

/**
 * Системный DNS, из ответа которого оставлены только IPv4-адреса.
 */
class Ipv4OnlyDns : Dns {
    /**
     * Returns an empty list when only IPv6 addresses resolve.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        Dns.SYSTEM.lookup(hostname).filterIsInstance<Inet4Address>()
}
