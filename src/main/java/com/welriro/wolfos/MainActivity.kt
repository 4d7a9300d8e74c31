package com.welriro.wolfos

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welriro.wolfos.ui.root.AppRoot

class MainActivity : AppCompatActivity() {
    // Destination requested by the launching intent; cleared once AppRoot has consumed it.
    private var opensOn: String? by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so the first frames are already drawn edge-to-edge.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // If the extra is missing or the intent is null, opensOn stays null.
        opensOn = intent?.getStringExtra(EXTRA_DESTINATION)
        setContent {
            AppRoot(
                opensOn = opensOn,
                onOpened = { opensOn = null }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A repeat launch may name a new destination.
        setIntent(intent)
        // Assigning the state recomposes AppRoot with the new destination. A repeat launch without
        // the extra sets it back to null.
        opensOn = intent.getStringExtra(EXTRA_DESTINATION)
    }

    companion object {
        /** Intent extra naming the route to open on launch. */
        const val EXTRA_DESTINATION = "com.welriro.wolfos.extra.DESTINATION"
    }
}
