/*
 * Immutable set of banner text and link, promo and referral switches, and bonus amounts.
 */
package com.velrafen.client

/**
 * The banner defaults to off, while promo and referral default to on with bonuses 100.0 and 50.0.
 */
data class MarketingSettings(
    val bannerEnabled: Boolean = false,
    val bannerTitle: String = "",
    val bannerText: String = "",
    val bannerButton: String = "",
    val bannerUrl: String = "",
    val promoEnabled: Boolean = true,
    val referralEnabled: Boolean = true,
    val inviterBonus: Double = 100.0,
    val inviteeBonus: Double = 50.0
)
