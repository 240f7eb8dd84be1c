/*
 * Ad-reward settings; the defaults describe a disabled, two-per-day, one-GB reward setup.
 */
package com.velrafen.client

data class AdRewardsInfo(
    val enabled: Boolean = false,
    val provider: String = "yandex",
    val rewardGb: Double = 1.0,
    val dailyLimit: Int = 2,
    val cooldownSec: Int = 120,
    val note: String = ""
)
