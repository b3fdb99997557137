/*
 * Stores three on/off settings in the settings DataStore, exposing each as a Flow with a fallback
 * for a never-written key and changing it through a suspending setter.
 */
package com.privarix.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The settings file; the delegate keeps one DataStore per process, as DataStore requires. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {
    private val voiceEnabledKey = booleanPreferencesKey("voice_enabled")
    private val listeningKey = booleanPreferencesKey("listening_active")
    private val screenReaderCompatKey = booleanPreferencesKey("screen_reader_compat")

    // Each flow maps the whole snapshot, so it re-emits whenever any key changes, even if its own
    // value stays the same.
    val voiceEnabled: Flow<Boolean> = context.dataStore.data.map { it[voiceEnabledKey] ?: false }
    val listeningActive: Flow<Boolean> = context.dataStore.data.map { it[listeningKey] ?: false }
    // Falls back to true, unlike the other two, until the key is first written.
    val screenReaderCompat: Flow<Boolean> = context.dataStore.data.map { it[screenReaderCompatKey] ?: true }

    // Suspends until the edit is written; a failed write throws here.
    suspend fun setVoiceEnabled(enabled: Boolean) {
        context.dataStore.edit { it[voiceEnabledKey] = enabled }
    }

    suspend fun setListeningActive(active: Boolean) {
        context.dataStore.edit { it[listeningKey] = active }
    }

    suspend fun setScreenReaderCompat(enabled: Boolean) {
        context.dataStore.edit { it[screenReaderCompatKey] = enabled }
    }
}
