/*
 * Room access to the tag table; Room re-emits the LiveData list whenever rows change.
 */
package storage

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Saved Pixabay search tags, most recently used first. */
@Dao
interface TagDao {
    @Query("DELETE FROM tag WHERE tag=?")
    fun deleteTag(tag: String)

    /**
     * A saved tag inserted again with a later modified replaces its row and moves to the front.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg tags: SearchTagEntity)

    @Query("SELECT * FROM tag ORDER BY modified DESC")
    fun getAll(): LiveData<List<SearchTagEntity>>
}
