/*
 * Holds one message's full content (sender, recipient, subject, date, plain and HTML bodies,
 * attachments), with every field defaulting to empty.
 */
package com.velrafen.client

data class MailMessageDetail(
    val uid: String = "",
    val from: String = "",
    val to: String = "",
    val subject: String = "",
    val date: String = "",
    val body: String = "",
    val bodyHtml: String = "",
    val attachments: List<MailAttachment> = listOf()
)
