package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// ── Server-driven app updates ─────────────────────────────────────

/** Update manifest for the in-app updater; null when it carries no version. */
suspend fun ApiClient.getAppVersionBlock(baseUrl: String): AppInfo? {
    // Any exception, including one from the failover, becomes null, so callers cannot tell a
    // failure from having no update.
    return try {
        withContext(Dispatchers.IO) {
            // The endpoint takes no key; each base is tried in turn.
            val body = ApiClient.withFailover(baseUrl) { base: String ->
                val url = ApiClient.canonicalBase(base).toHttpUrl().newBuilder()
                    .addPathSegment("api").addPathSegment("app_version")
                    .build()
                val req = Request.Builder().url(url).get().build()
                ApiClient.execute(req)
            }
            // The manifest is accepted either wrapped in an "app" object or at the top level.
            val app = body.optJSONObject("app") ?: body
            // Without "version" there is nothing to compare, so null.
            if (!app.has("version")) null else app.toAppInfo()
        }
    } catch (_: Exception) {
        null
    }
}
