/*
 * Resolves where custom styles live: a tree URI stored under SAVE_CUSTOM_STYLE_PATH or, when that
 * setting is empty, the app data directory. It offers the location both as a file-system path
 * string and as DocumentFile views. resolveDocumentPath maps a path string onto documents by
 * removing the root path prefix and then walking the remaining segments from the root document.
 * When subFolder is non-empty, it is appended to the path and created as a folder under the tree
 * root.
 */
package app.posters.copy

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import app.context.StudioLib
import com.ixlevia.photostudio.utils.FileIOTools
import ni.DocumentFileHelper
import java.io.File

object StylePathResolver {

    private var subFolder = ""

    @JvmStatic
    fun resolveStylePath(): String {
        val settings = StudioLib.getSettings()
        // An empty setting selects the data directory; otherwise FileIOTools.getRealPath turns the
        // stored URI string into a path.
        return if (settings.getString("SAVE_CUSTOM_STYLE_PATH").isEmpty()) {
            FileIOTools.getDataDirSafe(StudioLib.getContext())
        } else {
            val baseStylePath = FileIOTools.getRealPath(settings.getString("SAVE_CUSTOM_STYLE_PATH"))
            baseStylePath + if (subFolder.isNotEmpty()) File.separator + subFolder else ""
        }

    }


    @JvmStatic
    fun findStyleRootDocument(rootFolderName: String = subFolder): DocumentFile? {

        val uri = getCustomStyleUri()
        // The default file URI of the data directory is not a document tree, so the default
        // location has no root document.
        if (!FileIOTools.isTreeUri(StudioLib.getContext(), uri))
            return null
        val baseFolder = DocumentFile.fromTreeUri(StudioLib.getContext(), uri)

        // A non-empty folder name goes through createDirectory, so a lookup can create that
        // folder.
        return if (rootFolderName.isNotEmpty()) baseFolder?.let { DocumentFileHelper.createDirectory(it, rootFolderName) } else baseFolder
    }

    @JvmStatic
    fun getDocumentFile(path: String) = resolveDocumentPath(path)

    @JvmStatic
    fun resolveDocumentPath(
        path: String,
        rootPath: String = resolveStylePath(),
        documentRoot: DocumentFile? = findStyleRootDocument(),
        createIfNotExists: Boolean = false
    ): DocumentFile? {
        // Example: rootPath "/r" and path "/r/a/b.png" give "/a/b.png", which splits into segments
        // ["a", "b.png"].
        val subPath = path.removePrefix(rootPath)

        val pathSegments = subPath.split(File.separator).filter { it.isNotEmpty() }
        // Walks the segments from the root, optionally creating missing files and folders
        return pathSegments
            .scan(documentRoot) { current, segment ->
                when {
                    createIfNotExists -> {
                        // "b.png" splits into ["b","png"] and becomes an image/png file; "a" or
                        // ".nomedia" gives one part and becomes a folder.
                        val extension = segment.split(".").filter { it.isNotEmpty() }
                        if (extension.size > 1) {
                            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.last()) ?: "*/*"
                           current?.let { DocumentFileHelper.createFile(it, mimeType, segment) }
                        } else {
                            current?.let { DocumentFileHelper.createDirectory(it, segment) }
                        }
                    }
                    else -> current?.findFile(segment)
                }
            }.last()
    }

    @JvmStatic
    fun resolveStyleFile(stylePath: String, rootFolderName: String = subFolder): DocumentFile? {
        // "/x/pack" gives "pack"; a trailing separator would give an empty name.
        val folderName = stylePath.split(File.separator).last()
        return findStyleRootDocument(rootFolderName)?.let { DocumentFileHelper.createDirectory(it, folderName) }
    }

    fun getCustomStyleUri(): Uri {
        val settings = StudioLib.getSettings()
        return if (settings.getString("SAVE_CUSTOM_STYLE_PATH").isEmpty()) {
            // The default is a file URI, which findStyleRootDocument does not treat as a tree.
            Uri.fromFile(File(FileIOTools.getDataDirSafe(StudioLib.getContext())))
        } else {
            Uri.parse(settings.getString("SAVE_CUSTOM_STYLE_PATH"))

        }
    }

}
