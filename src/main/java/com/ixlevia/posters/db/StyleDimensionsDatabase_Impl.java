/*
 * Provides the concrete database object behind the two tables that DimensionDaoImpl uses. getDao
 * creates that DAO lazily, once per database object. h() builds a RoomOpenHelper whose delegate
 * creates the schema at version 1 and can drop it. On open, the delegate checks that both tables
 * match the expected columns and returns a failure message when they differ. The remaining
 * overrides return the tracked table names, empty collections and the DAO's converter list.
 */
package com.ixlevia.posters.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import u0.g_2;
import u0.h_2;

public final class StyleDimensionsDatabase_Impl extends StyleDimensionsDatabase {
    /**
     * Marked volatile so a thread that takes the unlocked fast path in getDao sees a fully
     * constructed DimensionDaoImpl.
     */
    private volatile PosterDao dao;

    @Override
    public PosterDao getDao() {
        // Double-checked: the second check inside the lock stops two threads that both saw null
        // from creating two instances.
        if (dao != null)
            return dao;
        synchronized (this) {
            if (dao == null) {
                dao = new DimensionDaoImpl(this);
            }
            return dao;
        }
    }

    /**
     * Both maps are empty; the tracked tables are the same two names that DimensionDaoImpl's flows
     * list.
     */
    @Override
    protected InvalidationTracker g() {
        HashMap<String, String> hashMap = new HashMap<>(0);
        HashMap<String, Set<String>> hashSet = new HashMap<>(0);
        return new InvalidationTracker(this, hashMap, hashSet, "dimensions", "dimension_categories");
    }

    @Override
    protected h_2 h(DatabaseConfiguration configuration) {
        // The 1 passed to the delegate is the schema version.
        RoomOpenHelper open = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void a(g_2 database) {
                // IF NOT EXISTS leaves existing tables untouched. These column definitions must
                // agree with the expected table descriptions in g() below, or the check on open
                // reports a mismatch.
                database.n("CREATE TABLE IF NOT EXISTS `dimensions` (`id` INTEGER NOT NULL, `titleResId` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `lastTimeUsed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                database.n("CREATE TABLE IF NOT EXISTS `dimension_categories` (`id` INTEGER NOT NULL, `titleResId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                database.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity string written here is the same text passed to RoomOpenHelper
                // below.
                database.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20b9f16a2e891b6c3b4d1590096d1946')");
            }

            @Override
            public void b(g_2 database) {
                // Drops both tables; the loop over h then runs only when h is non-null.
                database.n("DROP TABLE IF EXISTS `dimensions`");
                database.n("DROP TABLE IF EXISTS `dimension_categories`");
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).b(database);
                    }
                }
            }

            @Override
            protected void c(g_2 database) {
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).a(database);
                    }
                }
            }

            @Override
            public void d(g_2 database) {
                StyleDimensionsDatabase_Impl.this.a = database;
                x(database);
                if (h != null) {
                    int _size = h.size();
                    for (int _i = 0; _i < _size; _i++) {
                        h.get(_i).c(database);
                    }
                }
            }

            @Override
            public void f(g_2 database) {
                t0.c_2.b(database);
            }

            @Override
            protected RoomOpenHelper.ValidationResult g(g_2 database) {
                // Describes the expected `dimensions` table: the six columns of the CREATE TABLE
                // in a(), all typed INTEGER.
                HashMap<String, t0.g_2.a_2> _columnsDimension = new HashMap<>(6);
                _columnsDimension.put("id", new t0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsDimension.put("titleResId", new t0.g_2.a_2("titleResId", "INTEGER", true, 0, null, 1));
                _columnsDimension.put("categoryId", new t0.g_2.a_2("categoryId", "INTEGER", true, 0, null, 1));
                _columnsDimension.put("width", new t0.g_2.a_2("width", "INTEGER", true, 0, null, 1));
                _columnsDimension.put("height", new t0.g_2.a_2("height", "INTEGER", true, 0, null, 1));
                _columnsDimension.put("lastTimeUsed", new t0.g_2.a_2("lastTimeUsed", "INTEGER", true, 0, null, 1));
                HashSet<t0.g_2.b_2> _foreignKeysDimension = new HashSet<>(0);
                HashSet<t0.g_2.d_2> _indicesDimension = new HashSet<>(0);
                t0.g_2 _infoDimension = new t0.g_2("dimensions", _columnsDimension, _foreignKeysDimension, _indicesDimension);
                t0.g_2 _existingDimension = t0.g_2.a(database, "dimensions");
                // Any difference from the table read back fails validation here, before
                // `dimension_categories` is checked; the message shows both descriptions.
                if (!_infoDimension.equals(_existingDimension)) {
                    return new RoomOpenHelper.ValidationResult(false, "dimensions(com.ixlevia.posters.data.StyleDimension).\n"
                            + " Expected:\n" + _infoDimension + "\n"
                            + " Found:\n" + _existingDimension);
                }
                HashMap<String, t0.g_2.a_2> _columnsDimensionCategory = new HashMap<>(2);
                _columnsDimensionCategory.put("id", new t0.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsDimensionCategory.put("titleResId", new t0.g_2.a_2("titleResId", "INTEGER", true, 0, null, 1));
                HashSet<t0.g_2.b_2> _foreignKeysDimensionCategory = new HashSet<>(0);
                HashSet<t0.g_2.d_2> _indicesDimensionCategory = new HashSet<>(0);
                t0.g_2 _infoDimensionCategory = new t0.g_2("dimension_categories", _columnsDimensionCategory, _foreignKeysDimensionCategory, _indicesDimensionCategory);
                t0.g_2 _existingDimensionCategory = t0.g_2.a(database, "dimension_categories");
                if (!_infoDimensionCategory.equals(_existingDimensionCategory)) {
                    return new RoomOpenHelper.ValidationResult(false, "dimension_categories(com.ixlevia.posters.data.StyleDimensionCategoryName).\n"
                            + " Expected:\n" + _infoDimensionCategory + "\n"
                            + " Found:\n" + _existingDimensionCategory);
                }
                // Reached only when both tables match their expected descriptions.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void e(g_2 database) {

            }
        },"20b9f16a2e891b6c3b4d1590096d1946", "99f6496d8fb6e0fd0eb896dea554c25c");
        h_2.b_2 config = h_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(open)
                .a();
        return configuration.a.a(config);
    }

    @Override
    public List<s0.b_2> j(Map<Class<? extends s0.a_2>, s0.a_2> autoMigrationSpecsMap) {
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends s0.a_2>> p() {
        return new HashSet<>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        HashMap<Class<?>, List<Class<?>>> result = new HashMap<>();
        // Registers DimensionDaoImpl's converter list, which is empty, under PosterDao.
        result.put(PosterDao.class, DimensionDaoImpl.getRequiredConverters());
        return result;
    }
}
