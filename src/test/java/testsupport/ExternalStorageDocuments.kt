package testsupport

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import com.android.internal.content.FileSystemProvider
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's shared storage as the system's documents provider serves it to a folder picker: the folder
 * "primary:<path>" is <path> under the external storage directory.
 */
class ExternalStorageDocuments : FileSystemProvider() {
    override fun onCreate(): Boolean {
        onCreate(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE))
        return true
    }

    override fun getFileForDocId(docId: String, visible: Boolean) =
        File(Environment.getExternalStorageDirectory(), docId.removePrefix("primary:"))

    override fun getDocIdForFile(file: File) = "primary:" + file.relativeTo(Environment.getExternalStorageDirectory()).path

    override fun buildNotificationUri(docId: String): Uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId)

    override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    // Robolectric's resolver asks in the pre-O form, which the documents provider leaves to the bundle form.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?, signal: CancellationSignal?): Cursor? = query(uri, projection, null as Bundle?, signal)

    // The system provider also tells the media store of each new file, which is not here.
    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val file = File(getFileForDocId(parentId), displayName)
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
        return getDocIdForFile(file)
    }

    override fun openDocument(docId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(getFileForDocId(docId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        private const val AUTHORITY = "com.android.externalstorage.documents"

        /** Registers the provider and gives the tree a picker returns for [folder]. */
        fun treeUri(folder: String): Uri {
            Robolectric.buildContentProvider(ExternalStorageDocuments::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$folder")
        }
    }
}
