package app.sqlite

/**
 * Android's proxy interface for [android.database.sqlite.SQLiteQuery].
 */
interface SqliteQuery {
    /**
     * Returns query string of this SQLiteQuery.
     *
     * @return query string of this SQLiteQuery.
     */
    @get:Suppress("KDocMissingDocumentation")
    val sql: String

    /**
     * Binds the arguments of this query to [statement].
     *
     * @param statement SQLiteProgram to bind argument to
     */
    @Suppress("KDocMissingDocumentation")
    fun bindTo(statement: SqliteProgram)
}
