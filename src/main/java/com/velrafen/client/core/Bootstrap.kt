package com.velrafen.client.core

/**
 * Локальная версия bootstrap-списка (без сетевого обновления).
 */
object Bootstrap {

    const val DOMAIN_PM = "alpha.example"

    const val DOMAIN_HELPS = "beta.example"

    const val DOMAIN_SHROUD = "gamma.example"

    val FALLBACK_IPS: List<String> = listOf("203.0.113.10", "203.0.113.10", "203.0.113.20")

    val DOMAINS: List<String> = listOf("alpha.example", "beta.example", "gamma.example")

    /**
     * Setting for runs off the service's network: the system property velrafen.host ("host:port").
     * When set, the manifest is fetched from that host instead of DOMAINS and FALLBACK_IPS.
     */
    val LOCAL_HOST: String? get() = System.getProperty("velrafen.host")?.takeIf { it.isNotBlank() }

    fun domains(): List<String> = LOCAL_HOST?.let { listOf(it) } ?: DOMAINS

    fun fallbackIps(): List<String> = LOCAL_HOST?.let { listOf(it.substringBefore(':')) } ?: FALLBACK_IPS

    /** Публичный ключ cloud-deployer в формате X.509 SubjectPublicKeyInfo (Base64). */
    const val ECDSA_PUBLIC_DER_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhp4yNsXbigsYcKzY7ImSASEpneYkgziPq6d7d+YJt8YunZOPjcVlucMHtm5oNKkYnLAaMjn4QrcUfm0bDA5Ojg=="

    /** Таймаут одного кандидата, мс. */
    const val ENDPOINT_TIMEOUT_MS = 6000L

    const val MANIFEST_PATH = "/manifest.json"

    /** Разрешить http:// в fallback IP. */
    const val ALLOW_HTTP_FALLBACK = true
}
