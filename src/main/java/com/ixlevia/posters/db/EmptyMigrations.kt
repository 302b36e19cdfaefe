/*
 * Holds one shared empty array of Room schema migrations for callers.
 */
package com.ixlevia.posters.db

import androidx.room.migration.Migration

object EmptyMigrations {
    private val EMPTY_MIGRATIONS = emptyArray<Migration>()

    fun getMigrations() = EMPTY_MIGRATIONS
}
