package com.velrafen.client

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/** Holds the data string of the last intent that carried one. */
object DeepLinks {
    val pendingLink = MutableStateFlow<String?>(null)

    /** Client id from an intent opened with pm_open=support. */
    val openSupport = MutableStateFlow<Int?>(null)

    fun handle(intent: Intent?) {
        val data = intent?.dataString
        // A null data string keeps the previous link rather than clearing it.
        if (data != null) pendingLink.value = data
        if (intent?.getStringExtra("pm_open") == "support") {
            // A missing pm_client_id extra yields 0.
            openSupport.value = intent.getIntExtra("pm_client_id", 0)
        }
    }

    /** Keeps the support page for the collector that starts after the next login. */
    fun requestSupportAfterLogin(page: Int?) {
        openSupport.value = page
    }
}
