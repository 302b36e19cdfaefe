/*
 * Contract for an open SQLite connection that prepares statements and closes.
 */
package sqlite

interface SqliteConnection : AutoCloseable {
    fun prepare(sql: String): SqliteStatement
    override fun close()

    val isOpen: Boolean
}
