/*
 * Builds a JSON body from the key, the type and the optional amount and plan id, then posts it to
 * api/requests on whichever base withFailover passes to the block. The reply's message is
 * returned, or a default text when that message is absent or blank.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends a request (key, type, optional amount and plan) with failover; returns the server message or a default one. */
suspend fun ApiClient.postRequestBlock(
    key: String, type: String, amount: Double?, planId: Int?, baseUrl: String,
): String = withContext(Dispatchers.IO) {
    val body = JSONObject().put("key", key).put("type", type)
    // A null amount or plan id leaves the field out of the body rather than sending a JSON null.
    if (amount != null) body.put("amount", amount)
    if (planId != null) body.put("plan_id", planId)
    val json = withFailover(baseUrl) { base ->
        val url = ApiClient.canonicalBase(base).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("requests").build()
        ApiClient.execute(
            Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
        )
    }
    // A missing message is read as an empty string, so it also gets the default text.
    json.optString("message", "").ifBlank { "Запрос отправлен" }
}
