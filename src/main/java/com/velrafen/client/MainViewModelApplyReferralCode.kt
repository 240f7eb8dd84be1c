/*
 * Submits a referral code and replaces marketing info only when the reply carries some. It then
 * emits the message and calls refresh; failures emit a fallback text.
 */
package com.velrafen.client

internal suspend fun MainViewModel.applyReferralCode(currentKey: String, clean: String) {
    try {
        val (message, info) = ApiClient.applyReferralCode(currentKey, _baseUrl.value, clean)
        if (info != null) _marketing.value = info
        emit(message)
        refresh()
    } catch (e: Exception) {
        emit(e.message?.ifBlank { "Не удалось применить код" } ?: "Не удалось применить код")
    } finally {
        _marketingBusy.value = false
    }
}
