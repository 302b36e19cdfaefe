/*
 * Backs StyleDimensionsDatabase with two tables at schema version 4: dimensions, holding an id,
 * category id, width, height and last-used time, and dimension_categories, holding only an id.
 * Room calls the open delegate to create or drop both tables, to check their live shape against
 * the expected one and to start change tracking on open. The invalidation tracker and
 * clearAllTables cover the same two table names. The DAO is created lazily and shared by every
 * dimensionDao call.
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

class StyleDimensionsDatabase_Impl : StyleDimensionsDatabase() {
    /**
     * Created on first access and then reused, so all callers share one DAO bound to this
     * instance.
     */
    private val _dimensionDao by lazy { DimensionDaoImpl(this) }

    /**
     * The first hash is also written into room_master_table in createAllTables, so both literals
     * must change together.
     */
    override fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(
        4,
        "ce537f342c3a47b616b096076555a53e",
        "ed08368393045faa17b6f854050ba34f"
    ) {
        override fun createAllTables(connection: SQLiteConnection) {
            // Every column is NOT NULL and id is a plain primary key without AUTOINCREMENT, so
            // inserts must supply the id, as the seed data does.
            connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `dimensions` (" +
                "`id` INTEGER NOT NULL, " +
                "`categoryId` INTEGER NOT NULL, " +
                "`width` INTEGER NOT NULL, " +
                "`height` INTEGER NOT NULL, " +
                "`lastTimeUsed` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))"
            )
            // Category rows carry only their id; nothing links them to dimensions.categoryId at
            // the schema level.
            connection.execSQL(
                "CREATE TABLE IF NOT EXISTS `dimension_categories` (" +
                "`id` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))"
            )
            connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Records the identity hash in Room's single master row, id 42, so later opens can
            // compare it.
            connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce537f342c3a47b616b096076555a53e')")
        }

        // Used by destructive fallback; both tables are dropped so createAllTables can rebuild
        // them together.
        override fun dropAllTables(connection: SQLiteConnection) {
            connection.execSQL("DROP TABLE IF EXISTS `dimensions`")
            connection.execSQL("DROP TABLE IF EXISTS `dimension_categories`")
        }

        override fun onCreate(connection: SQLiteConnection) {}

        override fun onOpen(connection: SQLiteConnection) {
            // Registers table observers on every open, before queries reach the DAO.
            internalInitInvalidationTracker(connection)
        }

        override fun onPreMigrate(connection: SQLiteConnection) {
            // Removes any FTS sync triggers before migrations; neither table here uses FTS.
            dropFtsSyncTriggers(connection)
        }

        override fun onPostMigrate(connection: SQLiteConnection) {}

        // Checks dimensions first and returns at the first mismatch, so a wrong
        // dimension_categories table is only reported once dimensions matches.
        override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
            // Each column must be INTEGER and not null; id has primary-key position 1 and the rest
            // 0, matching the CREATE statement above.
            val columnsDimensions = mapOf(
                "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
                "categoryId" to TableInfo.Column("categoryId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "width" to TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "height" to TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY),
                "lastTimeUsed" to TableInfo.Column("lastTimeUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
            )
            val foreignKeysDimensions = mutableSetOf<TableInfo.ForeignKey>()
            val indicesDimensions = mutableSetOf<TableInfo.Index>()
            val infoDimensions = TableInfo("dimensions", columnsDimensions, foreignKeysDimensions, indicesDimensions)
            // Reads the live table's columns, keys and indices from SQLite for comparison with the
            // expected description.
            val existingDimensions = read(connection, "dimensions")

            if (!infoDimensions.equals(existingDimensions)) {
                return ValidationResult(
                    false,
                    "dimensions(com.ixlevia.posters.data.StyleDimension).\n Expected:\n$infoDimensions\n Found:\n$existingDimensions"
                )
            }

            // The categories table must contain exactly one column, its primary key id.
            val columnsCategories = mapOf(
                "id" to TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
            )
            val foreignKeysCategories = mutableSetOf<TableInfo.ForeignKey>()
            val indicesCategories = mutableSetOf<TableInfo.Index>()
            val infoCategories = TableInfo("dimension_categories", columnsCategories, foreignKeysCategories, indicesCategories)
            val existingCategories = read(connection, "dimension_categories")

            if (!infoCategories.equals(existingCategories)) {
                return ValidationResult(
                    false,
                    "dimension_categories(com.ixlevia.posters.data.StyleDimensionCategoryName).\n Expected:\n$infoCategories\n Found:\n$existingCategories"
                )
            }

            return ValidationResult(true, null)
        }
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // No shadow tables or views are mapped; both entity tables are watched, so writes to
        // either notify observers.
        return InvalidationTracker(this, mapOf(), mapOf(), "dimensions", "dimension_categories")
    }

    /**
     * The false argument is consistent with neither table declaring foreign keys.
     */
    override fun clearAllTables() = super.performClear(false, "dimensions", "dimension_categories")

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        // Room uses this to check that the converters the DAO needs were supplied when the
        // database was built.
        return mapOf<KClass<*>, List<KClass<*>>>(DimensionDao::class to DimensionDaoImpl.getRequiredConverters())
    }

    /**
     * No auto-migrations, so upgrades depend on the builder's manual migrations and its
     * destructive fallback.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = setOf()

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = listOf()

    override fun dimensionDao(): DimensionDao = _dimensionDao
}
