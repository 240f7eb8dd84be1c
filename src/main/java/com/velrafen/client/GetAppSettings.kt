/*
 * Loads per-app bypass settings with a GET to api/app/apps, keyed by query parameter, and builds
 * ClientAppSettings from four reply fields.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Per-app bypass settings and the Pro flag. */
suspend fun ApiClient.getAppSettingsBlock(baseUrl: String, key: String): ClientAppSettings = withContext(Dispatchers.IO) {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("apps")
        .addQueryParameter("key", key)
        .build()
    val req = Request.Builder().url(url).get().build()
    val body = ApiClient.execute(req)
    ClientAppSettings(
        proMode = body.optBoolean("pro_mode", false),
        catalog = body.optJSONArray("catalog").toBypassPackages(),
        selected = body.optJSONArray("selected").toStringList(),
        suggestions = body.optJSONArray("suggestions").toAppSuggestions(),
    )
}
