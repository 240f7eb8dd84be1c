/*
 * Provisions a mail session. It builds a JSON body from the key, the normalised address and the
 * plan id, posts it to api/mail/provision under the canonical base, and maps the reply to a
 * MailSession through toMailSession.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailSession
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/mail/provision */
@Suppress("unused")
internal suspend fun mailProvisionBlock(key: String, address: String, planId: Int, baseUrl: String): MailSession {
    val body = JSONObject().put("key", key).put("address", address.trim().lowercase()).put("plan_id", planId)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder().addPathSegment("api").addPathSegment("mail").addPathSegment("provision").build()
    val req = Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
    return ApiClient.execute(req).toMailSession()
}
