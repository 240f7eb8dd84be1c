/*
 * Deletes a CCTV service by posting the key and its numeric id as JSON to
 * api/app/admin/cctv/services/delete.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Delete a CCTV service by id. */
internal suspend fun adminCctvServiceDeleteBlock(key: String, id: Int, baseUrl: String) {
    val payload = JSONObject().put("key", key).put("id", id)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("cctv")
        .addPathSegment("services").addPathSegment("delete")
        .build()
    // The parsed reply is discarded, so the caller gets no message back; returning normally means
    // only that execute returned.
    ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
}
