/*
 * Declares Room queries over the dimensions and dimension_categories tables: flows that re-emit
 * when those tables change, suspend single-value reads, and blocking inserts and updates that
 * replace rows on key conflict.
 */
package com.ixlevia.posters.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.posters.model.StyleDimension
import app.posters.model.StyleDimensionCategory
import app.posters.model.StyleDimensionCategoryName
import kotlinx.coroutines.flow.Flow

@Dao
interface DimensionDao {
    /**
     * The category query and the dimension lookup it triggers run in one transaction, so both read
     * the same state.
     */
    @Transaction
    @Query("SELECT * FROM dimension_categories")
    fun observeCategoriesWithDimensions(): Flow<List<StyleDimensionCategory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCategories(vararg categories: StyleDimensionCategoryName)

    /**
     * Throws when no row has the id, since the return type is non-null.
     */
    @Query("SELECT * FROM dimensions WHERE id=:id")
    suspend fun getDimensionById(id: Int): StyleDimension

    @Query("SELECT * FROM dimensions ORDER BY lastTimeUsed DESC LIMIT :limit")
    fun observeRecentDimensions(limit: Int): Flow<List<StyleDimension>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDimensions(vararg dimensions: StyleDimension)

    @Query("SELECT count(*) FROM dimensions")
    suspend fun getDimensionCount(): Int

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateDimension(dimension: StyleDimension)
}
