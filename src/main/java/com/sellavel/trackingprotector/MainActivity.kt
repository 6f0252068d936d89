/*
 * Hosts the whole app in one activity and switches between the main screen and the settings screen
 * through a single remembered flag, which each screen flips by callback.
 */
package com.sellavel.trackingprotector

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    companion object {
        // The application context, for code that runs outside a composable's or activity's reach.
        lateinit var appContext: Context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is composed, so handlers called from either screen can use
        // appContext; as a lateinit, reading it earlier throws.
        appContext = applicationContext
        setContent {
            MaterialTheme {
                var showSettings by remember { mutableStateOf(false) }
                if (showSettings) {
                    SettingsView(onExitSettings = { showSettings = false })
                } else {
                    MainView(onOpenSettings = { showSettings = true })
                }
            }
        }
    }
}
