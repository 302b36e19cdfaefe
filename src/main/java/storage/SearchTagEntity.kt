package storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved Pixabay search tag; modified orders the tag list. */
@Entity(tableName = "tag")
data class SearchTagEntity(
    @PrimaryKey val tag: String,
    val modified: Long
)
