package com.velrafen.client.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the address in the browser (a view intent); from a non-activity context in a new task. */
fun Context.openUrl(url: String) {
    runCatching {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
