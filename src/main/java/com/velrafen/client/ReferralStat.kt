/*
 * Immutable pair of a name and its invite count, both defaulted.
 */
package com.velrafen.client

data class ReferralStat(
    val name: String = "",
    val invites: Int = 0
)
