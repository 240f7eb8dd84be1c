/*
 * Redeems a promo code, storing any returned marketing info, emitting the message and refreshing.
 */
package com.velrafen.client

suspend fun MainViewModel.redeemPromo(currentKey: String, clean: String) {
    try {
        val (message, info) = ApiClient.redeemPromo(currentKey, _baseUrl.value, clean)
        if (info != null) _marketing.value = info
        emit(message)
        refresh()
    } catch (error: Exception) {
        // Fixed text replaces a null or blank error message.
        emit(error.message?.takeIf { it.isNotBlank() } ?: "Не удалось применить промокод")
    } finally {
        _marketingBusy.value = false
    }
}
