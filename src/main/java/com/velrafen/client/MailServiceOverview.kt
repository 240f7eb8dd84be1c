/*
 * Groups plans and domains with two base strings, all defaulting to empty.
 */
package com.velrafen.client

data class MailServiceOverview(
    val plans: List<MailPlan> = emptyList(),
    val domains: List<MailServiceDomain> = emptyList(),
    val mailBase: String = "",
    val webmail: String = "",
)
