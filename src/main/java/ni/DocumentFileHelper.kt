package ni

import androidx.documentfile.provider.DocumentFile

/**
 * Finds a child of a document folder by name, creating it when it is missing, so copying into a
 * folder twice reuses what the first copy made.
 */
object DocumentFileHelper {
    fun createDirectory(parent: DocumentFile, name: String): DocumentFile? =
        parent.findFile(name)?.takeIf { it.isDirectory } ?: parent.createDirectory(name)

    fun createFile(parent: DocumentFile, mimeType: String, name: String): DocumentFile? =
        parent.findFile(name)?.takeIf { it.isFile } ?: parent.createFile(mimeType, name)
}
