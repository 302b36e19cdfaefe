/*
 * Concrete Room database behind PixabayDatabase. Its open delegate declares schema version 3,
 * creates or drops the tag and recent_image tables, and on open checks the live schema against the
 * expected column layout. The invalidation tracker is told about both tables, so LiveData queries
 * in the DAOs are re-run after writes to them. Each DAO implementation is created lazily and
 * receives this database, so all queries share its connections and tracker. There are no automatic
 * migrations and no type converters, so moving from version 2 relies on the migration added in
 * getDatabase.
 */
package com.ixlevia.pixabay.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import storage.RecentImageDao
import storage.TagDao

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
public class PixabayDatabase_Impl : PixabayDatabase() {
  /**
   * lazy builds each DAO once, on first access, and reuses it afterwards.
   */
  private val tagDaoDelegate: Lazy<TagDao> = lazy {
    TagDaoImpl(this)
  }

  private val recentImageDaoDelegate: Lazy<RecentImageDao> = lazy {
    RecentImageDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 is the end version of Migration2To3. The first hash is the one written into
    // room_master_table in createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "d965b54f941c2d257e675edd3eeee8ca", "e5c76a9db2d94ab4390fbdb478b5bdc3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The tag text is the primary key, so the INSERT OR REPLACE in TagDaoImpl overwrites an
        // existing row with the same text instead of adding a duplicate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tag` (`tag` TEXT NOT NULL, `modified` INTEGER NOT NULL, PRIMARY KEY(`tag`))")
        // This layout matches the table that Migration2To3 builds, so fresh installs and migrated
        // databases both pass onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recent_image` (`id` INTEGER NOT NULL, `preview_url` TEXT NOT NULL, `image_url` TEXT NOT NULL, `search_query` TEXT NOT NULL, `modified` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row holding the schema identity hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd965b54f941c2d257e675edd3eeee8ca')")
      }

      // Only the entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tag`")
        connection.execSQL("DROP TABLE IF EXISTS `recent_image`")
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on the opened connection; without it, LiveData from
        // createLiveData would not refresh after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo and compares it with TableInfo.read from the
      // connection. The first mismatch returns failure, with the expected and found descriptions
      // in the message. A differing type, nullability or primary-key position fails validation
      // even if the data is intact.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTag: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, declared type, notNull, primary-key position (1 for the only key
        // column, 0 for non-key columns) and no default value.
        _columnsTag.put("tag", TableInfo.Column("tag", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTag.put("modified", TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTag: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTag: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTag: TableInfo = TableInfo("tag", _columnsTag, _foreignKeysTag, _indicesTag)
        val _existingTag: TableInfo = TableInfo.read(connection, "tag")
        if (!_infoTag.equals(_existingTag)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tag(com.ixlevia.pixabay.db.TagEntity).
              | Expected:
              |${_infoTag}
              | Found:
              |${_existingTag}
              """.trimMargin())
        }
        // Same check for recent_image. id is its only key column, and every column is NOT NULL, as
        // Migration2To3 declares.
        val _columnsRecentImage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecentImage.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentImage.put("preview_url", TableInfo.Column("preview_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentImage.put("image_url", TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentImage.put("search_query", TableInfo.Column("search_query", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecentImage.put("modified", TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecentImage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecentImage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecentImage: TableInfo = TableInfo("recent_image", _columnsRecentImage, _foreignKeysRecentImage, _indicesRecentImage)
        val _existingRecentImage: TableInfo = TableInfo.read(connection, "recent_image")
        if (!_infoRecentImage.equals(_existingRecentImage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |recent_image(com.ixlevia.pixabay.db.RecentImageEntity).
              | Expected:
              |${_infoRecentImage}
              | Found:
              |${_existingRecentImage}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables are mapped. The listed names must match the tableNames passed to
    // createLiveData in the DAOs for invalidation to reach them.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tag", "recent_image")
  }

  public override fun clearAllTables() {
    // Empties both tables. Neither declares foreign keys, as the empty foreign-key sets in
    // onValidateSchema show.
    super.performClear(false, "tag", "recent_image")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Both DAOs return empty lists, so no type converter has to be supplied when building the
    // database.
    _typeConvertersMap.put(TagDao::class, TagDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(RecentImageDao::class, RecentImageDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because the schema has no automatic migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first read builds the DAO through tagDaoDelegate; later reads return the same instance.
   */
  public override val tagDao: TagDao
    get() = tagDaoDelegate.value

  public override val recentImageDao: RecentImageDao
    get() = recentImageDaoDelegate.value
}
