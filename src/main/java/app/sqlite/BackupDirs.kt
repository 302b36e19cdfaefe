/*
 * Returns the app's no-backup files directory from the given Context.
 */
package app.sqlite

import android.content.Context
import java.io.File

object BackupDirs {

    @JvmStatic
    fun getNoBackupDir(context: Context): File {
        return context.getNoBackupFilesDir()
    }
}
