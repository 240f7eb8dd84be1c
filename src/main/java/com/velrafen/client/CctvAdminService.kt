/*
 * One service record holding client details, camera limit, archive days and price; status defaults
 * to "pending", other fields default to empty or zero.
 */
package com.velrafen.client

data class CctvAdminService(
    val id: Int = 0, val clientExtKey: String = "",
    val clientName: String = "", val clientContact: String = "",
    val camerasLimit: Int = 0, val archiveDays: Int = 0,
    val price: Double = 0.0, val status: String = "pending",
    val cctvUsername: String = "", val note: String = "",
)
