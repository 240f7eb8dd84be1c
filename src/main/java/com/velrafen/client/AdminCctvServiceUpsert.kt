/*
 * Saves one CCTV service record for an admin and returns the parsed JSON reply from
 * ApiClient.execute unchanged. Every parameter is copied into a single JSON body, which is POSTed
 * to a path built under the canonicalized base URL. The work runs inside
 * withContext(Dispatchers.IO), so the network call does not block the suspending caller's thread.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Создание/обновление услуги CCTV: POST /api/app/admin/cctv/services.
suspend fun adminCctvServiceUpsertBlock(
    key: String, id: Int, extKey: String, clientName: String, clientContact: String,
    camerasLimit: Int, archiveDays: Int, price: Double, status: String,
    cctvUsername: String, note: String, baseUrl: String
): JSONObject = withContext(Dispatchers.IO) {
    // Each key is a snake_case wire name that matches one Kotlin parameter, and all eleven are
    // always sent.
    val payload = JSONObject()
        .put("key", key).put("id", id).put("ext_key", extKey)
        .put("client_name", clientName).put("client_contact", clientContact)
        .put("cameras_limit", camerasLimit).put("archive_days", archiveDays)
        .put("price", price).put("status", status)
        .put("cctv_username", cctvUsername).put("note", note)
    val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
        .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
        .addPathSegment("cctv").addPathSegment("services").build()
    ApiClient.execute(
        Request.Builder().url(url).post(payload.toString().toRequestBody(ApiClient.jsonType)).build()
    )
}
