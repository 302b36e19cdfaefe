/*
 * Room DAO for recently used photos, read newest first by insert_time as a list or as LiveData;
 * addPhotoLimited combines the other three queries.
 */
package com.ixlevia.posters.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface RecentPhotoDao {
    @Query("SELECT * FROM recentphotoentity ORDER BY insert_time DESC")
    fun getAll(): List<RecentPhotoEntity>

    @Query("SELECT * FROM recentphotoentity ORDER BY insert_time DESC")
    fun observeAll(): LiveData<List<RecentPhotoEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPhoto(photoEntity: RecentPhotoEntity)

    // Drops the oldest entry once more than six photos are stored, then inserts the new one.
    @Transaction
    fun addPhotoLimited(photo: RecentPhotoEntity) {
        val allPhoto = getAll()
        // With seven or more rows one is removed before the insert, so the table levels off at
        // seven entries.
        if (allPhoto.size > 6) {
            deleteOldest()
        }
        insertPhoto(photo)
    }

    /**
     * Every row sharing the smallest insert_time is removed, so ties delete more than one.
     */
    @Query("DELETE FROM recentphotoentity WHERE insert_time = (SELECT MIN(insert_time) FROM recentphotoentity)")
    fun deleteOldest()
}
