/*
 * Implements DimensionDao against a RoomDatabase by preparing SQLite statements on the connection
 * Room lends to each block and mapping rows to StyleDimension objects. Writes go through three
 * adapters built once in init, each pairing a fixed INSERT or UPDATE statement with a bind
 * function, and all run blocking inside a write transaction. Reads either run once as suspend
 * calls or are wrapped in flows that rerun whenever the listed tables change. The category stream
 * makes two passes over its own result and uses __fillDimensionsMap to attach each category's
 * dimensions with one batched IN query.
 */
package com.ixlevia.posters.db

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.posters.model.StyleDimension
import app.posters.model.StyleDimensionCategory
import app.posters.model.StyleDimensionCategoryName
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("unused")
internal class DimensionDaoImpl(
    __db: RoomDatabase
) : DimensionDao {
    /**
     * Database shared by every query and adapter; the constructor parameter of the same name is
     * copied into it in init.
     */
    private val __db: RoomDatabase

    /**
     * Inserts a category by id alone; OR REPLACE overwrites an existing row with that id instead
     * of failing.
     */
    private val __insertAdapterOfStyleDimensionCategoryName: EntityInsertAdapter<StyleDimensionCategoryName>

    private val __insertAdapterOfStyleDimension: EntityInsertAdapter<StyleDimension>

    private val __updateAdapterOfStyleDimension: EntityDeleteOrUpdateAdapter<StyleDimension>

    init {
        this.__db = __db
        this.__insertAdapterOfStyleDimensionCategoryName =
            object : EntityInsertAdapter<StyleDimensionCategoryName>() {
                protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `dimension_categories` (`id`) VALUES (?)"

                protected override fun bind(statement: SQLiteStatement, entity: StyleDimensionCategoryName) {
                    statement.bindLong(1, entity.id.toLong())
                }
            }
        this.__insertAdapterOfStyleDimension = object : EntityInsertAdapter<StyleDimension>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `dimensions` (`id`,`categoryId`,`width`,`height`,`lastTimeUsed`) VALUES (?,?,?,?,?)"

            // Placeholders are bound in the statement's column order; the Int fields widen to
            // Long, and lastTimeUsed is already a Long.
            protected override fun bind(statement: SQLiteStatement, entity: StyleDimension) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindLong(2, entity.categoryId.toLong())
                statement.bindLong(3, entity.width.toLong())
                statement.bindLong(4, entity.height.toLong())
                statement.bindLong(5, entity.lastTimeUsed)
            }
        }
        // The id is bound twice: once as the new value in SET and again in WHERE to find the row,
        // so an update never moves a row to another id. If no row has that id nothing is written;
        // OR REPLACE lets the write remove any other row it conflicts with on a unique constraint.
        this.__updateAdapterOfStyleDimension = object : EntityDeleteOrUpdateAdapter<StyleDimension>() {
            protected override fun createQuery(): String =
                "UPDATE OR REPLACE `dimensions` SET `id` = ?,`categoryId` = ?,`width` = ?,`height` = ?,`lastTimeUsed` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: StyleDimension) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindLong(2, entity.categoryId.toLong())
                statement.bindLong(3, entity.width.toLong())
                statement.bindLong(4, entity.height.toLong())
                statement.bindLong(5, entity.lastTimeUsed)
                statement.bindLong(6, entity.id.toLong())
            }
        }
    }

    /**
     * The flow reruns on changes to either table, inside a transaction, so the category rows and
     * their dimension rows come from the same state.
     */
    public override fun observeCategoriesWithDimensions(): Flow<List<StyleDimensionCategory>> {
        val _sql: String = "SELECT * FROM dimension_categories"
        return createFlow(__db, true, arrayOf<String>("dimensions", "dimension_categories")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _collectionDimensions: LongSparseArray<ArrayList<StyleDimension>> =
                    LongSparseArray<ArrayList<StyleDimension>>()
                // First pass: one empty list per category id; duplicate ids share one entry.
                while (_stmt.step()) {
                    val _key: Long = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionDimensions.containsKey(_key)) {
                        _collectionDimensions.put(_key, ArrayList<StyleDimension>())
                    }
                }
                // Rewinds the same statement so the second pass sees the categories in the same
                // order without a new query.
                _stmt.reset()
                // Must run between the passes: the lists filled here are the ones placed into the
                // results, so a category without dimensions gets an empty list, e.g. ids 1 and 2
                // with dimensions only under 1 yield 1 with its rows and 2 with an empty list.
                __fillDimensionsMap(_connection, _collectionDimensions)
                val _result: MutableList<StyleDimensionCategory> = mutableListOf<StyleDimensionCategory>()
                while (_stmt.step()) {
                    val _item: StyleDimensionCategory
                    val _tmpNameId: Int = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpCategory: StyleDimensionCategoryName = StyleDimensionCategoryName(_tmpNameId)
                    val _tmpDimensionsCollection: ArrayList<StyleDimension>? =
                        _collectionDimensions.get(_stmt.getLong(_columnIndexOfId))
                    // Holds because the first pass put an entry for every id the second pass
                    // reads.
                    checkNotNull(_tmpDimensionsCollection)
                    _item = StyleDimensionCategory(_tmpCategory, _tmpDimensionsCollection)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Runs on the calling thread inside a write transaction, so the given categories are written
     * together; an empty call writes nothing.
     */
    public override fun insertCategories(vararg categories: StyleDimensionCategoryName) {
        performBlocking(__db, false, true, { _connection ->
            __insertAdapterOfStyleDimensionCategoryName.insert(_connection, categories)
        })
    }

    /**
     * Read-only and outside a transaction; binds id to the single placeholder and maps the first
     * row.
     */
    public override suspend fun getDimensionById(id: Int): StyleDimension {
        val _sql: String = "SELECT * FROM dimensions WHERE id=?"
        return performSuspending(__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
                val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
                val _columnIndexOfLastTimeUsed: Int = getColumnIndexOrThrow(_stmt, "lastTimeUsed")
                val _result: StyleDimension
                if (_stmt.step()) {
                    // toInt keeps only the low 32 bits of each stored integer.
                    val _tmpStyleId: Int = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpCategoryId: Int = _stmt.getLong(_columnIndexOfCategoryId).toInt()
                    val _tmpWidth: Int = _stmt.getLong(_columnIndexOfWidth).toInt()
                    val _tmpHeight: Int = _stmt.getLong(_columnIndexOfHeight).toInt()
                    val _tmpLastTimeUsed: Long = _stmt.getLong(_columnIndexOfLastTimeUsed)
                    _result = StyleDimension(_tmpStyleId, _tmpCategoryId, _tmpWidth, _tmpHeight,
                        _tmpLastTimeUsed)
                }
                else {
                    // No matching row raises IllegalStateException rather than returning null.
                    throw IllegalStateException("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.ixlevia.posters.`data`.StyleDimension'.")
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    /**
     * Newest lastTimeUsed first; reruns whenever dimensions changes. A limit of 0 gives an empty
     * list, and in SQLite a negative limit removes the bound.
     */
    public override fun observeRecentDimensions(limit: Int): Flow<List<StyleDimension>> {
        val _sql: String = "SELECT * FROM dimensions ORDER BY lastTimeUsed DESC LIMIT ?"
        return createFlow(__db, true, arrayOf<String>("dimensions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
                val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
                val _columnIndexOfLastTimeUsed: Int = getColumnIndexOrThrow(_stmt, "lastTimeUsed")
                val _result: MutableList<StyleDimension> = mutableListOf<StyleDimension>()
                while (_stmt.step()) {
                    val _item: StyleDimension
                    val _tmpStyleId: Int = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpCategoryId: Int = _stmt.getLong(_columnIndexOfCategoryId).toInt()
                    val _tmpWidth: Int = _stmt.getLong(_columnIndexOfWidth).toInt()
                    val _tmpHeight: Int = _stmt.getLong(_columnIndexOfHeight).toInt()
                    val _tmpLastTimeUsed: Long = _stmt.getLong(_columnIndexOfLastTimeUsed)
                    _item = StyleDimension(_tmpStyleId, _tmpCategoryId, _tmpWidth, _tmpHeight,
                        _tmpLastTimeUsed)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Blocking write transaction; each dimension replaces any existing row with the same id, so
     * repeating an insert acts as an update.
     */
    public override fun insertDimensions(vararg dimensions: StyleDimension) {
        performBlocking(__db, false, true, { _connection ->
            __insertAdapterOfStyleDimension.insert(_connection, dimensions)
        })
    }

    public override suspend fun getDimensionCount(): Int {
        val _sql: String = "SELECT count(*) FROM dimensions"
        return performSuspending(__db, true, false, { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // count(*) always yields one row, so the else branch only guards the step result.
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                }
                else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        })
    }

    /**
     * Blocking write transaction; the updated-row count from handle is not returned, so a missing
     * id passes silently.
     */
    public override fun updateDimension(dimension: StyleDimension) {
        performBlocking(__db, false, true, { _connection ->
            __updateAdapterOfStyleDimension.handle(_connection, dimension)
        })
    }

    /**
     * Adds to each list in map the dimensions whose categoryId equals that list's key; keys with
     * no dimensions keep their empty lists.
     */
    private fun __fillDimensionsMap(_connection: SQLiteConnection, map: LongSparseArray<ArrayList<StyleDimension>>) {
        // With no keys there is nothing to attach, so no statement is prepared.
        if (map.isEmpty()) {
            return
        }
        // Large key sets are fetched in chunks to stay within SQLite's bind argument limit
        if (map.size() > 999) {
            // Each smaller map comes back through this method and takes the path below.
            recursiveFetchLongSparseArray(map, true) { _tmpMap ->
                __fillDimensionsMap(_connection, _tmpMap) }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `id`,`categoryId`,`width`,`height`,`lastTimeUsed` FROM `dimensions` WHERE `categoryId` IN (")
        val _inputSize: Int = map.size()
        // One placeholder per key, e.g. three keys give IN (?,?,?), bound below from index 1 in
        // keyAt order.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        for (_item: Int in 0 until map.size()) {
            val _item_1: Long = map.keyAt(_item)
            _stmt.bindLong(_argIndex, _item_1)
            _argIndex++
        }
        try {
            // -1 means the result has no categoryId column, in which case nothing is attached; the
            // finally still closes the statement.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "categoryId")
            if (_itemKeyIndex == -1) {
                return
            }
            // Fixed indices match the explicit column order in the SELECT above, so reordering
            // that list requires changing these.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfCategoryId: Int = 1
            val _columnIndexOfWidth: Int = 2
            val _columnIndexOfHeight: Int = 3
            val _columnIndexOfLastTimeUsed: Int = 4
            while (_stmt.step()) {
                val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
                // Null only for a categoryId not among the bound keys; such rows are skipped.
                val _tmpRelation: ArrayList<StyleDimension>? = map.get(_tmpKey)
                if (_tmpRelation != null) {
                    val _item_1: StyleDimension
                    val _tmpStyleId: Int
                    _tmpStyleId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpCategoryId: Int
                    _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
                    val _tmpWidth: Int
                    _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
                    val _tmpHeight: Int
                    _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
                    val _tmpLastTimeUsed: Long
                    _tmpLastTimeUsed = _stmt.getLong(_columnIndexOfLastTimeUsed)
                    _item_1 = StyleDimension(_tmpStyleId, _tmpCategoryId, _tmpWidth, _tmpHeight,
                        _tmpLastTimeUsed)
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * No type converters are needed because every mapped column is bound and read as an
         * integer.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
