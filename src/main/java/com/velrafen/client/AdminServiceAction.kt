/*
 * Posts the caller's service-request action JSON with the admin key added and returns the server's
 * message text.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: выполнить действие запроса услуги. */
suspend fun ApiClient.adminServiceActionBlock(body: JSONObject, key: String, baseUrl: String): String =
    withContext(Dispatchers.IO) {
        // This writes into the caller's JSONObject itself, replacing any key entry it already had.
        body.put("key", key)
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("services").addPathSegment("action").build()
        val json = execute(Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType)).build())
        // If the reply has no message, the fixed text "Готово" is returned.
        json.optString("message", "Готово")
    }
