/*
 * Saves a draft. It posts the key, token, mailbox id, recipient, subject, body and draft_uid as
 * JSON to api/mail/draft and returns the message text from the reply.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/mail/draft */
@Suppress("unused")
internal suspend fun mailSaveDraftBlock(
    key: String,
    token: String,
    mailboxId: Int,
    to: String,
    subject: String,
    body: String,
    draftUid: String,
    baseUrl: String
): String {
    val reqBody = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("mailbox_id", mailboxId)
        .put("to", to)
        .put("subject", subject)
        .put("body", body)
        .put("draft_uid", draftUid)
    // Each addPathSegment call percent-encodes its own segment, so the path is built from three
    // literal segments rather than from one slash-joined string.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("draft").build()
    val request = Request.Builder().url(url).post(reqBody.toString().toRequestBody(ApiClient.jsonType)).build()
    // When the reply has no message key, a fixed confirmation string is returned instead, so the
    // caller always gets non-null text.
    return ApiClient.execute(request).optString("message", "Черновик сохранён")
}
