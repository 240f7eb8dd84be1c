package com.velrafen.client

/**
 * A no-argument instance holds no clients or plans and a default AdminStats.
 */
data class AdminClients(
    val clients: List<AdminClient> = emptyList(),
    val stats: AdminStats = AdminStats(),
    val plans: List<Plan> = emptyList(),
)
