/*
 * Sends a JSON POST that deletes one promo entry by id and returns the reply converted to
 * MarketingAdmin, running the blocking call on the IO dispatcher.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: удалить промо-запись по id. */
suspend fun ApiClient.adminPromoRemoveBlock(key: String, id: Int, baseUrl: String): MarketingAdmin =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("key", key).put("id", id)
        // Segments are appended after whatever path the canonical base already has.
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("promo").addPathSegment("remove").build()
        execute(
            Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build()).toMarketingAdmin()
    }
