/*
 * A module-internal contract whose implementers act on the SqliteDatabase passed to migrate.
 */
package migrations

import app.sqlite.SqliteDatabase

internal interface Migration {
    fun migrate(db: SqliteDatabase)
}
