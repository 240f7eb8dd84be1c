/*
 * Reads one page of a mailbox folder from api/mail/inbox, passing key, token, mailbox id, folder,
 * offset, search text q and limit as query parameters. It turns the messages array into
 * MailMessageSummary entries inside a MailInboxPage.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray

internal suspend fun mailInboxBlock(
    baseUrl: String,
    key: String,
    token: String,
    mailboxId: Int,
    folder: String,
    offset: Int,
    q: String,
    limit: Int,
): ApiClient.MailInboxPage {
    val canon = ApiClient.canonicalBase(baseUrl)
    val url = canon.toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("inbox")
        .addQueryParameter("key", key)
        .addQueryParameter("token", token)
        .addQueryParameter("mailbox_id", mailboxId.toString())
        .addQueryParameter("folder", folder)
        .addQueryParameter("offset", offset.toString())
        .addQueryParameter("q", q)
        .addQueryParameter("limit", limit.toString())
        .build()
    val body = ApiClient.execute(Request.Builder().url(url).get().build())
    // A reply with no messages array yields an empty list.
    val arr = body.optJSONArray("messages") ?: JSONArray()
    // Malformed entries are skipped
    val messages = (0 until arr.length()).mapNotNull { i ->
        runCatching {
            // getJSONObject throws when an entry is not an object, and runCatching turns that into
            // a skipped entry.
            val obj = arr.getJSONObject(i)
            MailMessageSummary(
                uid = obj.optString("uid", ""),
                from = obj.optString("from", ""),
                to = obj.optString("to", ""),
                subject = obj.optString("subject", "(без темы)"),
                date = obj.optString("date", ""),
                seen = obj.optBoolean("seen", false),
            )
        }.getOrNull()
    }
    // If the reply omits total or offset, the parsed count and the requested offset stand in, so
    // three valid entries with no total give a total of 3.
    return ApiClient.MailInboxPage(
        messages = messages,
        total = body.optInt("total", messages.size),
        offset = body.optInt("offset", offset),
    )
}
