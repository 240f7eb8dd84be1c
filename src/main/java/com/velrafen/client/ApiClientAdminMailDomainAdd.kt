/*
 * Creates a mail domain through an admin JSON POST and returns the whole parsed reply for the
 * caller to read.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: add a mail domain; returns the server's json response. */
suspend fun adminMailDomainAddBlock(
    key: String, domain: String, clientName: String, clientContact: String,
    note: String, status: String, price: Double, baseUrl: String
): JSONObject {
    // All seven fields are always sent, even when they are empty strings, and org.json rejects a
    // NaN or infinite price with a JSONException before any request is made.
    val body = JSONObject().put("key", key).put("domain", domain)
        .put("client_name", clientName).put("client_contact", clientContact)
        .put("note", note).put("status", status).put("price", price)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("mail").addPathSegment("domains").build()
    return ApiClient.execute(Request.Builder().url(url)
        .post(body.toString().toRequestBody(ApiClient.jsonType)).build())
}
