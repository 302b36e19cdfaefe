/*
 * Carries out PendingPurchaseDao against the database passed in. Two adapters, built once in init,
 * hold the insert and delete statements and bind each entity's fields, while findBySkus assembles
 * its SQL on each call. Writes run as blocking read-write transactions, so a list is stored or
 * removed as a whole. The query runs blocking and read-only, maps each row to a
 * PendingPurchaseEntity and closes the statement whatever happens.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS")
internal class PendingPurchaseDao_Impl(
  __db: RoomDatabase,
) : PendingPurchaseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingPurchaseEntity: EntityInsertAdapter<PendingPurchaseEntity>

  private val __deleteAdapterOfPendingPurchaseEntity: EntityDeleteOrUpdateAdapter<PendingPurchaseEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingPurchaseEntity = object : EntityInsertAdapter<PendingPurchaseEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_purchase` (`sku`,`purchase_state`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingPurchaseEntity) {
        statement.bindText(1, entity.sku)
        // purchaseState is widened to Long for binding and narrowed back with toInt when read, so
        // any Int value round-trips unchanged.
        statement.bindLong(2, entity.purchaseState.toLong())
      }
    }
    this.__deleteAdapterOfPendingPurchaseEntity = object : EntityDeleteOrUpdateAdapter<PendingPurchaseEntity>() {
      // Only sku is matched, so the purchaseState of the passed entities plays no part in which
      // row is removed.
      protected override fun createQuery(): String = "DELETE FROM `pending_purchase` WHERE `sku` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingPurchaseEntity) {
        statement.bindText(1, entity.sku)
      }
    }
  }

  public override fun insert(entityList: List<PendingPurchaseEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfPendingPurchaseEntity.insert(_connection, entityList)
  }

  public override fun delete(entityList: List<PendingPurchaseEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfPendingPurchaseEntity.handleMultiple(_connection, entityList)
  }

  public override fun findBySkus(skuList: List<String>): List<PendingPurchaseEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM pending_purchase WHERE sku in (")
    val _inputSize: Int = skuList.size
    // One ? per SKU, so for ["a","b"] the SQL becomes SELECT * FROM pending_purchase WHERE sku in
    // (?,?) and the loop below binds "a" to 1 and "b" to 2.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in skuList) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column positions are found once by name before stepping; a missing column throws instead
        // of reading the wrong field.
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfPurchaseState: Int = getColumnIndexOrThrow(_stmt, "purchase_state")
        val _result: MutableList<PendingPurchaseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: PendingPurchaseEntity
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpPurchaseState: Int
          _tmpPurchaseState = _stmt.getLong(_columnIndexOfPurchaseState).toInt()
          _item_1 = PendingPurchaseEntity(_tmpSku,_tmpPurchaseState)
          _result.add(_item_1)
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
