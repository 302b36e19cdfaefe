/*
 * Reads and writes style dimensions and their categories in two SQLite tables, `dimensions` and
 * `dimension_categories`, through the RoomDatabase given to the constructor. Three statement
 * adapters are built once in the constructor and carry the write SQL. Each write method calls
 * database.d() and database.e(), then its adapter, then database.F(), with database.i() in a
 * finally block. Reads build a RoomSQLiteQuery, bind arguments by 1-based position, and map cursor
 * rows to StyleDimension objects. observeSummaries reads every category, then calls
 * loadDimensionsByCategory to fill each category's list, using one IN query for each group of up
 * to 999 category ids.
 */
package com.ixlevia.posters.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import gallery.StyleDimension;
import gallery.StyleDimensionCategory;
import gallery.StyleDimensionCategoryName;

import kotlin.coroutines.Continuation;

import t0.c_2;

import u0.k_2;

public final class DimensionDaoImpl implements PosterDao {
    /**
     * Shared by every adapter and query; the same instance is passed to each adapter's
     * constructor.
     */
    private final RoomDatabase database;
    /**
     * Used only by updatePosters; its INSERT OR ABORT makes a category whose id already exists
     * fail rather than overwrite the stored row.
     */
    private final EntityInsertionAdapter<StyleDimensionCategoryName> categoryInsertionAdapter;
    /**
     * Used by insertPosters; INSERT OR REPLACE means a dimension with an existing id replaces that
     * row instead of failing.
     */
    private final EntityInsertionAdapter<StyleDimension> dimensionInsertionAdapter;
    /**
     * Used by insertPoster; its UPDATE SQL changes a row only where the id already exists.
     */
    private final EntityDeletionOrUpdateAdapter<StyleDimension> dimensionUpdateAdapter;

    public DimensionDaoImpl(RoomDatabase database) {
        this.database = database;
        categoryInsertionAdapter = new EntityInsertionAdapter<StyleDimensionCategoryName>(database) {
            @Override
            public void g(k_2 statement, StyleDimensionCategoryName styleDimensionCategoryName) {
                // Positions 1 and 2 follow the column order `id`,`titleResId` in the SQL returned
                // by d().
                statement.s0(1, styleDimensionCategoryName.getId());
                statement.s0(2, styleDimensionCategoryName.getTitleResId());
            }

            @Override
            public String d() {
                return "INSERT OR ABORT INTO `dimension_categories` (`id`,`titleResId`) VALUES (?,?)";
            }
        };
        dimensionInsertionAdapter = new EntityInsertionAdapter<StyleDimension>(database) {
            @Override
            public void g(k_2 statement, StyleDimension styleDimension) {
                // The six positions follow the column list in d(); reordering either side would
                // store fields in the wrong columns.
                statement.s0(1, styleDimension.getId());
                statement.s0(2, styleDimension.getTitleResId());
                statement.s0(3, styleDimension.getCategoryId());
                statement.s0(4, styleDimension.getWidth());
                statement.s0(5, styleDimension.getHeight());
                statement.s0(6, styleDimension.getLastTimeUsed());
            }

            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `dimensions` (`id`,`titleResId`,`categoryId`,`width`,`height`,`lastTimeUsed`) VALUES (?,?,?,?,?,?)";
            }
        };
        dimensionUpdateAdapter = new EntityDeletionOrUpdateAdapter<StyleDimension>(database) {
            @Override
            public void g(k_2 statement, StyleDimension styleDimension) {
                statement.s0(1, styleDimension.getId());
                statement.s0(2, styleDimension.getTitleResId());
                statement.s0(3, styleDimension.getCategoryId());
                statement.s0(4, styleDimension.getWidth());
                statement.s0(5, styleDimension.getHeight());
                statement.s0(6, styleDimension.getLastTimeUsed());
                // Position 7 is the WHERE `id` = ? argument, so the id is bound twice: once as the
                // new value and once to find the row to change.
                statement.s0(7, styleDimension.getId());
            }

            @Override
            public String d() {
                return "UPDATE OR REPLACE `dimensions` SET `id` = ?,`titleResId` = ?,`categoryId` = ?,`width` = ?,`height` = ?,`lastTimeUsed` = ? WHERE `id` = ?";
            }
        };
    }

    /**
     * Fills, in place, the list stored under each category id in dimensionMap with the rows of
     * `dimensions` whose categoryId equals that key; keys with no rows keep their lists as they
     * were. Callers must put a list under every key first, because rows whose key lookup returns
     * null are dropped.
     */
    private void loadDimensionsByCategory(androidx.collection.LongSparseArray<ArrayList<StyleDimension>> dimensionMap) {
        if (dimensionMap.i()) {
            return;
        }
        // Load in chunks of 999 keys to stay within the bind argument limit
        if (dimensionMap.n() > 999) {
        androidx.collection.LongSparseArray<ArrayList<StyleDimension>> tmpMap = new androidx.collection.LongSparseArray<ArrayList<StyleDimension>>(999);
        int tmpIndex = 0;
        int mapIndex = 0;
        final int limit = dimensionMap.n();
        // Copies entries into chunks of 999: with 2500 entries the loop processes 999, then 999,
        // and the last 502 are handled after it ends. Each recursive call holds at most 999
        // entries, so it goes straight to the single-query path below.
        while (mapIndex < limit) {
            tmpMap.k(dimensionMap.j(mapIndex), dimensionMap.o(mapIndex));
            mapIndex++;
            tmpIndex++;
            // tmpIndex counts entries since the last flush; a fresh chunk is started after each
            // flush so no entry is sent twice.
            if (tmpIndex == 999) {
                loadDimensionsByCategory(tmpMap);
                tmpMap = new androidx.collection.LongSparseArray<ArrayList<StyleDimension>>(999);
                tmpIndex = 0;
            }
        }
        // Flushes the remainder; when the count is an exact multiple of 999, tmpIndex is 0 here
        // and nothing more runs.
        if (tmpIndex > 0) {
            loadDimensionsByCategory(tmpMap);
        }
        // The chunked calls have done all the work, so the single-query path below must not also
        // run.
        return;
    }
    StringBuilder stringBuilder = t0.f_2.b();
    stringBuilder.append("SELECT `id`,`titleResId`,`categoryId`,`width`,`height`,`lastTimeUsed` FROM `dimensions` WHERE `categoryId` IN (");
    final int size = dimensionMap.n();
    // The IN list must hold exactly size placeholders, because _argCount is size and the loop
    // below binds one key per entry; three keys need IN (?,?,?) bound at positions 1, 2 and 3.
    t0.f_2.a(stringBuilder, size);
    stringBuilder.append(")");
    final String sql = stringBuilder.toString();
    final int _argCount = 0 + size;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.c(sql, _argCount);
    int _argIndex = 1;
        for (int _item = 0; _item < dimensionMap.n(); _item++) {
        final long _tmpKey = dimensionMap.j(_item);
        _statement.s0(_argIndex, _tmpKey);
        _argIndex++;
    }
    final Cursor _cursor = c_2.c(database, _statement, false, null);
    try {
        final int _itemKeyIndex = t0.b_2.d(_cursor, "categoryId");
        // A -1 index from the lookup ends the method with no list filled; the finally block still
        // closes the cursor.
        if (_itemKeyIndex == -1) {
            return;
        }
        while (_cursor.moveToNext()) {
            // Rows whose categoryId has no list in dimensionMap are skipped.
            final ArrayList<StyleDimension> _tmpRelation = dimensionMap.f(_cursor.getLong(_itemKeyIndex));
            if (_tmpRelation != null) {
                final int _tmpId;
                // Values are read by fixed positions 0 to 5, which is correct only because the
                // SELECT above names the columns in this order.
                _tmpId = _cursor.getInt(0);
                final int _tmpTitleResId;
                _tmpTitleResId = _cursor.getInt(1);
                final int _tmpCategoryId;
                _tmpCategoryId = _cursor.getInt(2);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(3);
                final int _tmpHeight;
                _tmpHeight = _cursor.getInt(4);
                final long _tmpLastTimeUsed;
                _tmpLastTimeUsed = _cursor.getLong(5);
                final StyleDimension _item_1;
                _item_1 = new StyleDimension(_tmpId,_tmpTitleResId,_tmpCategoryId,_tmpWidth,_tmpHeight,_tmpLastTimeUsed);
                _tmpRelation.add(_item_1);
            }
        }
    } finally {
        _cursor.close();
    }
    }

    /**
     * Lists no type converters for this DAO; StyleDimensionsDatabase_Impl.q() registers this empty
     * list under PosterDao.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Builds one StyleDimensionCategory per row of `dimension_categories`, each holding that
     * category's dimensions.
     */
    @Override
    public kotlinx.coroutines.flow.Flow<List<StyleDimensionCategory>> observeSummaries() {
        final String _sql = "SELECT * FROM dimension_categories";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.c(_sql, 0);
        // Both table names are listed because the callable reads `dimension_categories` directly
        // and `dimensions` through loadDimensionsByCategory.
        return CoroutinesRoom.a(database, true, new String[]{"dimensions", "dimension_categories"}, new Callable<List<StyleDimensionCategory>>() {
            public List<StyleDimensionCategory> call() throws Exception {
                database.e();
                try {
                    final Cursor _cursor = c_2.c(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfId = t0.b_2.e(_cursor, "id");
                        final int _cursorIndexOfTitle = t0.b_2.e(_cursor, "titleResId");
                        final androidx.collection.LongSparseArray<ArrayList<StyleDimension>> _collectionDimensions = new androidx.collection.LongSparseArray<ArrayList<StyleDimension>>();
                        // First pass: puts an empty list under each category id so
                        // loadDimensionsByCategory has a target for every key; a repeated id
                        // reuses its list.
                        while (_cursor.moveToNext()) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
                            ArrayList<StyleDimension> _tmpRelation = _collectionDimensions.f(_tmpKey);
                            if (_tmpRelation == null) {
                                _tmpRelation = new ArrayList<StyleDimension>();
                                _collectionDimensions.k(_tmpKey, _tmpRelation);
                            }
                        }
                        // Rewinds to before the first row so the second pass, run after the lists
                        // are filled, starts again at row 0.
                        _cursor.moveToPosition(-1);
                        loadDimensionsByCategory(_collectionDimensions);
                        final List<StyleDimensionCategory> _result = new ArrayList<StyleDimensionCategory>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final StyleDimensionCategoryName _tmp;
                            // A null name is produced only when both id and titleResId are null; a
                            // row with only one null column still builds a
                            // StyleDimensionCategoryName.
                            if ((_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfTitle))) {
                                _tmp = null;
                            } else {
                                final int _tmpId;
                                _tmpId = _cursor.getInt(_cursorIndexOfId);
                                final int _tmpTitleResId;
                                _tmpTitleResId = _cursor.getInt(_cursorIndexOfTitle);
                                _tmp = new StyleDimensionCategoryName(_tmpId,_tmpTitleResId);
                            }
                            ArrayList<StyleDimension> _tmpPostersList = _collectionDimensions.f(_cursor.getLong(_cursorIndexOfId));
                            // Falls back to an empty list if none is found for the id, so every
                            // category holds a non-null list.
                            if (_tmpPostersList == null) {
                                _tmpPostersList = new ArrayList<StyleDimension>();
                            }
                            final StyleDimensionCategory _item = new StyleDimensionCategory(_tmp,_tmpPostersList);
                            _result.add(_item);
                        }
                        database.F();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    // Placed in finally so database.i() follows database.e() even when the query
                    // or mapping throws; database.F() is reached only on success.
                    database.i();
                }
            }

            @Override
            protected void finalize() {
                // Released here and not inside call(), because _statement is created once outside
                // the callable and every run of call() reads it.
                _statement.release();
            }
        });
    }

    /**
     * Returns the row count of `dimensions`; the result is null if the cursor has no first row or
     * the count column is null.
     */
    @Override
    public Object countDimensions(Continuation<? super Integer> $completion) {
        final String _sql = "SELECT count(*) FROM dimensions";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.c(_sql, 0);
        final CancellationSignal _cancellationSignal = c_2.a();
        return CoroutinesRoom.b(database, false, _cancellationSignal, new Callable<Integer>() {
            public Integer call() throws Exception {
                final Cursor _cursor = c_2.c(database, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // The statement is released after its single run, unlike in the flow methods,
                    // which keep it for later runs.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Writes each given dimension; one whose id is already present replaces the old row.
     */
    @Override
    public void insertPosters(StyleDimension... dimensions) {
        database.d();
        database.e();
        try {
            dimensionInsertionAdapter.j(dimensions);
            database.F();
        } finally {
            database.i();
        }
    }

    /**
     * Goes through dimensionUpdateAdapter, so a dimension changes the table only when a row with
     * its id exists; an unknown id writes nothing.
     */
    @Override
    public void insertPoster(StyleDimension dimension) {
        database.d();
        database.e();
        try {
            dimensionUpdateAdapter.h(dimension);
            database.F();
        } finally {
            database.i();
        }
    }

    /**
     * Inserts the given categories with INSERT OR ABORT: a duplicate id makes the statement fail
     * and throw, so database.F() is skipped while the finally block still calls database.i().
     */
    @Override
    public void updatePosters(StyleDimensionCategoryName... categories) {
        database.d();
        database.e();
        try {
            categoryInsertionAdapter.j(categories);
            database.F();
        } finally {
            database.i();
        }
    }

    /**
     * Looks up one dimension by primary key; with no matching row the result is null.
     */
    @Override
    public Object getDimensionById(int id, Continuation<? super StyleDimension> $completion) {
        final String _sql = "SELECT * FROM dimensions WHERE id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.c(_sql, 1);
        int _argIndex = 1;
        // The id is bound to the single placeholder, at position 1.
        _statement.s0(_argIndex, id);
        final CancellationSignal _cancellationSignal = c_2.a();
        return CoroutinesRoom.b(database, false, _cancellationSignal, new Callable<StyleDimension>() {
            public StyleDimension call() throws Exception {
                final Cursor _cursor = c_2.c(database, _statement, false, null);
                try {
                    // Column indexes are looked up by name here, not read at fixed positions,
                    // since the SQL uses SELECT *.
                    final int _cursorIndexOfId = t0.b_2.e(_cursor, "id");
                    final int _cursorIndexOfTitleResId = t0.b_2.e(_cursor, "titleResId");
                    final int _cursorIndexOfCategoryId = t0.b_2.e(_cursor, "categoryId");
                    final int _cursorIndexOfWidth = t0.b_2.e(_cursor, "width");
                    final int _cursorIndexOfHeight = t0.b_2.e(_cursor, "height");
                    final int _cursorIndexOfLastTimeUsed = t0.b_2.e(_cursor, "lastTimeUsed");
                    final StyleDimension _result;
                    if (_cursor.moveToFirst()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final int _tmpTitleResId;
                        _tmpTitleResId = _cursor.getInt(_cursorIndexOfTitleResId);
                        final int _tmpCategoryId;
                        _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                        final int _tmpWidth;
                        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                        final int _tmpHeight;
                        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                        final long _tmpLastTimeUsed;
                        _tmpLastTimeUsed = _cursor.getLong(_cursorIndexOfLastTimeUsed);
                        _result = new StyleDimension(_tmpId,_tmpTitleResId,_tmpCategoryId,_tmpWidth,_tmpHeight,_tmpLastTimeUsed);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Emits up to limit dimensions, most recently used first by lastTimeUsed. SQLite treats a
     * negative LIMIT as no upper bound, so a negative value returns every row, while 0 returns an
     * empty list.
     */
    @Override
    public kotlinx.coroutines.flow.Flow<List<StyleDimension>> observePostersByPack(int limit) {
        final String _sql = "SELECT * FROM dimensions ORDER BY lastTimeUsed DESC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.c(_sql, 1);
        int _argIndex = 1;
        _statement.s0(_argIndex, limit);
        // Only `dimensions` is listed, as it is the only table this query reads.
        return CoroutinesRoom.a(database, true, new String[]{"dimensions"}, new Callable<List<StyleDimension>>() {

            @Override
            public List<StyleDimension> call() throws Exception {
                database.e();
                try {
                    final Cursor _cursor = c_2.c(database, _statement, false, null);
                    try {
                        final int _cursorIndexOfId = t0.b_2.e(_cursor, "id");
                        final int _cursorIndexOfTitleResId = t0.b_2.e(_cursor, "titleResId");
                        final int _cursorIndexOfCategoryId = t0.b_2.e(_cursor, "categoryId");
                        final int _cursorIndexOfWidth = t0.b_2.e(_cursor, "width");
                        final int _cursorIndexOfHeight = t0.b_2.e(_cursor, "height");
                        final int _cursorIndexOfLastTimeUsed = t0.b_2.e(_cursor, "lastTimeUsed");
                        final List<StyleDimension> _result = new ArrayList<StyleDimension>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final StyleDimension _item;
                            final int _tmpId;
                            _tmpId = _cursor.getInt(_cursorIndexOfId);
                            final int _tmpTitleResId;
                            _tmpTitleResId = _cursor.getInt(_cursorIndexOfTitleResId);
                            final int _tmpCategoryId;
                            _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
                            final int _tmpWidth;
                            _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                            final int _tmpHeight;
                            _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
                            final long _tmpLastTimeUsed;
                            _tmpLastTimeUsed = _cursor.getLong(_cursorIndexOfLastTimeUsed);
                            _item = new StyleDimension(_tmpId,_tmpTitleResId,_tmpCategoryId,_tmpWidth,_tmpHeight,_tmpLastTimeUsed);
                            _result.add(_item);
                        }
                        database.F();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.i();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
