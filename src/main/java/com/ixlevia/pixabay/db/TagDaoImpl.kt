/*
 * Room-backed store for search tags in the tag table, keyed by the tag text. insert and deleteTag
 * run blocking in writable transactions through performBlocking. getAll returns LiveData listing
 * tags newest first, re-queried whenever the tag table is invalidated. Because the text is the
 * primary key, saving an existing tag replaces it.
 */
package com.ixlevia.pixabay.db

import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import storage.SearchTagEntity
import storage.TagDao

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TagDaoImpl(
  __db: RoomDatabase,
) : TagDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfSearchTagEntity: EntityInsertAdapter<SearchTagEntity>

  private val __deletionAdapterOfSearchTagEntity: EntityDeleteOrUpdateAdapter<SearchTagEntity>

  init {
    this.__db = __db
    this.__insertionAdapterOfSearchTagEntity = object : EntityInsertAdapter<SearchTagEntity>() {
      // Inserting "cat" twice leaves one row, carrying the modified value of the second insert, so
      // a repeated search moves to the top of getAll.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tag` (`tag`,`modified`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchTagEntity) {
        statement.bindText(1, entity.tag)
        statement.bindLong(2, entity.modified)
      }
    }
    // Matches rows by the key column alone; modified is not bound.
    this.__deletionAdapterOfSearchTagEntity = object : EntityDeleteOrUpdateAdapter<SearchTagEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `tag` WHERE `tag` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SearchTagEntity) {
        statement.bindText(1, entity.tag)
      }
    }
  }

  /**
   * Binds the exact string. The column has no declared collation, so the match is case-sensitive,
   * and a tag that is absent deletes nothing.
   */
  public override fun deleteTag(tag: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM tag WHERE tag=?")
    try {
      _stmt.bindText(1, tag)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The whole vararg batch is written in one transaction through the insertion adapter; an empty
   * call writes nothing.
   */
  public override fun insert(vararg tags: SearchTagEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertionAdapterOfSearchTagEntity.insert(_connection, tags)
  }

  /**
   * Re-runs whenever the tag table is invalidated, for example after insert or deleteTag, and
   * returns an empty list when there are no tags.
   */
  public override fun getAll(): LiveData<List<SearchTagEntity>> {
    val _sql: String = "SELECT * FROM tag ORDER BY modified DESC"
    return __db.invalidationTracker.createLiveData(
      tableNames = arrayOf<String>("tag"),
      inTransaction = false
    ) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once; a missing column throws before any row is read.
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _result: MutableList<SearchTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SearchTagEntity
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          _item = SearchTagEntity(_tmpTag,_tmpModified)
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
     * No type converters are needed, because tag and modified map directly to String and Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
