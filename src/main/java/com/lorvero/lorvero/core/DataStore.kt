package com.lorvero.lorvero.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** AuthStore 专用（登出时整库 clear）。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
