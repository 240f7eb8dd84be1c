/*
 * Creates a promo code through the admin API, stores the returned marketing data and emits the
 * server's message.
 */
package com.velrafen.client

internal suspend fun MainViewModel.createPromoAction(
    currentKey: String,
    code: String,
    amount: Double,
    maxUses: Int,
    days: Int,
) {
    try {
        val result = ApiClient.adminPromoCreate(currentKey, _baseUrl.value, code, amount, maxUses, days)
        _adminMarketing.value = result.second
        emit(result.first)
    } catch (e: Exception) {
        // A null or blank exception message falls back to the fixed text.
        emit(e.message?.ifBlank { null } ?: "Не удалось создать промокод")
    } finally {
        // Runs after success and failure alike, so the busy flag is always cleared.
        _adminBusy.value = false
    }
}
