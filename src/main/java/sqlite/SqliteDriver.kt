/*
 * Contract for opening SQLite connections by file name, with an availability flag.
 */
package sqlite

interface SqliteDriver {
    val isAvailable: Boolean
    fun open(fileName: String): SqliteConnection
}
