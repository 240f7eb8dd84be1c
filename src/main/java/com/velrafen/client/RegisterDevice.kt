/*
 * Posts the key, the device id and a fixed platform value to api/app/device on the given base,
 * with no failover. The parsed reply comes back as it is, for the caller to read.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Register a device for this key: POST /api/app/device */
suspend fun ApiClient.registerDeviceBlock(key: String, deviceId: String, baseUrl: String): JSONObject =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("key", key).put("device_id", deviceId).put("platform", "android")
        val url = ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("device").build()
        // Nothing in the reply is checked here, so callers must handle missing fields themselves.
        ApiClient.execute(
            okhttp3.Request.Builder().url(url).post(body.toString().toRequestBody(ApiClient.jsonType)).build()
        )
    }
