/*
 * Fetches the bypass list by GET from api/app/admin/bypass and maps each readable element of the
 * reply's "packages" array to a BypassPackage.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** The managed bypass package list; malformed entries are skipped. */
internal suspend fun adminBypassBlock(baseUrl: String, key: String): List<BypassPackage> {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("bypass")
        .addQueryParameter("key", key)
        .build()
    val json = ApiClient.execute(Request.Builder().url(url).get().build())
    val out = mutableListOf<BypassPackage>()
    val packages = json.optJSONArray("packages")
    // A reply without a "packages" array yields an empty list rather than an error.
    if (packages != null) for (i in 0 until packages.length()) {
        // getJSONObject throws on an element that is not an object; runCatching drops only that
        // element.
        runCatching {
            val p = packages.getJSONObject(i)
            // Absent flags default to enabled and not builtin.
            out += BypassPackage(
                p.optString("package"),
                p.optString("label"),
                p.optBoolean("enabled", true),
                p.optBoolean("builtin", false),
            )
        }
    }
    return out
}
