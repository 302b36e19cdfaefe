/*
 * Room-backed store for recently viewed images in the recent_image table. Each write runs blocking
 * through performBlocking in a writable transaction. getAll instead returns LiveData that runs its
 * query off the caller and re-runs it whenever recent_image is invalidated. Inserting an image
 * whose id already exists replaces that row. trimOldImages caps the table by recency of modified.
 */
package com.ixlevia.pixabay.db

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import storage.ImageEntity
import storage.RecentImageDao

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RecentImageDaoImpl(
  __db: RoomDatabase,
) : RecentImageDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it supplies the SQL and binds one entity per
   * row.
   */
  private val __insertionAdapterOfImageEntity: EntityInsertAdapter<ImageEntity>

  init {
    this.__db = __db
    this.__insertionAdapterOfImageEntity = object : EntityInsertAdapter<ImageEntity>() {
      // INSERT OR REPLACE overwrites a row with the same id, so saving an image again updates its
      // modified time and moves it to the top of getAll.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recent_image` (`id`,`preview_url`,`image_url`,`search_query`,`modified`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ImageEntity) {
        // The Int id is widened for binding; getAll narrows it back with toInt, so Int ids
        // round-trip unchanged.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.previewUrl)
        statement.bindText(3, entity.imageUrl)
        statement.bindText(4, entity.searchQuery)
        statement.bindLong(5, entity.modified)
      }
    }
  }

  // Keeps only the 50 most recently modified images
  public override fun trimOldImages(): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM recent_image WHERE preview_url NOT IN (SELECT preview_url FROM recent_image ORDER BY modified DESC LIMIT 50)")
    // The subquery keeps the preview_url values of the 50 rows with the highest modified, and
    // every other row is deleted. For example, with 53 rows and distinct URLs, the 3 oldest go. A
    // row whose preview_url matches a kept row survives, so more than 50 rows can remain. The
    // finally block closes the statement even if step throws.
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the given images by id inside a writable transaction.
   */
  public override fun delete(vararg tags: ImageEntity): Unit = performBlocking(__db, false, true) { _connection ->
    for (tag in tags) {
      // One statement is prepared per entity, all inside the same transaction, so the deletes
      // commit together. An empty argument list deletes nothing.
      val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM recent_image WHERE id = ?")
      try {
        // Only the id is bound; the entity's other fields play no part in matching.
        _stmt.bindLong(1, tag.id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All entities are written in one writable transaction, so an exception partway stops the batch
   * before it commits.
   */
  public override fun insert(vararg tags: ImageEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertionAdapterOfImageEntity.insert(_connection, tags)
  }

  /**
   * The query runs when the LiveData is observed and again after each invalidation of
   * recent_image. Rows come newest first by modified.
   */
  public override fun getAll(): LiveData<List<ImageEntity>> {
    val _sql: String = "SELECT * FROM recent_image ORDER BY modified DESC"
    return __db.invalidationTracker.createLiveData(
      tableNames = arrayOf<String>("recent_image"),
      inTransaction = false
    ) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once, before the loop; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "preview_url")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "search_query")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _result: MutableList<ImageEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: ImageEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPreviewUrl: String
          _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpSearchQuery: String
          _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          _item = ImageEntity(_tmpId,_tmpPreviewUrl,_tmpImageUrl,_tmpSearchQuery,_tmpModified)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps to a String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
