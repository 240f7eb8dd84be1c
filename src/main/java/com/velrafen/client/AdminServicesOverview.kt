package com.velrafen.client

/**
 * ok stays false unless set, so a default instance has ok false and empty lists.
 */
data class AdminServicesOverview(
    val ok: Boolean = false,
    val catalog: List<ServiceCatalogItem> = emptyList(),
    val requests: List<ServiceRequestItem> = emptyList(),
    val entitlements: List<ServiceEntitlementItem> = emptyList(),
)
