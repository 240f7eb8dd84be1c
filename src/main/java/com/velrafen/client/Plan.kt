/*
 * Immutable plan record; every field has a default, so it builds with no arguments.
 */
package com.velrafen.client

data class Plan(
    val id: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    val periodDays: Int = 0,
    val limitGb: Double = 0.0,
    val description: String = ""
)
