/*
 * Immutable catalog entry pairing offer fields with status, paid-until and pending-request fields.
 */
package com.velrafen.client

/**
 * Defaults describe an enabled, inactive 30-day offer whose status is none.
 */
data class ServiceCatalogItem(
	val code: String = "",
	val title: String = "",
	val description: String = "",
	val price: Double = 0.0,
	val periodDays: Int = 30,
	val enabled: Boolean = true,
	val active: Boolean = false,
	val status: String = "none",
	val paidUntil: Long = 0,
	val requestPending: Boolean = false,
	val requestId: Int = 0,
	val note: String = "",
)
