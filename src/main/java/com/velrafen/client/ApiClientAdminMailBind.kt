/*
 * Links a mailbox to a VPN client through an admin JSON POST and returns the reply's message, or
 * fixed fallback text when it is absent.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: bind a mailbox to a VPN client; returns the server's message. */
suspend fun adminMailBindBlock(key: String, mailboxId: Int, vpnClientId: Int, baseUrl: String): String {
    val body = JSONObject().put("key", key).put("mailbox_id", mailboxId).put("vpn_client_id", vpnClientId)
    // Each path segment is added separately, so the request goes to api/app/admin/mail/bind under
    // the normalized base.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("mail").addPathSegment("bind").build()
    val resp = ApiClient.execute(Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build())
    return resp.optString("message", "Сохранено")
}
