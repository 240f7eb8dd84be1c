/*
 * Sets the web password for a mail account. It posts the key, the token and the new password as
 * JSON to api/mail/web_password and returns the reply's message or a default confirmation.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/mail/web_password */
@Suppress("unused")
internal suspend fun mailSetWebPasswordBlock(
    key: String,
    token: String,
    password: String,
    baseUrl: String
): String {
    // The password is sent as given, with no trimming or other changes.
    val reqBody = JSONObject()
        .put("key", key)
        .put("token", token)
        .put("password", password)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("mail").addPathSegment("web_password").build()
    val request = Request.Builder().url(url).post(reqBody.toString().toRequestBody(ApiClient.jsonType)).build()
    return ApiClient.execute(request).optString("message", "Веб-пароль сохранён")
}
