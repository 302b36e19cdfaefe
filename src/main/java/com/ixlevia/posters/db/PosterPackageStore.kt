/*
 * Stores poster package records (sku, size, install flags, an encrypted lock marker and a path) in
 * a private SQLite database, plus a table of package ids marked as new. initialize must run before
 * any other call: it opens the database on the background executor and blocks until both tables
 * exist, after which each method uses mDb directly on the caller's thread. Rows are found by
 * pack_id, not by the _id key. The lock marker is the LOCKED or UNLOCKED word encrypted through
 * CipherStrings with the context and the package sku, and reads decrypt it with that same sku.
 */
package com.ixlevia.posters.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import com.ixlevia.photostudio.billing.utils.CipherStrings
import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.core.App
import app.context.StudioLib
import store.PackageStoreBase
import java.util.Vector
import java.util.concurrent.CountDownLatch

class PosterPackageStore : PackageStoreBase<PSPackage>() {
    /**
     * Null until initialize runs; passed to each CipherStrings call.
     */
    private var mContext: Context? = null

    override fun initialize(context: Context) {
        mContext = context

        // mDb is set by this task on the executor, and initialize waits for it. The other methods
        // read it directly and rely on it being set.
        val opened = CountDownLatch(1)
        // The finally releases the latch even when opening or table creation throws, so await
        // returns instead of hanging; the exception stays on the executor thread.
        StudioLib.getBackgroundExecutor().execute(Runnable {
            try {
                mDb = App.getInstance().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null)
                // Both statements use create table if not exists, so they run on every start
                // without failing on tables that already exist.
                mDb.execSQL(DB_TABLE_COMMAND)
                mDb.execSQL(NEW_PACK_TABLE_COMMAND)
            } finally {
                opened.countDown()
            }
        })
        opened.await()
    }

    /**
     * The column name is concatenated into the SQL while the value is bound as text, e.g. column
     * install, value 1 and ids [4, 9] give SET install = ? WHERE pack_id IN (4,9). An empty id
     * list returns false without a query.
     */
    override fun updateColumn(column: String, withValue: Any, forIds: MutableList<Int>): Boolean {
        if (forIds.isEmpty()) {
            return false
        }

        val selectionIds = forIds.joinToString(",")
        try {
            mDb.execSQL(
                "UPDATE " + T_PACKAGES + " SET " + column + " = ? WHERE " + COLUMN_PACK_ID +
                        " IN (" + selectionIds + ")",
                arrayOf<Any>(withValue.toString())
            )
            return true
        } catch (e: SQLException) {
            if (AppConstants.isProVersion) {
                e.printStackTrace()
            }
        }

        return false
    }

    /**
     * Builds one PSPackage per row with an empty description and 0 as the last constructor value.
     * was_installed drives the selected flag, the decrypted marker drives locked, and the path
     * column becomes the name; url, size and bytes_count are not read.
     */
    override fun getAll(): Vector<PSPackage> {
        val packages = Vector<PSPackage>()
        val cursor = queryAllPackages()
        val column = cursor.getColumnIndex(COLUMN_PACK_ID)

        while (cursor.moveToNext()) {
            val pack = PSPackage(cursor.getInt(column), "",
                    cursor.getString(cursor.getColumnIndex(COLUMN_SKU)), 0)
            pack.isInstalled = 1 == cursor.getInt(cursor.getColumnIndex(COLUMN_INSTALL))

            pack.setSelected(1 == cursor.getInt(cursor.getColumnIndex(COLUMN_WAS_INSTALLED)))
            // Any decrypted value other than UNLOCKED counts as locked.
            pack.setLocked(CipherStrings.decryptWithContext(mContext, cursor.getString(cursor.getColumnIndex(COLUMN_LOCK)), pack.sku) != UNLOCKED)
            pack.name = cursor.getString(cursor.getColumnIndex(COLUMN_PATH))

            packages.addElement(pack)
        }

        cursor.close()

        return packages
    }

    /**
     * Defaults to locked when there is no cursor or no matching row; only the first row for the id
     * is checked, decrypted with that row's sku.
     */
    override fun isLocked(id: Int): Boolean {
        var cursor = queryById(id)
        if (cursor == null) {
            return true
        } else {
            var locked = true

            if (cursor.moveToFirst()) {
                val sku = cursor.getString(cursor.getColumnIndex(COLUMN_SKU))
                locked = CipherStrings.decryptWithContext(mContext, cursor.getString(cursor.getColumnIndex(COLUMN_LOCK)), sku) != UNLOCKED
            }

            cursor.close()

            return locked
        }
    }

    /**
     * Acts as an upsert by pack_id: a known id goes to updatePackage, otherwise a row is inserted.
     * The description goes into url and state into bytes_count; was_installed is set to 1 only
     * when installed and otherwise keeps its default 0. Any exception is swallowed.
     */
    override fun addPackage(pack: PSPackage) {
        try {
            val packId = pack.packId

            if (containsPackage(packId)) {
                updatePackage(pack)
            } else {
                val values = ContentValues()
                values.put(COLUMN_PACK_ID, packId)
                values.put(COLUMN_URL, pack.description)
                values.put(COLUMN_SKU, pack.sku)
                values.put(COLUMN_SIZE, pack.total)
                values.put(COLUMN_INSTALL, if (pack.isInstalled) 1 else 0)

                if (pack.isInstalled) {
                    values.put(COLUMN_WAS_INSTALLED, 1)
                }

                values.put(COLUMN_LOCK, CipherStrings.encryptWithContext(mContext, if (pack.isLocked()) LOCKED else UNLOCKED, pack.sku))
                values.put(COLUMN_BYTES_COUNT, pack.state)
                values.put(COLUMN_PATH, pack.name)
                mDb.insert(T_PACKAGES, null, values)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Returns a cursor over every row with this pack_id; the caller must close it.
     */
    public override fun queryById(id: Int): Cursor? {
        val where = COLUMN_PACK_ID + "=?"
        val whereArgs = arrayOf<String?>(id.toString())
        return mDb.query(T_PACKAGES, null, where, whereArgs, null, null, null)
    }

    /**
     * Copies only the install flag from the first matching row; the other fields of pack are left
     * unchanged.
     */
    override fun refreshState(pack: PSPackage) {
        val cursor = queryById(pack.packId)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(COLUMN_PACK_ID)) == pack.packId) {
                    pack.isInstalled = 1 == cursor.getInt(cursor.getColumnIndex(COLUMN_INSTALL))
                }
            }

            cursor.close()
        }
    }


    /**
     * Rewrites every row with this pack_id, binding all values as strings; url and was_installed
     * are not changed, so a package once marked as installed keeps that mark even after install
     * drops to 0.
     */
    fun updatePackage(pack: PSPackage) {
        mDb.execSQL(
            ("UPDATE " + T_PACKAGES + " SET " + COLUMN_SKU + " = ?, "
                    + COLUMN_SIZE + " = ?, "
                    + COLUMN_BYTES_COUNT + " = ?,"
                    + COLUMN_INSTALL + " = ?, "
                    + COLUMN_PATH + " = ?, "
                    + COLUMN_LOCK + " = ?"
                    + " WHERE " + COLUMN_PACK_ID + " = ?"),
            arrayOf<Any>(
                pack.sku.toString(),
                pack.total.toString(),
                pack.state.toString(),
                (if (pack.isInstalled) 1 else 0).toString(),
                pack.name.toString(),
                CipherStrings.encryptWithContext(
                    mContext,
                    if (pack.isLocked) LOCKED
                    else UNLOCKED,
                    pack.sku
                ).toString(),
                pack.packId.toString()
            )
        )
    }

    fun queryAllPackages(): Cursor {
        return mDb.query(T_PACKAGES, null, null, null, null, null, null)
    }

    val newPackageIds: MutableList<Int>
        get() {
            val ids = ArrayList<Int>()
            val cursor = mDb.query(T_NEW_PACK, null, null, null, null, null, null)

            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex(COLUMN_PACK_ID)))
            }

            cursor.close()
            return ids
        }

    /**
     * The id is an Int and is concatenated directly; pack_id is that table's primary key, so
     * inserting an id already present throws a constraint exception.
     */
    fun addNewPackage(id: Int) {
        mDb.execSQL("insert into " + T_NEW_PACK + " VALUES (" + id + ");")
    }

    /**
     * Removes the package rows only; an entry for the same id in the new-packages table stays
     * until clearNewPackages.
     */
    fun deletePackage(id: Int) {
        val where = COLUMN_PACK_ID + "=?"
        val whereArgs = arrayOf<String?>(id.toString())
        mDb.delete(T_PACKAGES, where, whereArgs)
    }

    fun clearNewPackages() {
        mDb.execSQL("DELETE FROM " + T_NEW_PACK + ";")
    }

    companion object {
        private const val DB_NAME = "posters_packages"

        private const val T_PACKAGES = "posters_packages"
        private const val T_NEW_PACK = "new_packages"

        private const val COLUMN_ID = "_id"
        private const val COLUMN_PACK_ID = "pack_id"
        private const val COLUMN_URL = "url"
        private const val COLUMN_SKU = "sku"
        private const val COLUMN_SIZE = "size"
        private const val COLUMN_INSTALL = "install"
        private const val COLUMN_LOCK = "lock"
        private const val COLUMN_BYTES_COUNT = "bytes_count"
        private const val COLUMN_PATH = "path"
        private const val COLUMN_WAS_INSTALLED = "was_installed"

        private const val LOCKED = "locked"
        private const val UNLOCKED = "unlocked"

        /**
         * pack_id has no unique constraint, so one row per package depends on addPackage checking
         * containsPackage first.
         */
        private const val DB_TABLE_COMMAND = "create table if not exists " +
                T_PACKAGES + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_PACK_ID + " int, " +
                COLUMN_URL + " text, " +
                COLUMN_SKU + " text, " +
                COLUMN_SIZE + " int, " +
                COLUMN_INSTALL + " int, " +
                COLUMN_LOCK + " text, " +
                COLUMN_BYTES_COUNT + " int, " +
                COLUMN_PATH + " text," +
                COLUMN_WAS_INSTALLED + " int DEFAULT 0" +
                ");"

        private val NEW_PACK_TABLE_COMMAND = "create table if not exists " +
                T_NEW_PACK + "(" +
                COLUMN_PACK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT);"
    }
}
