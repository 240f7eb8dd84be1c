/*
 * Applies one named admin action to one client. The JSON body starts with key, client_id and
 * action, and the optional arguments are appended to it. The request is POSTed, and the reply is
 * reduced to a message plus an optional client parsed by toAdminClient.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toAdminClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Действие над клиентом: POST /api/app/admin/client/action.
// Необязательные поля попадают в запрос, только если заданы.
suspend fun adminClientActionBlock(
    key: String, clientId: Int, action: String,
    amount: Double? = null, days: Int? = null, phone: String? = null,
    planId: Int? = null, on: Boolean? = null, baseUrl: String
): Pair<String, AdminClient?> = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("key", key).put("client_id", clientId).put("action", action)
    // Each optional value is added only when it is non-null. For example, a call with amount=10.0
    // and days left null sends an amount key and no days key at all.
    if (amount != null) payload.put("amount", amount)
    if (days != null) payload.put("days", days)
    if (phone != null) payload.put("phone", phone)
    if (planId != null) payload.put("plan_id", planId)
    if (on != null) payload.put("on", on)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("client").addPathSegment("action").build()
    val json = ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
    // When the reply omits message, the function falls back to "Готово". The client stays null if
    // no client object is present.
    val message = json.optString("message", "Готово")
    val client = json.optJSONObject("client")?.toAdminClient()
    message to client
}
