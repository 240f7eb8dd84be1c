/*
 * Asks the server for fallback transport settings and turns its fallback object into a
 * FallbackTransport. The request is built inside ApiClient.withFailover, once for each base it
 * hands in. A missing object, or a blank host, psk or spki, gives null.
 */
package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun CoroutineScope.getFallbackTransportBlock(baseUrl: String, key: String): FallbackTransport? {
    val json = ApiClient.withFailover(baseUrl) { base ->
        val url = ApiClient.canonicalBase(base).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("transport")
            .addQueryParameter("key", key)
            .build()
        ApiClient.execute(Request.Builder().url(url).get().build())
    }
    val fallback = json.optJSONObject("fallback") ?: return null
    // The three required fields return early, so callers get either a transport with all three set
    // or nothing.
    val host  = fallback.optString("host", "").takeIf { it.isNotBlank() } ?: return null
    val psk   = fallback.optString("psk", "").takeIf { it.isNotBlank() } ?: return null
    val spki  = fallback.optString("spki", "").takeIf { it.isNotBlank() } ?: return null
    // A blank sni takes the host and a blank user becomes admin. Port is 443 only when it is
    // absent or not numeric.
    return FallbackTransport(
        project = fallback.optString("project", "shroud"),
        host = host,
        port = fallback.optInt("port", 443),
        sni  = fallback.optString("sni", "").ifBlank { host },
        user = fallback.optString("user", "").ifBlank { "admin" },
        psk  = psk,
        spki = spki,
    )
}
