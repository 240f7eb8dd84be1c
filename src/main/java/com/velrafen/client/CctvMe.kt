/*
 * Fetches CCTV access state with a GET to api/app/cctv/me and maps the JSON reply into CctvMe,
 * whose defaults describe a disabled state with no URL and no error.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// ── CCTV ───────────────────────────────────────────────────────────

data class CctvMe(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val baseUrl: String = "",
    val service: CctvServiceInfo? = null,
    val error: String = "",
)

/** CCTV access info for the given key. */
suspend fun ApiClient.cctvMeBlock(baseUrl: String, key: String): CctvMe = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("cctv").addPathSegment("me")
        .addQueryParameter("key", key)
        .build()
    val req = Request.Builder().url(url).get().build()
    ApiClient.execute(req).toCctvMe()
}
