/*
 * Provides the single auth_data preferences DataStore that holds the tokens.
 */
package com.ixlevia.photostudio.utils.config.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one instance per process.
 */
val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "auth_data"
)
