/*
 * Turns a piece of text into one of three actions: sending it to another app, copying it to the
 * clipboard, or opening it as a URI. buttonHandle reads the share target from stored preferences
 * before it builds the send intent, so it must run in a coroutine. It reaches the system through
 * MainActivity.appContext, which must already be set.
 */
package com.sellavel.trackingprotector

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.first

enum class Actions {
    SHARE, COPY, OPEN, NONE;

    companion object {
        /**
         * Maps a stored integer back to an action by ordinal, so 1 gives COPY; an index outside
         * 0..3 throws.
         */
        fun fromIndex(index: Int): Actions = entries[index]
    }
}

// The actions that the settings dropdowns list; each one's position is its ordinal.
val ActionArray = arrayOf(Actions.SHARE, Actions.COPY, Actions.OPEN)

// The app that Share sends to until another package is set in Settings.
const val DefaultSharePackage = "com.google.android.gm"

suspend fun buttonHandle(text: String, action: Actions) {
    // Blank text, whitespace-only included, makes every action a no-op.
    if (text.isBlank()) return
    val context = MainActivity.appContext
    when (action) {
        Actions.SHARE -> {
            val sharePackage = PreferencesDatabase(context)
                .getPreference(PreferenceKeys.activeSharePackage, DefaultSharePackage).first()
            context.startActivity(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .setPackage(sharePackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        Actions.COPY -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("URL", text))
        Actions.OPEN -> context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(text)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        Actions.NONE -> {}
    }
}
