/*
 * Fetches the admin mail service overview with a GET to api/app/admin/mail/overview on the
 * canonical base URL, with the key as a query parameter, and maps the JSON reply through
 * toMailServiceOverview.
 */
package com.velrafen.client

import com.velrafen.client.ApiClient.toMailServiceOverview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * The request runs inside withContext(Dispatchers.IO), so callers may use it from any coroutine
 * context.
 */
suspend fun adminMailOverviewBlock(baseUrl: String, key: String): MailServiceOverview = withContext(Dispatchers.IO) {
    ApiClient.execute(
        Request.Builder().url(
            ApiClient.canonicalBase(baseUrl).toHttpUrl().newBuilder()
                .addPathSegment("api").addPathSegment("app").addPathSegment("admin").addPathSegment("mail")
                .addPathSegment("overview").addQueryParameter("key", key).build()
        ).get().build()
    ).toMailServiceOverview()
}
