/*
 * Approves or rejects one payment by id with a JSON POST to api/app/admin/payment, then returns
 * the server message paired with admin stats from the same reply.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAdminStats
import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun adminPaymentBlock(key: String, id: Int, approve: Boolean, baseUrl: String): Pair<String, AdminStats> = withContext(Dispatchers.IO) {
    val result = ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
                .addPathSegment("payment").build()
        ).post(org.json.JSONObject().put("key", key).put("id", id).put("approve", approve).toString().toRequestBody(ApiClient.jsonType)).build()
    )
    // A missing message falls back to the default text. A missing or non-object stats field gives
    // a default AdminStats(), so both parts of the pair are filled even when the reply carries
    // neither field.
    result.optString("message", "Готово") to (result.optJSONObject("stats")?.toAdminStats() ?: AdminStats())
}
