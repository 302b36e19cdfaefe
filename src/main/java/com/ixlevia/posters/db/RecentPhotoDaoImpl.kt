/*
 * Implements RecentPhotoDao against a RoomDatabase by running each query on a connection obtained
 * through performBlocking, whose two flags mark the call as read-only and as running in a
 * transaction. Writes use a transaction, while getAll is read-only without one. addPhotoLimited
 * opens one write transaction and then runs the interface's default body, so its getAll,
 * deleteOldest and insertPhoto calls happen inside that transaction. observeAll instead hands its
 * query to the invalidation tracker, which reruns it when the recentphotoentity table changes.
 */
package com.ixlevia.posters.db

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class RecentPhotoDaoImpl(
  __db: RoomDatabase,
) : RecentPhotoDao {
  private val __db: RoomDatabase
  private val __insertionAdapter: EntityInsertAdapter<RecentPhotoEntity>

  init {
    this.__db = __db
    this.__insertionAdapter = object : EntityInsertAdapter<RecentPhotoEntity>() {
      // INSERT OR REPLACE matches the REPLACE conflict strategy on insertPhoto: a row with the
      // same id is overwritten.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `RecentPhotoEntity` (`preview_url`,`image_url`,`insert_time`,`id`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecentPhotoEntity) {
        val _tmpPhotoPath: String = entity.photoPath
        statement.bindText(1, _tmpPhotoPath)
        val _tmpPhotoUri: String = entity.photoUri
        statement.bindText(2, _tmpPhotoUri)
        val _tmpInsertTime: Long = entity.insertTime
        statement.bindLong(3, _tmpInsertTime)
        val _tmpId: Int? = entity.id
        // A null id is bound as NULL so SQLite generates the key for a new photo.
        if (_tmpId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpId.toLong())
        }
      }
    }
  }

  /**
   * Prepares and steps a statement once, closing it even when the step throws; used for the
   * delete, which returns no rows.
   */
  private fun executeSql(query: String, connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = connection.prepare(query)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resolves each column index by name before reading, so a missing column throws instead of
   * reading the wrong field; each row becomes an entity whose nullable id is set after
   * construction.
   */
  private fun queryAllPhotos(query: String, connection: SQLiteConnection):
      List<RecentPhotoEntity> {
    val _stmt: SQLiteStatement = connection.prepare(query)
    try {
      val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "preview_url")
      val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "image_url")
      val _columnIndexOfInsertTime: Int = getColumnIndexOrThrow(_stmt, "insert_time")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _result: MutableList<RecentPhotoEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecentPhotoEntity
        val _tmpPhotoPath: String
        _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
        val _tmpPhotoUri: String
        _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
        val _tmpInsertTime: Long
        _tmpInsertTime = _stmt.getLong(_columnIndexOfInsertTime)
        _item = RecentPhotoEntity(_tmpPhotoPath,_tmpPhotoUri,_tmpInsertTime)
        if (_stmt.isNull(_columnIndexOfId)) {
          _item.id = null
        } else {
          _item.id = _stmt.getLong(_columnIndexOfId).toInt()
        }
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same row mapping as queryAllPhotos, used for the LiveData query.
   */
  private fun queryObservedPhotos(query: String, connection: SQLiteConnection):
      List<RecentPhotoEntity> {
    val _stmt: SQLiteStatement = connection.prepare(query)
    try {
      val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "preview_url")
      val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "image_url")
      val _columnIndexOfInsertTime: Int = getColumnIndexOrThrow(_stmt, "insert_time")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _result: MutableList<RecentPhotoEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RecentPhotoEntity
        val _tmpPhotoPath: String
        _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
        val _tmpPhotoUri: String
        _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
        val _tmpInsertTime: Long
        _tmpInsertTime = _stmt.getLong(_columnIndexOfInsertTime)
        _item = RecentPhotoEntity(_tmpPhotoPath,_tmpPhotoUri,_tmpInsertTime)
        if (_stmt.isNull(_columnIndexOfId)) {
          _item.id = null
        } else {
          _item.id = _stmt.getLong(_columnIndexOfId).toInt()
        }
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun insertPhotoEntity(photo: RecentPhotoEntity, connection: SQLiteConnection) {
    __insertionAdapter.insert(connection, photo)
  }

  /**
   * Calls the interface's default addPhotoLimited, which holds the trim-and-insert steps.
   */
  private fun trimAndAddPhoto(photo: RecentPhotoEntity) {
    super.addPhotoLimited(photo)
  }

  public override fun deleteOldest() {
    performBlocking(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM recentphotoentity WHERE insert_time = (SELECT MIN(insert_time) FROM recentphotoentity)"
      executeSql(_sql, _connection)
    }
  }

  public override fun addPhotoLimited(photo: RecentPhotoEntity) {
    // The third argument opens a write transaction around the whole trim-and-insert sequence.
    performBlocking(__db, false, true) {
      trimAndAddPhoto(photo)
    }
  }

  /**
   * The false argument keeps the query out of a transaction; the list is recomputed whenever the
   * tracker sees the table change.
   */
  public override fun observeAll(): LiveData<List<RecentPhotoEntity>> = __db.invalidationTracker.createLiveData(arrayOf("recentphotoentity"), false) { _connection ->
      val _sql: String = "SELECT * FROM recentphotoentity ORDER BY insert_time DESC"
      return@createLiveData queryObservedPhotos(_sql, _connection)
  }

  public override fun insertPhoto(photoEntity: RecentPhotoEntity) {
    performBlocking(__db, false, true) { _connection ->
      insertPhotoEntity(photoEntity, _connection)
    }
  }

  public override fun getAll(): List<RecentPhotoEntity> = performBlocking(__db, true, false) { _connection ->
      val _sql: String = "SELECT * FROM recentphotoentity ORDER BY insert_time DESC"
      return@performBlocking queryAllPhotos(_sql, _connection)
  }

  /**
   * No type converters are needed for these columns.
   */
  public companion object {
    public fun requiredConverters(): List<KClass<*>> = emptyList()
  }
}
