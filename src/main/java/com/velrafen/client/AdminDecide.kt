/*
 * Runs on Dispatchers.IO and builds the JSON body and a path under the canonical base URL. It
 * discards every response field except message.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Решение по маршрутизации: POST /api/app/admin/routing {key, id, mode} → message.
suspend fun adminDecideBlock(key: String, id: Int, mode: String, baseUrl: String): String = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("key", key).put("id", id).put("mode", mode)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("routing").build()
    // A reply without message returns the fixed text "Сохранено", so a normal return never gives
    // an empty string because of a missing key.
    ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    ).optString("message", "Сохранено")
}
