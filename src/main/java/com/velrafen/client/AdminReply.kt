/*
 * Posts an admin reply text to one client on the IO dispatcher and returns the message id read
 * from the server's JSON answer.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Ответить клиенту сообщением; возвращает id сообщения. */
suspend fun ApiClient.adminReplyBlock(key: String, clientId: Int, body: String, baseUrl: String): Long =
    withContext(Dispatchers.IO) {
        val payload = JSONObject().put("key", key).put("client_id", clientId).put("body", body)
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("reply").build()
        val json = execute(Request.Builder().url(url)
            .post(payload.toString().toRequestBody(jsonType)).build())
        // optLong yields 0 when the reply lacks a numeric id, so callers get 0 rather than an
        // exception.
        json.optLong("id")
    }
