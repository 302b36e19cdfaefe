/*
 * Copies style files and folders into a document-tree location, from either plain java.io.File
 * sources or other DocumentFile trees, and forwards style-location lookups to StylePathResolver.
 * migratePackageFiles picks the source kind: a tree URI leads to copyRecursively over each child
 * of the old package folder, otherwise copyToTarget walks the old package's file path. Both write
 * under the folder returned by getStyleFile. Folders are recreated through
 * DocumentFileHelper.createDirectory, and files through createFile with a MIME type taken from the
 * extension. The custom location is a URI string kept in the SAVE_CUSTOM_STYLE_PATH setting,
 * written by setCustomStylePath and read by StylePathResolver.
 */
package app.posters.copy

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import app.context.StudioLib
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.posters.data.AppPackage
import logging.Logger
import ni.DocumentFileHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

object DocumentCopier {
    @JvmStatic
    fun getStylePath(): String = StylePathResolver.resolveStylePath()

    @Throws(FileNotFoundException::class)
    fun copyFileTo(context: Context, source: File, targetDirectory: DocumentFile, nameWithExt: String) {
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(source.extension) ?: "*/*"
        val file = DocumentFileHelper.createFile(targetDirectory, mimeType, nameWithExt)
        // Both streams are closed by use, even when copying throws.
        context.contentResolver.openOutputStream(file?.uri!!)?.use { out ->
            FileInputStream(source).use { it.copyTo(out) }
        }
    }

    @Throws(FileNotFoundException::class)
    fun copyToTarget(source: File, targetDirectory: DocumentFile) {
        val context = StudioLib.getContext()
        // A source that is neither a directory nor a regular file, such as a missing path, copies
        // nothing.
        if (source.isDirectory) {
            val subDir = DocumentFileHelper.createDirectory(targetDirectory, source.name)
            // If the folder cannot be created, the whole subtree is skipped without an error.
            if (subDir != null) {
                // listFiles returns null on an I/O error, which the safe call turns into an empty
                // copy.
                source.listFiles()?.forEach { copyToTarget(it, subDir) }
            }
        } else if (source.isFile) {
            copyFileTo(context, source, targetDirectory, source.name)
        }
    }

    @Throws(FileNotFoundException::class)
    fun copyRecursively(source: DocumentFile, target: DocumentFile) {
        val context = StudioLib.getContext()
        if (source.isDirectory) {
            val newDir = DocumentFileHelper.createDirectory(target, source.name!!)
            source.listFiles().forEach { copyRecursively(it, newDir!!) }
        } else if (source.isFile) {
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FileIOTools.extractFileExt(source.name)) ?: "*/*"
            val file = DocumentFileHelper.createFile(target, mimeType, source.name ?: "")
            Logger.log("copyRecursively file: ${file?.uri}")
            val cr = context.contentResolver

            // Mode "wt" opens the target for writing and truncates it, so no bytes from an
            // earlier, longer file remain.
            cr.openFileDescriptor(file?.uri ?: Uri.EMPTY, "wt")?.use { dstPFD ->
                cr.openFileDescriptor(source.uri, "r")?.use { srcPFD ->
                    val bytesCount = FileInputStream(srcPFD.fileDescriptor).copyTo(FileOutputStream(dstPFD.fileDescriptor))
                    // copyTo returns the number of bytes copied, which is logged together with the
                    // target URI.
                    Logger.log("copyRecursively file: ${file?.uri}, bytesCount: $bytesCount")
                }
            }
        }
    }

    @Throws(Exception::class)
    fun migratePackageFiles(oldPack: AppPackage, newPack: AppPackage, previousUri: Uri?) {
        // Example: newPack.path "/x/pack/" becomes "/x/pack", so getStyleFile takes "pack" as the
        // folder name. A trailing separator would make the last segment empty.
        val stylesPath = File.separator
        val basePath = newPack.path.removeSuffix(stylesPath)
        val styleRoot = getStyleFile(basePath)

        // With a tree URI, the old package is found as the child named oldPack.name, and each of
        // its entries is copied into the style root.
        if (previousUri != null && FileIOTools.isTreeUri(StudioLib.getContext(), previousUri)) {
            // копируем из SAF (tree URI)
            DocumentFile.fromTreeUri(StudioLib.getContext(), previousUri)
                ?.findFile(oldPack.name)
                ?.listFiles()
                ?.forEach { src ->
                    copyRecursively(src, styleRoot!!)
                }
        } else {
            // Legasy file path
            File(oldPack.path).listFiles()?.forEach { src ->
                copyToTarget(src, styleRoot!!)
            }
        }

    }


    fun getStyleUri(): Uri {
        return StylePathResolver.getCustomStyleUri()
    }


    fun getStyleRootFolder(): DocumentFile? {
        return StylePathResolver.findStyleRootDocument()

    }

    /**
     * Returns the folder named after the last segment of stylePath under the style root, created
     * through createDirectory, or null when the root is not a document tree.
     */
    fun getStyleFile(stylePath: String): DocumentFile? {
        return StylePathResolver.resolveStyleFile(stylePath)

    }


    fun setCustomStylePath(uri: Uri?) {
        val settings = StudioLib.getSettings()
        // A null uri leaves the stored location unchanged.
        if (uri != null) {
            settings.setString("SAVE_CUSTOM_STYLE_PATH", uri.toString())
        }
    }


}
