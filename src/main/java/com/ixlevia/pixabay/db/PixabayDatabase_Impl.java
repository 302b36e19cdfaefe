/*
 * Supplies the Room database for two tables, tag and recent_image, at schema version 2. It builds
 * one DAO instance per table on first request and tells the invalidation tracker which tables to
 * watch. It also wires a RoomOpenHelper delegate that creates, drops, validates and opens the
 * schema. Room calls createOpenHelper when the database is built. On a fresh file the delegate's
 * createAllTables runs; on open, the on-disk tables are compared with the expected TableInfo, and
 * the opened handle is stored in mDatabase before user callbacks run. No auto-migrations or
 * auto-migration specs are declared.
 */
package com.ixlevia.pixabay.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.ImageDao;
import dao.ImageDao_Impl;
import dao.TagDao;
import dao.TagDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PixabayDatabase_Impl extends PixabayDatabase {
  // Cached DAO instances. They are volatile so the unlocked null check in the getters sees a fully
  // built object published by another thread.
  private volatile TagDao tagDao;

  private volatile ImageDao recentImageDao;

  @Override
  public ImageDao getImageDao() {
    // Double-checked locking: once the DAO is set, the fast path skips the lock. The second check
    // inside synchronized stops two racing threads from each building an ImageDao_Impl, so every
    // caller gets the same instance.
    if (recentImageDao != null) {
      return recentImageDao;
    } else {
      synchronized(this) {
        if(recentImageDao == null) {
          recentImageDao = new ImageDao_Impl(this);
        }
        return recentImageDao;
      }
    }
  }

  @Override
  public TagDao getTagDao() {
    // Same double-checked pattern as getImageDao, also locking on this, so the two getters contend
    // only while their DAOs are first being created.
    if (tagDao != null) {
      return tagDao;
    } else {
      synchronized(this) {
        if(tagDao == null) {
          tagDao = new TagDao_Impl(this);
        }
        return tagDao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty. The tracker observes
    // only the two table names passed last; changes to any other table name are not reported to
    // observers.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, _viewTables, "tag","recent_image");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's argument 2 is the schema version. The two hash strings passed after the
    // delegate are the identity hash and the legacy hash that RoomOpenHelper compares with
    // room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tag` (`tag` TEXT NOT NULL, `modified` INTEGER NOT NULL, PRIMARY KEY(`tag`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_image` (`id` INTEGER NOT NULL, `preview_url` TEXT NOT NULL, `image_url` TEXT NOT NULL, `modified` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with id 42 stores the identity hash. It must equal one of the hashes given to
        // RoomOpenHelper, or RoomOpenHelper rejects the database when it opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '906d1b6d6bec471c7baa5c2dc02119dc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration. Only the two entity tables are dropped, then every
        // registered callback gets onDestructiveMigration with the same handle.
        _db.execSQL("DROP TABLE IF EXISTS `tag`");
        _db.execSQL("DROP TABLE IF EXISTS `recent_image`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitRoom and the user callbacks, so any database
        // work they do goes through the handle just opened.
        mDatabase = _db;
        internalInitRoom(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops FTS sync triggers before a migration runs. This schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk. Primary-key position 1 marks the key column and 0 marks the others; every
        // column is NOT NULL. The first table that differs returns a failed result showing
        // expected versus found, so recent_image is checked only when tag matches.
        final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(2);
        _columnsTag.put("tag", new TableInfo.Column("tag", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTag = new TableInfo("tag", _columnsTag, _foreignKeysTag, _indicesTag);
        final TableInfo _existingTag = TableInfo.read(_db, "tag");
        if (! _infoTag.equals(_existingTag)) {
          return new RoomOpenHelper.ValidationResult(false, "tag(com.ixlevia.pixabay.db.TagEntity).\n"
                  + " Expected:\n" + _infoTag + "\n"
                  + " Found:\n" + _existingTag);
        }
        final HashMap<String, TableInfo.Column> _columnsRecentImage = new HashMap<String, TableInfo.Column>(4);
        _columnsRecentImage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentImage.put("preview_url", new TableInfo.Column("preview_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentImage.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentImage.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecentImage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecentImage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecentImage = new TableInfo("recent_image", _columnsRecentImage, _foreignKeysRecentImage, _indicesRecentImage);
        final TableInfo _existingRecentImage = TableInfo.read(_db, "recent_image");
        if (! _infoRecentImage.equals(_existingRecentImage)) {
          return new RoomOpenHelper.ValidationResult(false, "recent_image(com.ixlevia.pixabay.db.RecentImageEntity).\n"
                  + " Expected:\n" + _infoRecentImage + "\n"
                  + " Found:\n" + _existingRecentImage);
        }
        // Both tables matched, so opening continues with no error message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "906d1b6d6bec471c7baa5c2dc02119dc", "4257133db45c431d8be15347694930d2");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory held in the configuration, so this callback runs with
    // whichever SQLite open-helper implementation Room was configured with.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // those converters were supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TagDao.class, TagDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ImageDao.class, ImageDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
