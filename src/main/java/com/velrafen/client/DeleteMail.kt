/*
 * Asks the server to delete one mail message by posting key, token, mailbox id, uid and folder as
 * a JSON body to api/mail/delete, then returns the server's message text.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun mailDeleteBlock(
    key: String,
    token: String,
    mailboxId: Int,
    uid: String,
    folder: String,
    baseUrl: String,
): String {
    val payload = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("mailbox_id", mailboxId)
        .put("uid", uid)
        .put("folder", folder)
    // Unlike the password change, the credentials travel in the body here, not in a header or the
    // query.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("delete")
        .build()
    val body = ApiClient.execute(
        Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(ApiClient.jsonType))
            .build()
    )
    return body.optString("message", "Письмо удалено")
}
