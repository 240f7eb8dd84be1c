/*
 * Fetches one mail attachment with a GET to api/mail/attachment, sending key, token, mailbox id,
 * uid, attachment id and folder as query parameters. It returns the attachment's metadata and
 * base64 content as MailAttachmentData.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun mailAttachmentBlock(
    baseUrl: String,
    key: String,
    token: String,
    mailboxId: Int,
    uid: String,
    attachmentId: String,
    folder: String,
): ApiClient.MailAttachmentData {
    val canon = ApiClient.canonicalBase(baseUrl)
    val url = canon.toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("attachment")
        .addQueryParameter("key", key)
        .addQueryParameter("token", token)
        .addQueryParameter("mailbox_id", mailboxId.toString())
        .addQueryParameter("uid", uid)
        .addQueryParameter("attachment_id", attachmentId)
        .addQueryParameter("folder", folder)
        .build()
    val body = ApiClient.execute(Request.Builder().url(url).get().build())
    // The attachment may come wrapped in an "attachment" object or at the top level
    val obj = body.optJSONObject("attachment") ?: body
    // Absent fields get defaults: the name attachment, the generic octet-stream type, size 0 and
    // empty data.
    return ApiClient.MailAttachmentData(
        id = obj.optString("id", ""),
        name = obj.optString("name", "attachment"),
        type = obj.optString("type", "application/octet-stream"),
        size = obj.optInt("size", 0),
        dataB64 = obj.optString("data_b64", ""),
    )
}
