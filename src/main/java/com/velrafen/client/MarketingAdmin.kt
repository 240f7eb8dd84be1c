/*
 * Groups marketing settings, promo codes and referral totals, with every field defaulting empty.
 */
package com.velrafen.client

data class MarketingAdmin(
    val settings: MarketingSettings = MarketingSettings(),
    val promos: List<PromoCode> = emptyList(),
    val referralTotal: Int = 0,
    val referralTop: List<ReferralStat> = emptyList()
)
