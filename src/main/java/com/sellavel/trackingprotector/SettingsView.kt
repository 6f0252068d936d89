package com.sellavel.trackingprotector

import androidx.datastore.preferences.core.Preferences

suspend fun saveTrimmedPreference(
    settings: PreferencesDatabase,
    prefKey: Preferences.Key<String>,
    newValue: String
) {
    // Whitespace-only input is stored as an empty string, not skipped.
    val trimmedValue = newValue.trim()
    settings.setPreference(prefKey, trimmedValue)
}
