/*
 * Partially updates a mail domain by JSON POST: the key and id are always sent, and other fields
 * only when they are non-null.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: update a mail domain. Null arguments are left out of the request. */
suspend fun adminMailDomainUpdateBlock(key: String, id: Int, status: String?, note: String?,
                                  price: Double?, baseUrl: String) {
    val body = JSONObject().put("key", key).put("id", id)
    // Null means the field is left out, while an empty string is still sent as a value.
    if (status != null) body.put("status", status)
    if (note != null) body.put("note", note)
    // A NaN or infinite price makes put throw before the request is sent.
    if (price != null) body.put("price", price)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("mail").addPathSegment("domains").addPathSegment("update").build()
    ApiClient.execute(Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build())
}
