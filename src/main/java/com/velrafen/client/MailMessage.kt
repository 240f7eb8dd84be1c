/*
 * Fetches one message by mailbox, folder and uid on the IO dispatcher and collects its attachment
 * entries. It builds a MailMessageDetail and gives a default to every field the reply leaves out.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * GET /api/mail/message?key=…&token=…&mailbox_id=…&folder=…&uid=… — тело письма и список вложений.
 */
suspend fun mailMessageBlock(
    baseUrl: String,
    key: String,
    token: String,
    mailboxId: Int,
    folder: String,
    uid: String
): MailMessageDetail = withContext(Dispatchers.IO) {
    // mailboxId is sent as decimal text. folder and uid are passed unchanged, and the URL builder
    // encodes them.
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("message")
        .addQueryParameter("key", key)
        .addQueryParameter("token", token)
        .addQueryParameter("mailbox_id", mailboxId.toString())
        .addQueryParameter("folder", folder)
        .addQueryParameter("uid", uid)
        .build()

    var root = ApiClient.execute(Request.Builder().url(url).get().build())

    // Письмо может прийти завёрнутым в {"message": {...}} или на верхнем уровне — берём оба варианта.
    root = root.optJSONObject("message") ?: root

    val atts = ArrayList<MailAttachment>()
    // A missing attachments array leaves the list empty. optJSONObject returns null for non-object
    // entries, so those are skipped without throwing.
    root.optJSONArray("attachments")?.let { arr ->
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { a ->
                atts.add(
                    MailAttachment(
                        id = a.optString("id", ""),
                        name = a.optString("name", ""),
                        size = a.optInt("size", 0),
                        type = a.optString("type", "")
                    )
                )
            }
        }
    }

    // If the reply has no uid, the requested uid is kept, and a missing subject shows the
    // placeholder text. body and bodyHtml default to empty strings independently, so either one
    // may be empty.
    MailMessageDetail(
        uid = root.optString("uid", uid),
        from = root.optString("from", ""),
        to = root.optString("to", ""),
        subject = root.optString("subject", "(без темы)"),
        date = root.optString("date", ""),
        body = root.optString("body", ""),
        bodyHtml = root.optString("body_html", ""),
        attachments = atts
    )
}
