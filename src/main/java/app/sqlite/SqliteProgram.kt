/*
 * Declares the typed bind calls a compiled statement offers; SimpleSqlQuery routes every argument
 * type it supports to one of these five, with null going to bindNull and Boolean to bindLong.
 */
package app.sqlite

import java.io.Closeable

/**
 * Android's proxy interface for [android.database.sqlite.SQLiteProgram].
 */
interface SqliteProgram : Closeable {
    @Suppress("KDocMissingDocumentation")
    fun bindDouble(index: Int, value: Double)

    @Suppress("KDocMissingDocumentation")
    fun bindLong(index: Int, value: Long)

    @Suppress("KDocMissingDocumentation")
    fun bindString(index: Int, value: String)

    @Suppress("KDocMissingDocumentation")
    fun bindNull(index: Int)

    @Suppress("KDocMissingDocumentation")
    fun bindBlob(index: Int, value: ByteArray)
}
