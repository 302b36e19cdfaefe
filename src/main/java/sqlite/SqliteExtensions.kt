/*
 * Helpers for raising SQLite errors and running one-off statements.
 */
package sqlite

import android.database.SQLException

fun throwError(errorCode: Int, errorMsg: String?): Nothing {
    var message = "Error code: $errorCode"
    if (errorMsg != null) {
        message += ", message: $errorMsg"
    }
    throw SQLException(message)
}

/**
 * Steps exactly once, then closes the statement even if stepping throws.
 */
inline fun SqliteConnection.execute(sql: String) {
    prepare(sql).use { it.step() }
}
