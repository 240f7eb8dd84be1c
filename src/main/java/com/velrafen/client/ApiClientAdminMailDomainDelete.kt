/*
 * Deletes a mail domain by id through an admin JSON POST to the domains/delete path.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: delete a mail domain. */
suspend fun adminMailDomainDeleteBlock(key: String, id: Int, baseUrl: String) {
    val body = JSONObject().put("key", key).put("id", id)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("mail").addPathSegment("domains").addPathSegment("delete").build()
    // The parsed reply is ignored, so nothing about the deletion is returned to the caller.
    ApiClient.execute(Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build())
}
