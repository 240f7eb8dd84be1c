package com.velrafen.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity holds the same intent, which was handled when it was first created.
        if (savedInstanceState == null) DeepLinks.handle(intent)
        setContent { ProxyManagerRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent return it, not the launch one.
        setIntent(intent)
        DeepLinks.handle(intent)
    }
}
