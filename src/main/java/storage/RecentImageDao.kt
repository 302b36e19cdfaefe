/*
 * Room generates the queries. Calling trimOldImages after insert keeps only the 50 most recently
 * modified rows.
 */
package storage

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Recently picked Pixabay images, newest first. */
@Dao
interface RecentImageDao {
    /**
     * Rows are matched by preview_url, so a row that shares its preview url with a kept row
     * survives as well.
     */
    @Query("DELETE FROM recent_image WHERE preview_url NOT IN (SELECT preview_url FROM recent_image ORDER BY modified DESC LIMIT 50)")
    fun trimOldImages()

    @Delete
    fun delete(vararg tags: ImageEntity)

    /**
     * REPLACE overwrites the row with the same id, so picking an image again moves it up through a
     * newer modified value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg tags: ImageEntity)

    @Query("SELECT * FROM recent_image ORDER BY modified DESC")
    fun getAll(): LiveData<List<ImageEntity>>
}
