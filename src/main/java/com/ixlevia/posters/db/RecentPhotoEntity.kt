/*
 * Room entity for one recent photo: two string paths, an insert_time used for ordering and
 * trimming, and a generated id.
 */
package com.ixlevia.posters.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class RecentPhotoEntity(
    @ColumnInfo(name = "preview_url") val photoPath: String,
    @ColumnInfo(name = "image_url") val photoUri: String,
    @ColumnInfo(name = "insert_time") val insertTime: Long
) {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
}
