package storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Pixabay image the user picked, kept in recent_image; modified orders the list. */
@Entity(tableName = "recent_image")
data class ImageEntity(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "preview_url") val previewUrl: String,
    @ColumnInfo(name = "image_url") val imageUrl: String,
    @ColumnInfo(name = "search_query") val searchQuery: String,
    val modified: Long
)
