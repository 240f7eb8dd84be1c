package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.fetchMyServices(baseUrl: String, key: String): MyServicesPayload {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("services")
        .addQueryParameter("key", key)
        .build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    // ok is false when absent. A missing array reaches its converter as null, and the requests
    // array fills mine.
    return MyServicesPayload(
        ok = json.optBoolean("ok"),
        catalog = ApiClient.toServiceCatalog(json.optJSONArray("catalog")),
        mine = ApiClient.toServiceRequests(json.optJSONArray("requests")),
        entitlements = ApiClient.toServiceEntitlements(json.optJSONArray("entitlements")),
    )
}
