package com.ixlevia.photostudio.db.gradient

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import gradient2.GradientDao
import gradient2.GradientEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GradientDaoImpl(
  __db: RoomDatabase,
) : GradientDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfGradientEntity: EntityInsertAdapter<GradientEntity>

  private val __deleteAdapterOfGradientEntity: EntityDeleteOrUpdateAdapter<GradientEntity>

  private val __updateAdapterOfGradientEntity: EntityDeleteOrUpdateAdapter<GradientEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGradientEntity = object : EntityInsertAdapter<GradientEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `gradient` (`id`,`angle`,`colors`,`widthDivider`,`heightDivider`,`tileMode`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, `value`: GradientEntity) {
        if (`value`.id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, `value`.id)
        }
        statement.bindLong(2, `value`.angle.toLong())
        statement.bindText(3, `value`.colors)
        statement.bindLong(4, `value`.widthDivider.toLong())
        statement.bindLong(5, `value`.heightDivider.toLong())
        statement.bindLong(6, `value`.tileMode.toLong())
      }
    }
    this.__deleteAdapterOfGradientEntity = object : EntityDeleteOrUpdateAdapter<GradientEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `gradient` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, `value`: GradientEntity) {
        if (`value`.id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, `value`.id)
        }
      }
    }
    this.__updateAdapterOfGradientEntity = object : EntityDeleteOrUpdateAdapter<GradientEntity>()
        {
      protected override fun createQuery(): String = "UPDATE OR ABORT `gradient` SET `id` = ?,`angle` = ?,`colors` = ?,`widthDivider` = ?,`heightDivider` = ?,`tileMode` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, `value`: GradientEntity) {
        if (`value`.id == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, `value`.id)
        }
        statement.bindLong(2, `value`.angle.toLong())
        statement.bindText(3, `value`.colors)
        statement.bindLong(4, `value`.widthDivider.toLong())
        statement.bindLong(5, `value`.heightDivider.toLong())
        statement.bindLong(6, `value`.tileMode.toLong())
        if (`value`.id == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, `value`.id)
        }
      }
    }
  }

  public override fun delete(gradientEntity: GradientEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfGradientEntity.handle(_connection, gradientEntity)
  }

  public override fun insert(gradientEntity: GradientEntity): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGradientEntity.insertAndReturnId(_connection, gradientEntity)
    _result
  }

  public override fun update(gradientEntity: GradientEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfGradientEntity.handle(_connection, gradientEntity)
  }

  public override fun getAll(): List<GradientEntity> {
    val _sql: String = "SELECT * FROM gradient ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfColors: Int = getColumnIndexOrThrow(_stmt, "colors")
        val _columnIndexOfWidthDivider: Int = getColumnIndexOrThrow(_stmt, "widthDivider")
        val _columnIndexOfHeightDivider: Int = getColumnIndexOrThrow(_stmt, "heightDivider")
        val _columnIndexOfTileMode: Int = getColumnIndexOrThrow(_stmt, "tileMode")
        val _result: MutableList<GradientEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GradientEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpAngle: Int
          _tmpAngle = _stmt.getLong(_columnIndexOfAngle).toInt()
          val _tmpColors: String
          _tmpColors = _stmt.getText(_columnIndexOfColors)
          val _tmpWidthDivider: Int
          _tmpWidthDivider = _stmt.getLong(_columnIndexOfWidthDivider).toInt()
          val _tmpHeightDivider: Int
          _tmpHeightDivider = _stmt.getLong(_columnIndexOfHeightDivider).toInt()
          val _tmpTileMode: Int
          _tmpTileMode = _stmt.getLong(_columnIndexOfTileMode).toInt()
          _item = GradientEntity(_tmpId,_tmpAngle,_tmpColors,_tmpWidthDivider,_tmpHeightDivider,_tmpTileMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
