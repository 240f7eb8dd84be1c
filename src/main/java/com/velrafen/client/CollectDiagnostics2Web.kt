package com.velrafen.client

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/** Загружает страницу по url через переданный клиент для диагностики. */
internal suspend fun collectDiagnostics2Web(
    scope: CoroutineScope,
    directHttp: OkHttpClient,
    url: String,
): String = MainViewModelCollectDiagnostics2.fetchWeb(scope, directHttp, url)
