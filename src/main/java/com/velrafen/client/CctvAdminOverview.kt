/*
 * Bundles an ok flag, base URL, service list, and a health code with its text.
 */
package com.velrafen.client

data class CctvAdminOverview(
    val ok: Boolean = false,
    val baseUrl: String = "",
    val services: List<CctvAdminService> = emptyList(),
    val cctvHealthCode: Int = 0,
    val cctvHealth: String = "",
)
