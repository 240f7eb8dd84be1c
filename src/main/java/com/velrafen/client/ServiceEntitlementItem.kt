/*
 * Immutable record tying a client and service code to status and paid-until; status defaults to
 * inactive.
 */
package com.velrafen.client

data class ServiceEntitlementItem(
	val clientId: Int = 0,
	val extKey: String = "",
	val serviceCode: String = "",
	val status: String = "inactive",
	val paidUntil: Long = 0,
	val price: Double = 0.0,
	val grantedBy: String = "",
	val note: String = "",
)
