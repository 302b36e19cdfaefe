/*
 * Backs RecentPhotosDatabase with one table, RecentPhotoEntity, by giving Room an open delegate
 * that creates, drops and checks that table at schema version 1. Room calls createAllTables on a
 * new file and onPreMigrate and onPostMigrate around migrations. It calls onValidateSchema to
 * compare the live table with the expected shape and onOpen to start the invalidation tracker. The
 * DAO is built lazily against this instance and shared by every photoDao call.
 */
package com.ixlevia.posters.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class RecentPhotosDatabase_Impl : RecentPhotosDatabase() {
  /**
   * Built on the first photoDao call and reused afterwards, so every caller shares one DAO bound
   * to this database.
   */
  private val _photoDao: Lazy<RecentPhotoDao> = lazy {
    RecentPhotoDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is also written into room_master_table below, so the two literals must stay
    // identical or Room will reject the stored schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "2f6961a48d3bc398f3b12058a4abf219", "92aff7090d497d9f9dd1396d13afbf47") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id column has no NOT NULL, which matches notNull = false for id in onValidateSchema;
        // changing one without the other makes validation fail.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RecentPhotoEntity` (`preview_url` TEXT NOT NULL, `image_url` TEXT NOT NULL, `insert_time` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 is the single row Room keeps in its master table to record which schema identity
        // created the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2f6961a48d3bc398f3b12058a4abf219')")
      }

      // Used by destructive fallback: dropping the only entity table lets createAllTables rebuild
      // it from scratch.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `RecentPhotoEntity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Must run on every open so table-change observers are registered before any query reaches
        // the DAO.
        internalInitInvalidationTracker(connection)
      }

      // Clears any FTS sync triggers before migrations run; this schema declares no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo from the entity definition and compares it with what SQLite
      // reports for the live table; any difference in a column's type, nullability or primary-key
      // position fails the open.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRecentPhotoEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecentPhotoEntity.put("preview_url", TableInfo.Column("preview_url", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentPhotoEntity.put("image_url", TableInfo.Column("image_url", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentPhotoEntity.put("insert_time", TableInfo.Column("insert_time", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // Primary-key position 1 marks id as the key column; the other three columns use 0.
        _columnsRecentPhotoEntity.put("id", TableInfo.Column("id", "INTEGER", false, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecentPhotoEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecentPhotoEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecentPhotoEntity: TableInfo = TableInfo("RecentPhotoEntity",
            _columnsRecentPhotoEntity, _foreignKeysRecentPhotoEntity, _indicesRecentPhotoEntity)
        val _existingRecentPhotoEntity: TableInfo = read(connection, "RecentPhotoEntity")
        // On mismatch the message prints the expected and found table descriptions one after the
        // other to show where they differ.
        if (!_infoRecentPhotoEntity.equals(_existingRecentPhotoEntity)) {
          return ValidationResult(false, """
              |RecentPhotoEntity(com.ixlevia.posters.db.RecentPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoRecentPhotoEntity + """

              | Found:
              |""".trimMargin() + _existingRecentPhotoEntity)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views, so only RecentPhotoEntity is watched for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "RecentPhotoEntity")
  }

  public override fun clearAllTables() {
    // The false argument is consistent with the table declaring no foreign keys.
    super.performClear(false, "RecentPhotoEntity")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room uses this map to check that every type converter the DAO needs was supplied when the
    // database was built.
    _typeConvertersMap.put(RecentPhotoDao::class, RecentPhotoDaoImpl.requiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty set and list: upgrades rely only on the builder's manual migrations and its
    // destructive fallback.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs:
      Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun photoDao(): RecentPhotoDao = _photoDao.value
}
