/*
 * Contract for a prepared SQLite statement: bind parameters by index, step, read columns, reset
 * for reuse, and close.
 */
package sqlite

interface SqliteStatement : AutoCloseable {
    fun bindLong(index: Int, value: Long)

    fun bindNull(index: Int)

    fun bindText(index: Int, value: String)

    fun getBoolean(index: Int): Boolean

    fun getColumnCount(): Int

    fun getColumnName(index: Int): String

    fun getLong(index: Int): Long

    fun getText(index: Int): String

    fun isNull(index: Int): Boolean

    fun reset()

    fun step(): Boolean
    override fun close()
}
