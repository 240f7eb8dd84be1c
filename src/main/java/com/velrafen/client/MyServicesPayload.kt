/*
 * Groups an ok flag with service catalog, request and entitlement lists.
 */
package com.velrafen.client

/**
 * By default ok is false and all three lists are empty.
 */
data class MyServicesPayload(
    val ok: Boolean = false,
    val catalog: List<ServiceCatalogItem> = emptyList(),
    val requests: List<ServiceRequestItem> = emptyList(),
    val entitlements: List<ServiceEntitlementItem> = emptyList()
)
