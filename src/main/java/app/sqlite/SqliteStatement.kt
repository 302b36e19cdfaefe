/*
 * Adds execution to a bindable program: an insert returning a Long, a plain execute, and an update
 * or delete returning an Int.
 */
package app.sqlite

/**
 * Android's proxy interface for [android.database.sqlite.SQLiteStatement].
 */
interface SqliteStatement : SqliteProgram {
    @Suppress("KDocMissingDocumentation")
    fun executeInsert(): Long

    @Suppress("KDocMissingDocumentation")
    fun execute()

    @Suppress("KDocMissingDocumentation")
    fun executeUpdateDelete(): Int
}
