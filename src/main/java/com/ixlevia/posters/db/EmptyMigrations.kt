package com.ixlevia.posters.db

import migrations.b_2

object EmptyMigrations {
    /**
     * One shared empty array is returned on every call.
     */
    private val EMPTY_MIGRATIONS = emptyArray<b_2>()

    fun getMigrations() = EMPTY_MIGRATIONS
}
