/*
 * Posts the old and new password as JSON to the api/v1/password path under the mail base URL,
 * sends a bearer token header, and returns the server's message text.
 */
package com.velrafen.client

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun mailChangePasswordBlock(
    oldPassword: String,
    newPassword: String,
    mailBaseUrl: String,
    token: String,
): String {
    val payload = JSONObject()
        .put("old_password", oldPassword)
        .put("new_password", newPassword)
    val url = ApiClient.canonicalBase(mailBaseUrl).toHttpUrl().newBuilder()
        .addPathSegments("api/v1/password")
        .build()
    val body = ApiClient.execute(
        Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody(ApiClient.jsonType))
            .header("Authorization", "Bearer $token")
            .build()
    )
    // A fixed fallback text is returned when the response has no message field.
    return body.optString("message", "Пароль изменён")
}
