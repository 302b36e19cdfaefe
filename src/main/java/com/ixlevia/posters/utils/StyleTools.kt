/*
 * Packs a poster style's folder into a zip archive and installs zipped styles as new packs. Export
 * goes from exportStyle through prepareExport, which copies custom fonts into the pack folder and
 * writes descriptor.json, then zipStyle, which writes the archive into the __PACKS__ document
 * folder; an optional FTP upload and a preview refresh follow. Import extracts each zip into a
 * folder and hands it to doRegisterPack, which registers the pack, adds its id to a category and
 * builds previews. packsDir and previewsDir are shared state set by loadFolderHandles, so that
 * call must come before any zipping.
 */
package com.ixlevia.posters.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import app.context.StudioLib
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.FileResult as UnpackResult
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleText
import posters.config.Category
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object StyleTools {
    private val externalBasePath =
        Environment.getExternalStoragePublicDirectory(StudioLib.getPackageName())
            .absolutePath + File.separator
    /**
     * Remote directory prefix for uploads; exportStyle appends a language folder to it.
     */
    private val versionPath = "/20/"
    private val digest: KeyStreamCipher? = null
    /**
     * Destination folder for archives, resolved by loadFolderHandles; while it is null,
     * findOrCreateFile throws and zipStyle cannot run.
     */
    private var packsDir: DocumentFile? = null
    private var previewsDir: DocumentFile? = null

    /**
     * Returns 0 when no credentials are given or the upload fails with an unrecognised message,
     * 200 on a successful upload, 300 for "connection error" and 400 for "login failed".
     */
    suspend fun exportStyle(
        context: Context,
        pack: AppPackage,
        style: Style,
        userName: String?,
        password: String?,
        listener: FtpUploader.ProgressListener
    ): Int = withContext(Dispatchers.IO) {
        // Must run before prepareExport, because zipStyle writes into the packsDir it sets.
        loadFolderHandles()
        var res = 0
        val zipFile = prepareExport(context, pack, style)
        if (userName != null && password != null) {
            val ftpClient = FtpUploader("upload-host.example", userName, password)
            val lang = LocaleHelper.resolveLocale().language
            // Non-English locales get their own subfolder; for example "de" gives "/20/de/" and
            // "en" gives "/20/".
            val url = "$versionPath${if (lang == "en") "" else "$lang/"}"
            ftpClient.addTask(zipFile, url)

            try {
                ftpClient.uploadAll(listener)
                res = 200
            } catch (e: Exception) {
                if (e.message == "connection error")
                    res = 300
                else if (e.message == "login failed")
                    res = 400
            }
            // Runs after both a successful upload and a caught failure.
            ftpClient.finalize()
        }
        pack.clearStyle()
        // Previews are rebuilt into the previews folder for this pack only.
        StylePreviewGenerator.generatePreviews(previewsDir?.uri, intArrayOf(pack.packId), false)
        return@withContext res
    }

    @JvmStatic
    fun prepareExport(context: Context, pack: AppPackage, style: Style): DocumentFile {
        val projectConfig: FontCatalog = StudioLib.getProjectConfig()

        for (page in style.pages) {
            page.strings?.forEach {
                // Looks the font up by id first and falls back to an id found from the stored font
                // name; only fonts whose displayName is null are copied into the pack.
                var font = projectConfig.getFontById(it.fontId)
                if (font == null)
                    font = projectConfig.getFontById(projectConfig.getCategoryIdByName(it.fontName))
                if (font != null && font.displayName == null)
                    copyFontToPack(context, pack, it, font)
            }
            // Clear gif file paths
            page.files.filter { it.type == FileType.GIF }.forEach {
                // GIF paths are blanked before serialisation, so the descriptor written below
                // carries no GIF paths.
                it.path = ""
            }
        }
        // Font names rewritten by copyFontToPack are already in the style at this point, so the
        // JSON refers to the copied font files.
        val jsonFile = File(pack.path, "descriptor.json")
        FileOutputStream(jsonFile).use { fos ->
            val data = App.getGson().toJson(style).toString().toByteArray()
            fos.write(data, 0, data.size)
        }

        return zipStyle(pack.path, pack.packId)
    }


    private fun copyFontToPack(context: Context, pack: ContentItem<*>, string: StyleText, font: CustomFont) {
        val source = File(font.fileName)
        val style = font.priority
        // A positive priority is added to the name; for example "Roboto.ttf" with priority 2
        // becomes "Roboto_2.ttf".
        val newFontName = if (style > 0) {
            "${source.nameWithoutExtension}_$style.${source.extension}"
        } else source.name
        string.fontName = newFontName
        val fontPath = File(pack.path, string.fontName)
        // A font file that is already in the pack is kept rather than copied again, and copy
        // errors are only logged, so the export carries on.
        if (!fontPath.exists()) {
            try {
                if (!font.isFromAssets) font.filePath?.let { File(it).copyTo(fontPath) }
                else
                    context.assets.open("fonts/" + font.fileName).use { fontIs ->
                        FileOutputStream(fontPath).use { fontOs ->
                            fontIs.copyTo(fontOs)
                        }
                    }
            } catch (e: Exception) {
                Logger.d("::::Error export: $e")
            }
        }
    }

    suspend fun importStyles(rootDirPath: String) = withContext(Dispatchers.IO) {
        try {
            val styleRootDir = File(rootDirPath)
            val files = styleRootDir.listFiles()
            if (files == null) {
                // A path with no listing is treated as a single zip file and extracted next to
                // itself.
                if (!styleRootDir.name.endsWith(".zip")) return@withContext
                var resultPath = styleRootDir.absolutePath.replace(".zip", "")
                File(resultPath).mkdirs()
                // The id is the text after the last underscore; for example
                // ".../biz_style_v9_15.zip" gives 15. A non-numeric suffix throws and is caught by
                // the outer handler.
                val id = resultPath.substring(resultPath.lastIndexOf('_') + 1).toInt()
                FileInputStream(styleRootDir.absolutePath).use { fis ->
                    val operationResult = ZipExtractor(resultPath, fis).extract()
                    if (operationResult == UnpackResult.Success) {
                        doRegisterPack(id, resultPath)
                    }
                    else
                        Logger.e((operationResult as UnpackResult.Failure).exception)
                }
                return@withContext
            }

            for (file in files) {
                if (file.isDirectory) continue
                if (!file.name.endsWith(".zip")) continue
                var resultPath = file.absolutePath.replace(".zip", "")
                // In directory mode, names without a numeric suffix are skipped and ids are
                // offset; for example "pack_7.zip" becomes 2000007, extracted into
                // "biz_style_v9_2000007/".
                val id = (resultPath.substring(resultPath.lastIndexOf('_') + 1).toIntOrNull() ?: continue) + 2000000
                resultPath = file.parentFile!!.absolutePath + "/biz_style_v9_" + id + "/"
                File(resultPath).mkdirs()
                FileInputStream(file.absolutePath).use { fis ->
                    val operationResult = ZipExtractor(resultPath, fis).extract()
                    if (operationResult == UnpackResult.Success) {
                        doRegisterPack(id, resultPath)
                    }
                    else
                        Logger.e((operationResult as UnpackResult.Failure).exception)
                }
            }
        } catch (e: Exception) {
            Logger.d("::::Error import: $e")
            Logger.e(e)
        }
    }

    private suspend fun doRegisterPack(id: Int, name: String) {
        val packsStore = StudioLib.getPacksStore() as PosterPackManager
        val pack = PosterPackManager.createBizStylePackage(id)
        pack.setInstalled(true)
        // The pack's name is set to its extraction folder path.
        pack.setName(name)
        packsStore.addPack(pack)
        packsStore.savePack(pack)

        val categoryRepository = App.getSettings()
        // An existing category is reused, or an empty one is created, so the new id is added to it
        // either way.
        var category = categoryRepository.getCategory("")

        if (category == null)
            category = Category("", emptyList())

        category.addId(id)
        categoryRepository.put(category)
        // The updated category is also stored as JSON in remote config under EMPTY_CATEGORY_SET.
        StudioLib.getRemoteConfig().setString("EMPTY_CATEGORY_SET", App.getGson().toJson(category))

        PackDeletionHandler().onValue(id)
        StylePreviewGenerator.createPreviews(intArrayOf(id))
    }

    private fun loadFolderHandles() {
        val url = StudioLib.getRemoteConfig().getString("EXPORTED_STYLES_FOLDER_URI")
        val uri = Uri.parse(url)
        // The tree URI comes from remote config, and the !! throws if no document tree can be
        // built from it; both subfolders are created on first use.
        val rootDir = DocumentFile.fromTreeUri(StudioLib.getAppContext(), uri)!!
        packsDir = rootDir.findFile("__PACKS__") ?: rootDir.createDirectory("__PACKS__")
        previewsDir = rootDir.findFile("style_previews") ?: rootDir.createDirectory("style_previews")
    }

    private fun findOrCreateFile(dir: DocumentFile?, name: String): DocumentFile {
        val file = dir?.findFile(name)
        if (file != null) return file
        return dir?.createFile("", name) ?: throw Exception("Can't create file $name")
    }

    private fun zipStyle(path: String, id: Int): DocumentFile {
        val name = "biz_style_v9_$id.zip"
        val zipFile = findOrCreateFile(packsDir, name)
        val fos = StudioLib.getAppContext().contentResolver.openOutputStream(zipFile.uri, "w")
        val zos = ZipOutputStream(fos)
        try {
        // The highest numeric subfolder name is used as the version count, and 0 means the files
        // sit flat in the pack folder.
        val maxVer = findMaxVersionDir(path) // 0 indicate new style without version folder
        // New style
        if (maxVer == 0) {
            // A flat style is repackaged as version "1": its files go under "1/", while fonts and
            // descriptor.json go to the archive root.
            zos.putNextEntry(ZipEntry("1/"))
            val patterDir = File(path)
            patterDir.listFiles()?.forEach {
                var file = it.name
                // Skip strings files
                if (!file.startsWith("strings")) {
                    // Cut the name after "_element_" down to "_element" plus the extension
                    if (isElementFile(file)) file = appendElementSuffix(file)

                    // All files except ttf fonts and descriptor should be a subfolder with name 1
                    if (!isFontFile(file) && file != "descriptor.json") zos.putNextEntry(ZipEntry("1/$file"))
                    // Fonts and descriptor go to the archive root
                    else zos.putNextEntry(ZipEntry(file))

                    addFileToZip(zos, it)
                }
            }
        }
        // Add style that has subfolder versions
        else {
            val patternDir = File(path)
            // Add all version dirs
            for (v in 1..maxVer) {
                // Every number from 1 to maxVer gets a directory entry, even if that folder is
                // missing, in which case the entry is empty.
                val verDir = File(patternDir.path + File.separator + v)
                zos.putNextEntry(ZipEntry("$v" + File.separator))
                verDir.listFiles()?.forEach {
                    var file = it.name
                    // Skip strings files
                    if (!file.startsWith("strings")) {
                        // Cut the name after "_element_" down to "_element" plus the extension
                        if (isElementFile(file)) file = appendElementSuffix(file)
                        zos.putNextEntry(ZipEntry("$v" + File.separator + file))
                        addFileToZip(zos, it)
                    }
                }
            }
            // Add root files
            patternDir.listFiles()?.forEach {
                if (!it.isDirectory) {
                    zos.putNextEntry(ZipEntry(it.name))
                    addFileToZip(zos, it)
                }
            }
        }
        zos.flush()
        } finally {
            zos.close()
        }

        return zipFile
    }

    /**
     * The caller must already have opened the entry with putNextEntry; this method writes the file
     * and closes that entry.
     */
    private fun addFileToZip(zos: ZipOutputStream, file: File) {
        FileInputStream(file).use { fis ->
            copyStream(zos, fis, file.name)
            zos.closeEntry()
        }
    }

    private fun copyStream(os: OutputStream, fis: FileInputStream, name: String) {
        Logger.log("::::    pack file: $name")
        val bufSize = 1024
        val buf = ByteArray(bufSize)
        var len = fis.read(buf, 0, bufSize)
        // Reads in 1 KB chunks until read returns -1 at end of stream; each chunk is passed to
        // digest, when one is set, before it is written.
        while (len > 0) {
            digest?.encodeBuffer(buf, 0, len)
            os.write(buf, 0, len)
            len = fis.read(buf, 0, bufSize)
        }
    }

    private fun isElementFile(file: String): Boolean {
        return file.startsWith("element")
    }

    private fun isFontFile(file: String): Boolean {
        // Matching is by name ending only, case-insensitive, so ".TTF" and ".otf" both count.
        return file.lowercase(Locale.ROOT).endsWith("ttf") || file.lowercase(Locale.ROOT).endsWith("otf")
    }

    private fun appendElementSuffix(file: String): String {
        val beg = file.indexOf("_element_")
        if (beg == -1) return file
        return "${file.substring(0, beg)}_element${getExtension(file)}"
    }

    private fun getExtension(fileName: String): String = fileName.substring(fileName.lastIndexOf("."))

    private fun findMaxVersionDir(path: String): Int {
        val dir = File(path)
        // An unreadable or missing path counts as version 0; for example subfolders "1", "3" and
        // "fonts" give 3.
        val files = dir.listFiles() ?: return 0
        var maxVer = 0
        for (f in files) {
            if (f.isDirectory) {
                val ver = f.name.toIntOrNull()
                if (ver != null) if (ver > maxVer) maxVer = ver
            }
        }
        return maxVer
    }
}
