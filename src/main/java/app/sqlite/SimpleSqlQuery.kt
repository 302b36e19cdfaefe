/*
 * Wraps a fixed SQL string and optional bind values as a SqliteQuery. bindTo hands the values to
 * bindAll, which binds each one onto a SqliteProgram by its runtime type; a null argument array
 * binds nothing.
 */
package app.sqlite

/**
 * A [SqliteQuery] built from a SQL string and optional bind arguments.
 */
class SimpleSqlQuery @JvmOverloads constructor(
    private val query: String,
    private val bindArgs: Array<Any?>? = null
) : SqliteQuery {
    /**
     * Binds afresh on each call, so one query can be bound to several statements.
     */
    override fun bindTo(statement: SqliteProgram) {
        bindAll(statement, bindArgs)
    }

    override val sql: String
        get() = query

    companion object {
        private fun bindArgument(statement: SqliteProgram, index: Int, arg: Any?) {
            // Float widens to double; Int, Short and Byte widen to long; Boolean binds as 1 or 0.
            // Any other type, such as a List, throws IllegalArgumentException.
            when (arg) {
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(index, arg)
                is Float -> statement.bindDouble(index, arg.toDouble())
                is Double -> statement.bindDouble(index, arg)
                is Long -> statement.bindLong(index, arg)
                is Int -> statement.bindLong(index, arg.toLong())
                is Short -> statement.bindLong(index, arg.toLong())
                is Byte -> statement.bindLong(index, arg.toLong())
                is String -> statement.bindString(index, arg)
                is Boolean -> {
                    val longValue = if (arg) {
                        1L
                    } else {
                        0L
                    }
                    statement.bindLong(index, longValue)
                }

                else -> throw IllegalArgumentException(
                    "Cannot bind $arg at index $index Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String"
                )
            }
        }

        fun bindAll(statement: SqliteProgram, args: Array<Any?>?) {
            // Example: arrayOf("a", 5) binds "a" at 1 and 5L at 2.
            if (args == null) return
            // SQL bind positions start at 1
            for ((index, arg) in args.withIndex()) bindArgument(statement, index + 1, arg)
        }
    }
}
