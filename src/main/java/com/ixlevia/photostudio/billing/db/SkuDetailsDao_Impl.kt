/*
 * Carries out the SkuDetailsCache queries and insert against the database passed in, and inherits
 * the in-memory map and price helpers from SkuDetailsCache. The offer list is turned into text by
 * its own SkuOfferListConverter when a row is bound, and turned back when a row is read. Inserts
 * run as one blocking transaction that replaces rows with the same SKU. Both reads run blocking
 * and read-only and close their statement in a finally block.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import com.ixlevia.photostudio.billing.utils.SkuOfferListConverter
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS")
internal class SkuDetailsDao_Impl(
  __db: RoomDatabase,
) : SkuDetailsCache() {
  private val __db: RoomDatabase

  /**
   * Created here rather than supplied by the builder, which is why getRequiredConverters returns
   * an empty list.
   */
  private val converters: SkuOfferListConverter

  private val __insertAdapterOfSkuDetailsEntity: EntityInsertAdapter<SkuDetailsEntity>
  init {
    this.__db = __db
    this.converters = SkuOfferListConverter()
    this.__insertAdapterOfSkuDetailsEntity = object : EntityInsertAdapter<SkuDetailsEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sku_details` (`sku`,`price`,`price_micros`,`available_offers`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SkuDetailsEntity) {
        statement.bindText(1, entity.sku)
        statement.bindText(2, entity.price)
        statement.bindLong(3, entity.priceMicros)
        val _tmp: String = converters.serialize(entity.availableOffers)
        statement.bindText(4, _tmp)
      }
    }
  }

  /**
   * All rows go in one transaction, so a failure part way through leaves none of the list stored.
   */
  public override fun insertAll(entityList: List<SkuDetailsEntity>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSkuDetailsEntity.insert(_connection, entityList)
  }

  /**
   * Called by getOrLoad on a cache miss; sku is the primary key, so step() yields at most one row,
   * and a false step gives null.
   */
  public override fun findBySku(sku: String): SkuDetailsEntity? {
    val _sql: String = "SELECT * from sku_details WHERE sku = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sku)
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPriceMicros: Int = getColumnIndexOrThrow(_stmt, "price_micros")
        val _columnIndexOfAvailableOffers: Int = getColumnIndexOrThrow(_stmt, "available_offers")
        val _result: SkuDetailsEntity?
        if (_stmt.step()) {
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpPrice: String
          _tmpPrice = _stmt.getText(_columnIndexOfPrice)
          val _tmpPriceMicros: Long
          _tmpPriceMicros = _stmt.getLong(_columnIndexOfPriceMicros)
          val _tmpAvailableOffers: String
          _tmpAvailableOffers = _stmt.getText(_columnIndexOfAvailableOffers)
          val _tmpAvailableOffers_1: List<SkuOffer>
          // Reverses the serialize call used in bind; rows upgraded by migration2To3 hold the text
          // '[]' here.
          _tmpAvailableOffers_1 = converters.deserialize(_tmpAvailableOffers)
          _result = SkuDetailsEntity(_tmpSku,_tmpPrice,_tmpPriceMicros,_tmpAvailableOffers_1)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Used by populateCache to fill the map with every stored row in one query; an empty table gives
   * an empty list.
   */
  public override fun loadAll(): List<SkuDetailsEntity> {
    val _sql: String = "SELECT * from sku_details"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once by name, so the loop reads each row by position.
        val _columnIndexOfSku: Int = getColumnIndexOrThrow(_stmt, "sku")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPriceMicros: Int = getColumnIndexOrThrow(_stmt, "price_micros")
        val _columnIndexOfAvailableOffers: Int = getColumnIndexOrThrow(_stmt, "available_offers")
        val _result: MutableList<SkuDetailsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SkuDetailsEntity
          val _tmpSku: String
          _tmpSku = _stmt.getText(_columnIndexOfSku)
          val _tmpPrice: String
          _tmpPrice = _stmt.getText(_columnIndexOfPrice)
          val _tmpPriceMicros: Long
          _tmpPriceMicros = _stmt.getLong(_columnIndexOfPriceMicros)
          val _tmpAvailableOffers: String
          _tmpAvailableOffers = _stmt.getText(_columnIndexOfAvailableOffers)
          val _tmpAvailableOffers_1: List<SkuOffer>
          _tmpAvailableOffers_1 = converters.deserialize(_tmpAvailableOffers)
          _item = SkuDetailsEntity(_tmpSku,_tmpPrice,_tmpPriceMicros,_tmpAvailableOffers_1)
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
