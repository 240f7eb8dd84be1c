/*
 * Creates an admin client. The inputs become a JSON body that is POSTed under the canonical base
 * URL, and the reply yields a message plus an optional AdminClient.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAdminClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Создание клиента: POST /api/app/admin/client/create → {message, client}.
suspend fun adminClientCreateBlock(
    key: String, name: String, phone: String, limitGb: Double, balance: Double,
    planId: Int, baseUrl: String
): Pair<String, AdminClient?> = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("key", key).put("name", name.trim()).put("phone", phone.trim())
        .put("limit_gb", limitGb).put("balance", balance).put("plan_id", planId)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("client").addPathSegment("create").build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    val message = json.optString("message", "Клиент создан")
    // The client is null whenever the reply lacks a client object, so callers must handle that
    // case even after a reply.
    val client = json.optJSONObject("client")?.toAdminClient()
    message to client
}
