/*
 * Fetches the server list by GET, with the admin key as a query parameter, on the IO dispatcher,
 * and converts the JSON reply with toServersInfo.
 */
package com.velrafen.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** Список серверов (GET). */
suspend fun ApiClient.adminServersBlock(baseUrl: String, key: String): ServersInfo =
    withContext(Dispatchers.IO) {
        val url = canonicalBase(baseUrl).toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("app").addPathSegment("admin")
            .addPathSegment("servers").addQueryParameter("key", key).build()
        execute(Request.Builder().url(url).get().build()).toServersInfo()
    }
