/*
 * Immutable value holding a banner, promo and referral state, bonus amounts and ad rewards.
 */
package com.velrafen.client

/**
 * Defaults mean off: flags false, strings empty, bonuses zero.
 */
data class MarketingInfo(
    val banner: MarketingBanner = MarketingBanner(),
    val promoEnabled: Boolean = false,
    val referralEnabled: Boolean = false,
    val referralCode: String = "",
    val referralLink: String = "",
    val inviterBonus: Double = 0.0,
    val inviteeBonus: Double = 0.0,
    val referred: Boolean = false,
    val referredBy: String = "",
    val adRewards: AdRewardsInfo = AdRewardsInfo()
)
