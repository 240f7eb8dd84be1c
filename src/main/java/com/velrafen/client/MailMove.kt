/*
 * Posts a move request on the IO dispatcher. Key, token and the message's mailbox, uid and folder
 * travel in the JSON body rather than the query. The only part of the reply that is read is its
 * message field.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/mail/move — переместить письмо из `folder` в `target`. Возвращает сообщение для UI.
 */
suspend fun mailMoveBlock(
    key: String,
    token: String,
    mailboxId: Int,
    uid: String,
    folder: String,
    target: String,
    baseUrl: String
): String = withContext(Dispatchers.IO) {
    // mailbox_id goes in as a JSON number, while mailMessageBlock sends it as query text.
    val payload = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("mailbox_id", mailboxId)
        .put("uid", uid)
        .put("folder", folder)
        .put("target", target)

    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("move")
        .build()

    val request = Request.Builder()
        .url(url)
        .post(payload.toString().toRequestBody(ApiClient.jsonType))
        .build()

    val data = ApiClient.execute(request)
    // When the reply has no message field, the fixed Russian confirmation text is returned.
    data.optString("message", "Письмо перемещено")
}
