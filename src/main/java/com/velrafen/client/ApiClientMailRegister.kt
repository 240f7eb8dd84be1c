/*
 * Registers a mail account against the mail server's own base URL rather than the app base. It
 * posts username, password and plan_id as JSON to api/v1/register and maps the reply to a
 * MailSession.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailSession
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST {mailUrl}/api/v1/register */
@Suppress("unused")
internal suspend fun mailRegisterBlock(username: String, password: String, planId: Int, mailBaseUrl: String): MailSession {
    // Only the username is trimmed. The password goes out exactly as given, so any surrounding
    // spaces stay part of it.
    val body = JSONObject().put("username", username.trim()).put("password", password).put("plan_id", planId)
    // addPathSegments splits on slashes, so this appends the three segments api, v1 and register
    // after any path the base already has.
    val url = ApiClient.canonicalBase(mailBaseUrl).toHttpUrl().newBuilder().addPathSegments("api/v1/register").build()
    val req = Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
    return ApiClient.execute(req).toMailSession()
}
