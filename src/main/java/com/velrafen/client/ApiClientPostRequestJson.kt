/*
 * Posts any JSON object to api/app/request under the given base. It returns the JSONObject from
 * ApiClient.execute unchanged, without mapping it to a model type. Because it is private, only
 * code in this file can call it.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/app/request against the given base */
@Suppress("unused")
private suspend fun postRequestJson(base: String, body: JSONObject): JSONObject {
    val url = ApiClient.canonicalBase(base).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("request").build()
    val req = Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
    return ApiClient.execute(req)
}
