/*
 * Immutable record of one client domain with its price, status and DNS data.
 */
package com.velrafen.client

data class MailServiceDomain(
    val id: Int = 0,
    val domain: String = "",
    val clientName: String = "",
    val clientContact: String = "",
    val note: String = "",
    val status: String = "pending",
    val price: Double = 0.0,
    val createdAt: Long = 0,
    val records: List<MailDnsRecord> = emptyList(),
    val dnsNotes: List<String> = emptyList(),
    val serverIp: String = "",
    val mxHost: String = "",
)
