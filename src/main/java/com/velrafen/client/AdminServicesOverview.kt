/*
 * Fetches the admin view of services in one request: adminServicesOverviewBlock sends a GET to
 * api/app/admin/services/overview with the key as a query parameter, runs it on the IO dispatcher,
 * and converts three JSON arrays into catalog, request and entitlement lists.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

data class AdminServicesOverview(
    val ok: Boolean = false,
    val catalog: List<ServiceCatalogItem> = emptyList(),
    val requests: List<ServiceRequestItem> = emptyList(),
    val entitlements: List<ServiceEntitlementItem> = emptyList(),
)

/** Admin: service catalog, requests and entitlements. */
suspend fun ApiClient.adminServicesOverviewBlock(baseUrl: String, key: String): AdminServicesOverview =
    withContext(Dispatchers.IO) {
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("services").addPathSegment("overview")
            .addQueryParameter("key", key).build()
        val json = execute(Request.Builder().url(url).get().build())
        /**
         * ok comes from optBoolean, so a reply without an ok field reads as false, and the three
         * lists are converted regardless of it.
         */
        AdminServicesOverview(
            ok = json.optBoolean("ok"),
            catalog = json.optJSONArray("catalog").toServiceCatalog(),
            requests = json.optJSONArray("requests").toServiceRequests(),
            entitlements = json.optJSONArray("entitlements").toServiceEntitlements(),
        )
    }
