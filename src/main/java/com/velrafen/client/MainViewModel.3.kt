package com.velrafen.client

// Manifest refresh interval: 5 minutes
private const val MANIFEST_REFRESH_MS = 5 * 60_000L
