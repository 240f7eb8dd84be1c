/*
 * Fetches suggested app entries with a GET to api/app/admin/app_suggestions, sending the key as a
 * query parameter, and converts the reply's "suggestions" array into AppSuggestion values through
 * toAppSuggestions.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAppSuggestions
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Suggested app entries from the admin API. */
internal suspend fun adminAppSuggestionsBlock(baseUrl: String, key: String): List<AppSuggestion> {
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("app_suggestions")
        .addQueryParameter("key", key)
        .build()
    return ApiClient.execute(Request.Builder().url(url).get().build()).optJSONArray("suggestions")
        .toAppSuggestions()
}
