/*
 * Implements BillingDatabase by telling Room how to create, open and validate the pending_purchase
 * and sku_details tables, and hands out one lazily built DAO of each kind. On first creation
 * createAllTables builds both tables and writes the identity hash into room_master_table. On later
 * opens onValidateSchema compares each live table with the expected columns and fails on any
 * difference. The invalidation tracker watches both tables, and clearAllTables empties them.
 */
package com.ixlevia.photostudio.billing.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
internal class BillingDatabase_Impl : BillingDatabase() {
  /**
   * Lazy, so each DAO is built once per database instance; for the SKU details DAO this means the
   * map filled by populateCache in getInstance is the same one later price lookups read.
   */
  private val pendingPurchaseDao: Lazy<PendingPurchaseDao> = lazy {
    PendingPurchaseDao_Impl(this)
  }

  private val skuDetailsDao: Lazy<SkuDetailsCache> = lazy {
    SkuDetailsDao_Impl(this)
  }

  /**
   * Both DAOs report empty lists, so the builder has to supply no type converter instances.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _result: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    _result.put(PendingPurchaseDao::class, PendingPurchaseDao_Impl.getRequiredConverters())
    _result.put(SkuDetailsCache::class, SkuDetailsDao_Impl.getRequiredConverters())
    return _result
  }

  /**
   * No auto-migrations are declared; upgrades rely only on the two migrations added in
   * BillingDatabase.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Registers both tables by name, with no shadow or view tables, so the tracker can report
   * changes to either one.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_purchase", "sku_details")
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 matches the @Database annotation; the first hash string is the same value that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "c388e614daa7c3b10e9c55527de96245",
        "9c343bdbb3bcd76e080b764a441017e4") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // sku is the primary key, so each SKU has at most one row and the OR REPLACE inserts
        // overwrite by SKU.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_purchase` (`sku` TEXT NOT NULL, `purchase_state` INTEGER NOT NULL, PRIMARY KEY(`sku`))")
        // A fresh table gets the two migrated columns without defaults, since the insert adapter
        // always binds all four columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sku_details` (`sku` TEXT NOT NULL, `price` TEXT NOT NULL, `price_micros` INTEGER NOT NULL, `available_offers` TEXT NOT NULL, PRIMARY KEY(`sku`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c388e614daa7c3b10e9c55527de96245')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_purchase`")
        connection.execSQL("DROP TABLE IF EXISTS `sku_details`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Hooks the invalidation tracker to this connection on every open.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected TableInfo for each table from column name, type, not-null flag and
      // primary key position (1 for sku, 0 otherwise), then reads the actual table. It returns a
      // failed result with both descriptions at the first mismatch, checking pending_purchase
      // before sku_details; after both migrations, price_micros and available_offers must exist as
      // NOT NULL.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPendingPurchase: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPendingPurchase.put("sku", TableInfo.Column("sku", "TEXT", true, 1, null, 1))
        _columnsPendingPurchase.put("purchase_state", TableInfo.Column("purchase_state", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysPendingPurchase: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingPurchase: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingPurchase: TableInfo = TableInfo("pending_purchase", _columnsPendingPurchase,
            _foreignKeysPendingPurchase, _indicesPendingPurchase)
        val _existingPendingPurchase: TableInfo = TableInfo.read(connection, "pending_purchase")
        if (!_infoPendingPurchase.equals(_existingPendingPurchase)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_purchase(com.ixlevia.photostudio.billing.db.PendingPurchaseEntity).
              | Expected:
              |""".trimMargin() + _infoPendingPurchase + """
              |
              | Found:
              |""".trimMargin() + _existingPendingPurchase)
        }
        val _columnsSkuDetails: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSkuDetails.put("sku", TableInfo.Column("sku", "TEXT", true, 1, null, 1))
        _columnsSkuDetails.put("price", TableInfo.Column("price", "TEXT", true, 0, null, 1))
        _columnsSkuDetails.put("price_micros", TableInfo.Column("price_micros", "INTEGER", true, 0, null, 1))
        _columnsSkuDetails.put("available_offers", TableInfo.Column("available_offers", "TEXT", true, 0, null,
            1))
        val _foreignKeysSkuDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSkuDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSkuDetails: TableInfo = TableInfo("sku_details", _columnsSkuDetails,
            _foreignKeysSkuDetails, _indicesSkuDetails)
        val _existingSkuDetails: TableInfo = TableInfo.read(connection, "sku_details")
        if (!_infoSkuDetails.equals(_existingSkuDetails)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sku_details(com.ixlevia.photostudio.billing.db.SkuDetailsEntity).
              | Expected:
              |""".trimMargin() + _infoSkuDetails + """
              |
              | Found:
              |""".trimMargin() + _existingSkuDetails)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun clearAllTables() {
    // false says there are no foreign keys to handle, matching the empty foreign key sets
    // validated above; rows are deleted from both tables while the tables themselves remain.
    super.performClear(false, "pending_purchase", "sku_details")
  }

  public override fun pendingPurchaseDao(): PendingPurchaseDao = pendingPurchaseDao.value

  public override fun skuDetailsDao(): SkuDetailsCache = skuDetailsDao.value
}
