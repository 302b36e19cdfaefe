/*
 * Keeps a per-font reference count in a SQLite table keyed by font id, along with a file path, an
 * optional content URI and an install time. addFont inserts a row on first use and otherwise
 * raises the count, while releaseFont lowers it and deletes the row at zero. Both read the current
 * count through queryFontCount. allFonts turns rows into CustomFont objects, asks the subclass for
 * each type through getFontType, and purges rows that fail to convert.
 */
package com.ixlevia.posters.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.ScopedStorageUtils
import com.ixlevia.photostudio.utils.ContentUriUtils
import timber.log.Timber

abstract class FontDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Called once per row while allFonts builds its list; any exception it throws causes that row
     * to be deleted from the table.
     */
    abstract fun getFontType(fontId: Int): Int

    /**
     * Joins the ids into an IN list, e.g. [3, 7] gives IN (3,7); the empty check matters because
     * IN () is not valid SQL. Failures are logged and not rethrown, so allFonts still returns what
     * it read.
     */
    private fun deleteFonts(db: SQLiteDatabase, invalidFontIdList: List<Int>) {
        if (invalidFontIdList.isNotEmpty()) {
            try {
                val invalidFontIds = invalidFontIdList.joinToString(",")
                db.execSQL("DELETE FROM $TABLE_FONTS WHERE $COLUMN_ID IN ($invalidFontIds)")
            } catch (e: SQLException) {
                Timber.e(e)
            }
        }
    }

    /**
     * Returns the count from the first row with this id, or -1 when no row exists or the query
     * throws SQLException; callers read -1 as an untracked font.
     */
    private fun queryFontCount(db: SQLiteDatabase, id: Int): Int {
        var cursor: Cursor? = null

        try {
            cursor = db.query(
                TABLE_FONTS,
                null,
                COLUMN_ID + " = ?",
                arrayOf(id.toString()),
                null, null, null
            )

            return if (cursor.moveToNext()) {
                val columnCountIndex = cursor.getColumnIndex(COLUMN_COUNT)
                cursor.getInt(columnCountIndex)
            } else -1
        } catch (e: SQLException) {
        } finally {
            cursor?.close()
        }

        return -1
    }

    /**
     * A stored count of 1 becomes 0, which deletes the row and returns true; a count of 3 is
     * updated to 2 and returns false; an untracked font gives -1 - 1 = -2 and nothing is written.
     * The use block closes the database afterwards.
     */
    fun releaseFont(font: CustomFont) = writableDatabase.use { db ->
        val count = queryFontCount(db, font.id) - 1

        if (count < 0) {
            false
        } else {
            var result = false
            db.beginTransaction()

            try {
                if (count == 0) {
                    result = db.delete(TABLE_FONTS, COLUMN_ID + " = ?", arrayOf(font.id.toString())) > 0
                } else {
                    val values = ContentValues()
                    values.put(COLUMN_COUNT, count)

                    db.update(TABLE_FONTS, values, COLUMN_ID + " = ?", arrayOf(font.id.toString()))
                }

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }

            result
        }
    }

    fun getFontUsageCount(font: CustomFont) = readableDatabase.use { db -> queryFontCount(db, font.id) }

    val allFonts: List<CustomFont>
        get() {
            val fonts = ArrayList<CustomFont>()
            val db = writableDatabase
            var cursor: Cursor? = null

            try {
                cursor = db.query(TABLE_FONTS, null, null, null, null, null, null)
                val invalidFontIdList = ArrayList<Int>()

                while (cursor.moveToNext()) {
                    val id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID))

                    val pathColumnIndex = cursor.getColumnIndex(COLUMN_PATH)
                    val path = if (cursor.isNull(pathColumnIndex)) null else cursor.getString(pathColumnIndex)

                    val uriColumnIndex = cursor.getColumnIndex(COLUMN_URI)
                    val uri = if (cursor.isNull(uriColumnIndex)) null else cursor.getString(uriColumnIndex)

                    val installedTimeColumnIndex = cursor.getColumnIndex(COLUMN_INSTALLED_TIME)
                    val installedTime = cursor.getLong(installedTimeColumnIndex)

                    // Catching per row keeps one bad entry from ending the scan and queues its id
                    // for deletion. A row with no path is returned only on scoped storage with a
                    // stored uri; otherwise it is skipped but left in the table.
                    try {
                        val type = getFontType(id)
                        if (path != null) {
                            fonts.add(CustomFont(path, id, type, false, installedTime))
                        } else if (ScopedStorageUtils.isScopedStorage() && uri != null) {
                            val contentUri = Uri.parse(uri)
                            val fileName = ContentUriUtils.getDisplayName(contentUri)
                            fonts.add(CustomFont(id, type, fileName, contentUri, installedTime))
                        }
                    } catch (e: Exception) {
                        invalidFontIdList.add(id)
                        Timber.e(e)
                    }
                }

                deleteFonts(db, invalidFontIdList)
            } catch (e: SQLException) {
                Timber.e(e)
            } finally {
                cursor?.close()
            }

            return fonts
        }

    /**
     * For an untracked font queryFontCount gives -1, which becomes 1 and inserts a full row; an
     * existing count of 2 becomes 3 and only the count column is updated, keeping the first path
     * and uri. The read and the write share one transaction.
     */
    fun addFont(font: CustomFont) {
        val db = writableDatabase

        db.beginTransaction()
        try {
            var count = queryFontCount(db, font.id)
            if (count == -1) {
                count = 1
            } else {
                count++
            }

            val values = ContentValues()
            values.put(COLUMN_COUNT, count)

            if (count > 1) {
                db.update(TABLE_FONTS, values, COLUMN_ID + " = ?", arrayOf(font.id.toString()))
            } else {
                values.put(COLUMN_ID, font.id)
                values.put(COLUMN_PATH, font.filePath)
                if (ScopedStorageUtils.isScopedStorage() && font.uri != null) {
                    values.put(COLUMN_URI, font.uri.toString())
                }
                values.put(COLUMN_INSTALLED_TIME, System.currentTimeMillis())

                db.insert(TABLE_FONTS, null, values)
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(DB_TABLE_COMMAND)
    }

    /**
     * Each step is guarded separately, so a version 1 database moving to 3 adds both columns in
     * order, while one at version 2 adds only installed_time; existing rows get NULL in the new
     * columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL("alter table $TABLE_FONTS add column $COLUMN_URI TEXT;")
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL("alter table $TABLE_FONTS add column $COLUMN_INSTALLED_TIME INT;")
        }
    }

    companion object {
        private const val DB_VERSION = 3
        private const val DB_NAME = "fonts.db"

        private const val TABLE_FONTS = "fonts"

        private const val COLUMN_ID = "_id"
        private const val COLUMN_COUNT = "count"
        private const val COLUMN_PATH = "path"
        private const val COLUMN_URI = "uri"
        private const val COLUMN_INSTALLED_TIME = "installed_time"

        /**
         * The font id itself is the primary key, so addFont relies on queryFontCount to avoid
         * inserting a second row for the same id.
         */
        private const val DB_TABLE_COMMAND = "CREATE TABLE " + TABLE_FONTS + "(" +
                COLUMN_ID + " INT PRIMARY KEY," +
                COLUMN_PATH + " TEXT, " +
                COLUMN_URI + " TEXT, " +
                COLUMN_COUNT + " INT, " +
                COLUMN_INSTALLED_TIME + " INT" +
                ");"
    }
}
