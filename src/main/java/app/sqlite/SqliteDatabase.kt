/*
 * Declares database operations modelled on Android's SQLiteDatabase: transactions, statement
 * compilation, raw SQL execution, updates, queries, write-ahead logging, versioning and page
 * sizing. Queries come in two forms: a SqliteQuery, which carries its own SQL and binds its own
 * arguments, and a plain SQL string. It extends Closeable, so an instance can be closed with use.
 */
package app.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.os.CancellationSignal
import android.util.Pair
import java.io.Closeable

/**
 * Android's proxy interface for [android.database.sqlite.SQLiteDatabase].
 */
interface SqliteDatabase : Closeable {
    @Suppress("KDocMissingDocumentation")
    fun beginTransaction()

    @Suppress("KDocMissingDocumentation")
    fun isDbLockedByCurrentThread(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun setVersion(version: Int)

    @Suppress("KDocMissingDocumentation")
    fun compileStatement(sql: String): SqliteStatement

    @Suppress("KDocMissingDocumentation")
    @Throws(SQLException::class)
    fun execSQL(sql: String)

    @Suppress("KDocMissingDocumentation")
    fun inTransaction(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun isWriteAheadLoggingEnabled(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun update(
        table: String,
        conflictAlgorithm: Int,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<Any?>
    ): Int

    @Suppress("KDocMissingDocumentation")
    fun enableWriteAheadLogging(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun getVersion(): Int

    /**
     * Takes a SqliteQuery whose bindTo supplies the arguments, such as a SimpleSqlQuery; the
     * Cursor returned is non-null, unlike the Cursor? from queryWithSignal.
     */
    @Suppress("KDocMissingDocumentation")
    fun query(query: SqliteQuery): Cursor

    @Suppress("KDocMissingDocumentation")
    fun isOpen(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun endTransaction()

    @Suppress("KDocMissingDocumentation")
    fun getMaximumSize(): Long

    @Suppress("KDocMissingDocumentation")
    fun isWriteAheadLoggingActive(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun getPath(): String?

    @Suppress("KDocMissingDocumentation")
    fun setTransactionSuccessful()

    @Suppress("KDocMissingDocumentation")
    @Throws(SQLException::class)
    fun execSQLWithArgs(sql: String, bindArgs: Array<Any?>)

    @Suppress("KDocMissingDocumentation")
    fun isReadOnly(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun getPageSize(): Long

    @Suppress("KDocMissingDocumentation")
    fun setPageSize(size: Long)

    @Suppress("KDocMissingDocumentation")
    fun isLocked(): Boolean

    @Suppress("KDocMissingDocumentation")
    fun beginTransactionNonExclusive()

    @Suppress("KDocMissingDocumentation")
    fun yieldIfContendedSafely()

    /**
     * Entries are android.util.Pair values, and the list itself may be null.
     */
    @Suppress("KDocMissingDocumentation")
    fun getAttachedDbs(): MutableList<Pair<String, String>>?

    @Suppress("KDocMissingDocumentation")
    fun queryWithSignal(query: SqliteQuery, cancellationSignal: CancellationSignal): Cursor?

    @Suppress("KDocMissingDocumentation")
    fun query(query: String): Cursor

    /**
     * Takes no locale argument, unlike setLocale on Android's SQLiteDatabase.
     */
    @Suppress("KDocMissingDocumentation")
    fun setLocale()
}
