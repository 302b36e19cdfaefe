/*
 * Renders JPEG preview images for style packs and stores them next to the packs or in a chosen
 * folder. generatePreviews loops over pack ids and calls createStyleBitmap for each. That installs
 * the pack if needed, optionally renders a video preview through buildVideoPreview, and draws the
 * first page with PosterBuilder. savePreviewImage then writes the result to either a document-tree
 * URI or a plain file path. The work blocks with Thread.sleep and a semaphore wait, so
 * createPreviewsAsync runs it on Dispatchers.IO. Separate helpers copy existing previews between
 * pack folders and data directories.
 */
package com.ixlevia.posters.utils

import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.utils.animation.VideoPosterBuilder
import app.ui.callbacks.ExportListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import animation.AnimationLayer
import logging.Logger
import androidx.documentfile.provider.DocumentFile
import app.image.writer.StylePreviewFiles
import app.posters.copy.DocumentCopier
import app.context.StudioLib
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.Semaphore

object StylePreviewGenerator {

    /**
     * Scales so the shorter side becomes previewSide and keeps the aspect ratio, truncating each
     * side. For example, 2000x3000 with 500 gives ratio 0.25 and a size of 500x750.
     */
    private fun computePreviewSize(originalW: Int, originalH: Int, previewSide: Int): Pair<Int, Int> {
        val ratio = previewSide.toFloat() / minOf(originalW, originalH)
        val w = (originalW * ratio).toInt()
        val h = (originalH * ratio).toInt()
        return Pair(w, h)
    }

    /**
     * Returns null if the pack cannot be installed in time; otherwise the caller owns the returned
     * bitmap.
     */
    private fun createStyleBitmap(styleId: Int, allowVideoPreviewGeneration: Boolean): Bitmap? {
        val pack = StudioLib.getPacksStore().getPack(styleId)
        if (!pack.isInstalled) {
            PackDownloadFacade.getInstance().download(pack!!)
            Logger.errorLogger.info("::::downloading...")
            var time = 0
            // This polls every 500 ms and gives up after 30 polls, about 15 seconds. The timeout
            // exception is thrown inside the try, so it lands in the same catch as an interruption
            // and both return null.
            while (!pack.isInstalled) {
                try {
                    Thread.sleep(500)
                    time++
                    if (time >= 30) {
                        throw Exception("timeout")
                    }
                } catch (e: Exception) {
                    Logger.errorLogger.debug("::::Can't download: %s", e.toString())
                    return null
                }
            }
        }

        // Work continues on the copy from deepCopy, and page dimensions come from the first page
        // only, so a style with no pages throws here.
        val style = pack.content as Style
        val styleCopy = style.deepCopy()
        val width = styleCopy.pages[0].width
        val height = styleCopy.pages[0].height
        // Cookies are built at full page size and later rendered into smaller targets: 500 on the
        // short side for the static image and 1080 for the video. The video preview finishes, or
        // fails, before the static bitmap is allocated.
        val cookies = CookieMapper.buildCookies(styleCopy, width, height)

        // static
        val previewSize = computePreviewSize(width, height, 500)

        // animated
        buildVideoPreview(styleCopy, allowVideoPreviewGeneration, styleId, cookies, computePreviewSize(width, height, 1080))

        // will contain a static preview
        val previewBitmap = Bitmap.createBitmap(previewSize.first, previewSize.second, Bitmap.Config.ARGB_8888)

        // PosterBuilder draws the page cookies into previewBitmap at its reduced size, without
        // ffmpeg.
        PosterBuilder(cookies, previewBitmap.width, previewBitmap.height, null, useFfmpeg = false).apply {
            val hasFiles = PosterPackManager.isBizStyleId(styleId) || styleCopy.files.isNullOrEmpty()
            drawPage(previewBitmap)
        }

        return previewBitmap
    }

    @JvmStatic
    private fun buildVideoPreview(
        style: Style,
        allowVideoPreviewGeneration: Boolean,
        styleId: Int,
        cookies: List<AnimationLayer>,
        saveVideoPreviewSize: Pair<Int, Int>
    ) {
        // A style counts as video if any page has a video background or any video file.
        val hasVideo =
            style.pages.any {
                val isBackgroundVideo = it.background?.run { isVideo } ?: false
                isBackgroundVideo || it.files.any { photoInfo -> photoInfo.isVideo() }
            }
        // The semaphore starts with zero permits, so acquire below blocks until a listener
        // callback releases it. Both success and error release it, so the wait ends on either
        // outcome.
        if (hasVideo && allowVideoPreviewGeneration) {
            // blocks the calling thread until the builder reports back
            val semaphore = Semaphore(0)
            val outputVideoFile = StylePreviewFiles.getPreviewFile(styleId)
            VideoPosterBuilder(
                App.getInstance(),
                cookies,
                saveVideoPreviewSize.first,
                saveVideoPreviewSize.second,
                null,
                outputVideoFile,
                object : ExportListener {
                    override fun onPhotosExported(pathList: List<PhotoPath>) {
                        semaphore.release()
                    }

                    override fun onExportError(ex: Throwable, commandLog: String?, useFfmpeg: Boolean) {
                        Logger.errorLogger.error(ex, "onBuildError")
                        semaphore.release()
                    }
                },
                5000L
            ).start()
            semaphore.acquire()
        }
    }

    /**
     * Creates a preview for each given style.
     * @param previewDirUri - save previews into this directory (if null then each style's own directory is used)
     * @param styleIds - pack ids
     * @param uninstallStyles - remove the packs after all previews are created
     * @param allowVideoPreviewGeneration - if a pack has video content, also build an animated preview
     * @param forRemoteUsage - if true, previews are always named style_preview_{styleId}.jpg
     * @param onProgressChanged - listener of current progress (0f ... 1f)
     */
    @JvmStatic
    fun generatePreviews(
        previewDirUri: Uri?,
        styleIds: IntArray,
        uninstallStyles: Boolean,
        allowVideoPreviewGeneration: Boolean = false,
        forRemoteUsage: Boolean = false,
        onProgressChanged: ((Float) -> Unit)? = null
    ) {
        // A null bitmap for any id throws, which stops the remaining ids and skips uninstalling;
        // the catch only logs it. The finally block clears Glide's disk cache in every case, which
        // Glide requires off the main thread.
        val packStore = StudioLib.getPacksStore()
        try {
            var i = 0
            for (styleId in styleIds) {
                Logger.errorLogger.info("::::working with: %d", styleId)
                val bitmap = createStyleBitmap(styleId, allowVideoPreviewGeneration)
                if (bitmap == null) {
                    throw Exception("Can't build all previews")
                } else {
                    val pack = packStore.getPack(styleId)

                    // The target folder falls back in order: the explicit directory, then the
                    // document file for the pack path, then the raw pack path parsed as a URI.
                    val folderUri = previewDirUri
                        ?: DocumentCopier.getStyleFile(pack.path)?.uri
                        ?: Uri.parse(pack.path)

                    // remote previews always carry the style id in their name,
                    // otherwise it depends on the configuration
                    val previewName =
                        if (forRemoteUsage || !PosterConstants.defaultConfig.isEnabled) "style_preview_${styleId}.jpg"
                        else "style_preview.jpg"
                    // The bitmap is freed right after saving to limit memory across many styles.
                    val path = savePreviewImage(bitmap, folderUri, previewName)
                    HackBitmapFactory.free(bitmap)
                    // Used only for logging, this prefers a non-empty file path and otherwise
                    // resolves the content URI to a path.
                    val saved = path?.let { p -> p.path?.takeIf { it.isNotEmpty() } ?: ContentUriUtils.getFilePath(StudioLib.getAppContext(), Uri.parse(p.uri)) }
                    Logger.errorLogger.info("::::Saved to : $saved")
                }
                // Progress is reported before the increment, so 4 ids report 0, 0.25, 0.5 and
                // 0.75, and 1f is never sent.
                onProgressChanged?.invoke(i / styleIds.size.toFloat())
                i++
            }
            // This is reached only if every id produced a bitmap.
            if (uninstallStyles) {
                StyleUninstaller.uninstallPacks(styleIds.toList())
            }
            Logger.errorLogger.info(":::: DONE !!!")
        } catch (e: Exception) {
            Logger.errorLogger.error(e, "::::Error")
        } finally {
            Glide.get(StudioLib.getAppContext()).clearDiskCache()
        }
    }

    /**
     * This moves each custom style's style_preview_{packId}.jpg from rootPath/style_previews into
     * that style's folder as style_preview.jpg, overwriting any existing file. It then deletes the
     * whole folder, including files that matched no style. A null or empty path, or a missing
     * folder, does nothing.
     */
    private fun copyPreviewsFromDir(rootPath: String?) {
        try {
            if (!rootPath.isNullOrEmpty()) {

                val dir = File(String.format(Locale.ENGLISH, "%s/style_previews/", rootPath))
                if (!dir.exists()) {
                    return
                }

                // If the store is not a PosterPackManager, the cast throws and the catch below
                // only logs.
                val packStore = StudioLib.getPacksStore() as PosterPackManager
                packStore.customStyle.forEach {
                    val file = File(dir, "style_preview_${it.packId}.jpg")
                    if (!file.exists()) {
                        return@forEach
                    } else {
                        val newFile = File(it.path, "style_preview.jpg")
                        file.copyTo(newFile, true)
                        file.delete()
                        Logger.errorLogger.info("::::Copy preview done: ${file.name} -> ${newFile.name}")
                    }
                }
                dir.deleteRecursively()
            }
        } catch (e: Exception) {
            Logger.errorLogger.error(e, "::::Error")
        }
    }


    /**
     * Writes full-quality JPEGs. For a tree URI, it takes the name of the document the URI points
     * to, finds the child with that name under the tree root, and creates the image there. Any
     * other URI is treated as a filesystem path.
     */
    private fun savePreviewImage(bitmap: Bitmap, folderUri: Uri, name: String): PhotoPath {
        if (FileIOTools.isTreeUri(StudioLib.getAppContext(), folderUri)) {
            val documentDirectory = DocumentFile.fromSingleUri(StudioLib.getAppContext(), folderUri)!!
            val filepath = documentDirectory.getName()!!
            val imgFile =
                DocumentFile.fromTreeUri(StudioLib.getAppContext(), folderUri)?.findFile(filepath)
                    ?.createFile("image/jpeg", name)
            imgFile?.uri?.let {
                StudioLib.getAppContext().contentResolver.openOutputStream(it)?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                }
            }
            return PhotoPath.of(null, imgFile?.uri?.toString())!!
        } else {
            val previewPath: String = folderUri.path!!
            // mkdirs also succeeds quietly when the folder already exists; its result is not
            // checked.
            val dir = File(previewPath).apply { mkdirs() }
            FileOutputStream(File(dir, name)).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                it.flush()
            }
            return PhotoPath.ofPath(File(dir, name).absolutePath)!!
        }
    }

    /**
     * Same static render as createStyleBitmap, but it uses the given Style as is, with no install
     * step, no copy and no video; the caller owns the bitmap.
     */
    fun createPreviewBitmap(style: Style, previewSide: Int): Bitmap {
        val styleWidth = style.pages[0].width
        val styleHeight = style.pages[0].height
        val cookies = CookieMapper.buildCookies(style, styleWidth, styleHeight)
        val previewSize = computePreviewSize(styleWidth, styleHeight, previewSide)
        val bitmap = Bitmap.createBitmap(previewSize.first, previewSize.second, Bitmap.Config.ARGB_8888)
        PosterBuilder(cookies, bitmap.width, bitmap.height, null, useFfmpeg = false).drawPage(bitmap)
        return bitmap
    }

    /**
     * Suspends until generatePreviews finishes on the IO dispatcher; failures are already caught
     * and logged inside it, so nothing propagates here.
     */
    suspend fun createPreviewsAsync(
        previewDirUri: Uri?,
        styleIds: IntArray,
        uninstallPacks: Boolean,
        allowVideoPreviewGeneration: Boolean = false,
        forRemoteUsage: Boolean = false,
        onProgressChanged: ((Float) -> Unit)? = null
    ) {
        withContext(Dispatchers.IO) { generatePreviews(previewDirUri, styleIds, uninstallPacks, allowVideoPreviewGeneration, forRemoteUsage, onProgressChanged) }
    }

    suspend fun createPreviews(styleIds: IntArray) {
        createPreviews(styleIds, false)
    }

    /**
     * A null directory makes each preview go to its pack's own folder.
     */
    suspend fun createPreviews(
        styleIds: IntArray,
        uninstallPacks: Boolean,
        allowVideoPreviewGeneration: Boolean = false,
        forRemoteUsage: Boolean = false
    ) {
        createPreviewsAsync(null, styleIds, uninstallPacks, allowVideoPreviewGeneration, forRemoteUsage, null)
    }

    /**
     * Gives [pack] the preview of [oldPack], for a copy whose pages match the old pack. Previews
     * named after their style id are renamed to the new id.
     */
    fun copyPreview(oldPack: ContentItem<*>, pack: ContentItem<*>) {
        // The naming follows generatePreviews' non-remote rule: the id appears in the name only
        // when the default config is disabled. A missing old preview does nothing, and an existing
        // target is overwritten.
        val withId = !PosterConstants.defaultConfig.isEnabled
        val oldFile = File(oldPack.path, if (withId) "style_preview_${oldPack.packId}.jpg" else "style_preview.jpg")
        if (oldFile.exists()) {
            oldFile.copyTo(File(pack.path, if (withId) "style_preview_${pack.packId}.jpg" else "style_preview.jpg"), true)
        }
    }

    /**
     * The internal data directory is processed first, then the external one; each is handled
     * independently.
     */
    fun copyPreviewsFromDataDirs() {
        copyPreviewsFromDir(FileIOTools.getInternalDataDir(StudioLib.getAppContext()))
        copyPreviewsFromDir(FileIOTools.getExternalDataDir(StudioLib.getAppContext()))
    }

}
