/*
 * Wraps the process-wide settings DataStore in typed reads and writes keyed by PreferenceKeys.
 */
package com.sellavel.trackingprotector

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One DataStore for the settings file in the whole process.
internal val Context.settingsDataStore by preferencesDataStore(name = "settings")

class PreferencesDatabase(context: Context) {
    private val dataStore = context.settingsDataStore

    // Emits the stored value, or default while the key is absent, and emits again after every
    // change to the file; callers take first() for a one-off read.
    fun <T> getPreference(key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore.data.map { it[key] ?: default }

    suspend fun <T> updateOrCreatePreference(key: Preferences.Key<T>, value: T) {
        // edit suspends until the change is written, so a read afterwards sees it.
        dataStore.edit { it[key] = value }
    }
}

/**
 * The four action keys store an Actions ordinal, as the tests check.
 */
object PreferenceKeys {
    val activeSharePackage = stringPreferencesKey("active_share_package")
    val clickAction = intPreferencesKey("click_action")
    val doubleClickAction = intPreferencesKey("double_click_action")
    val longPressAction = intPreferencesKey("long_press_action")
    val dragAction = intPreferencesKey("drag_action")
    val previewSize = intPreferencesKey("preview_size")
}
