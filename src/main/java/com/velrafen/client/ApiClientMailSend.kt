/*
 * Sends a mail. Each attachment payload becomes a JSON object holding its name, type and base64
 * data, and these objects are collected into an array. That array is posted to api/mail/send along
 * with the message fields and the draft uid and folder, and the reply's message text is returned.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** POST /api/mail/send */
@Suppress("unused")
internal suspend fun mailSendBlock(
    key: String,
    token: String,
    mailboxId: Int,
    to: String,
    subject: String,
    body: String,
    draftUid: String,
    draftFolder: String,
    attachments: List<ApiClient.MailSendAttachmentPayload>,
    baseUrl: String
): String {
    // Attachments keep their list order. An empty list still sends an empty attachments array; the
    // key is not left out.
    val atts = JSONArray()
    for (a in attachments) {
        atts.put(
            JSONObject()
                .put("name", a.name)
                .put("type", a.type)
                .put("data_b64", a.dataB64)
        )
    }
    // The body carries the same fields as the draft request, plus draft_folder and the attachments
    // array built above.
    val reqBody = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("mailbox_id", mailboxId)
        .put("to", to)
        .put("subject", subject)
        .put("body", body)
        .put("draft_uid", draftUid)
        .put("draft_folder", draftFolder)
        .put("attachments", atts)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("send").build()
    val request = Request.Builder().url(url).post(reqBody.toString().toRequestBody(ApiClient.jsonType)).build()
    // When the reply has no message key, a fixed default confirmation is returned instead.
    return ApiClient.execute(request).optString("message", "Письмо отправлено")
}
