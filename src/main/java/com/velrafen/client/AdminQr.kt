/*
 * Requests a connection QR for one client through a JSON POST and builds a QrTicket from the
 * reply's token, url, expiry, app URL and optional client object.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** QR подключения для админа. */
suspend fun ApiClient.adminQrBlock(key: String, clientId: Int, baseUrl: String): QrTicket =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("key", key).put("client_id", clientId)
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("qr").build()
        val json = execute(Request.Builder().url(url)
            .post(body.toString().toRequestBody(jsonType)).build())
        // A missing string becomes empty and a missing expires_at becomes 0; client is null unless
        // the reply holds a JSON object under that name.
        QrTicket(json.optString("token", ""), json.optString("url", ""), json.optLong("expires_at"),
            json.optString("app_url", ""),
            json.optJSONObject("client")?.toAdminClient())
    }
