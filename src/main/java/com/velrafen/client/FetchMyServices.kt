/*
 * Fetches the services payload for a key and builds a MyServicesPayload from it. The payload holds
 * an ok flag and the catalog, requests and entitlements lists, each converted by its own ApiClient
 * extension.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toServiceCatalog
import com.velrafen.client.ApiClient.toServiceEntitlements
import com.velrafen.client.ApiClient.toServiceRequests
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getMyServicesBlock(baseUrl: String, key: String): MyServicesPayload {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("services")
        .addQueryParameter("key", key)
        .build()
    // The reply is read once and all four parts below are taken from this same object, so they
    // always come from one server response.
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    // ok is false when absent. A missing array reaches its converter as null, and the requests
    // array fills requests.
    return MyServicesPayload(
        ok = json.optBoolean("ok"),
        catalog = json.optJSONArray("catalog").toServiceCatalog(),
        requests = json.optJSONArray("requests").toServiceRequests(),
        entitlements = json.optJSONArray("entitlements").toServiceEntitlements(),
    )
}
