/*
 * Service status, limits, price and login, without the id or client details.
 */
package com.velrafen.client

data class CctvServiceInfo(
    val status: String = "", val camerasLimit: Int = 0,
    val archiveDays: Int = 0, val price: Double = 0.0,
    val cctvUsername: String = "", val note: String = "",
)
