/*
 * Immutable service request record with client details, service code, comments and creation time;
 * status defaults to pending.
 */
package com.velrafen.client

data class ServiceRequestItem(
	val id: Int = 0,
	val clientId: Int = 0,
	val extKey: String = "",
	val clientName: String = "",
	val clientContact: String = "",
	val serviceCode: String = "",
	val status: String = "pending",
	val comment: String = "",
	val adminNote: String = "",
	val createdAt: Long = 0,
)
