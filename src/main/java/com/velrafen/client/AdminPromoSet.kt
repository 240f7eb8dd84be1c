/*
 * Sends a JSON POST that switches one promo entry on or off by id and returns the reply converted
 * to MarketingAdmin, running the blocking call on the IO dispatcher.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Admin: вкл/выкл промо-запись по id. */
suspend fun ApiClient.adminPromoSetBlock(key: String, id: Int, enabled: Boolean, baseUrl: String): MarketingAdmin =
    withContext(Dispatchers.IO) {
        // The enabled flag is sent as a JSON boolean, alongside the admin key and id.
        val body = JSONObject().put("key", key).put("id", id).put("enabled", enabled)
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("promo").addPathSegment("set").build()
        execute(
            Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build()).toMarketingAdmin()
    }
