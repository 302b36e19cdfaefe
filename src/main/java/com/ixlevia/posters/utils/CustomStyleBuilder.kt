/*
 * Builds user-made poster styles as pack folders on disk and rewrites existing ones. Each entry
 * point registers or looks up a pack through the task queue and prepares its folder, then parses a
 * Style from JSON. Copy helpers then bring the photos, animation frames, audio, GIFs and
 * backgrounds it references into that folder, rewriting the Style in place to point at the copies.
 * Only after that is the Style serialized and written as descriptor.json by writeDescriptorJson.
 * That write encrypts the bytes with a per-pack key unless the build is the pro version. The
 * style-creating entry points catch exceptions and report failure as -1, null or a log entry
 * instead of throwing.
 */
package com.ixlevia.posters.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import com.ixlevia.photostudio.utils.packs.DecryptingInputStream
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.photostudio.algorithm.NDKBridge
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixlevia.photostudio.data.FaceAwarePhoto
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.LogFacade
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.SaveParams
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.animation.freeTimestampedPath
import com.ixlevia.posters.utils.animation.getAnimationPhotoPath
import com.ixlevia.posters.utils.animation.updateStyleAnimationPhotos
import events.ReloadStylePageEvent
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger
import poster.json.BackgroundType
import poster.json.ColorBackground
import poster.json.PageBuilder
import poster.json.TextureBackground
import app.context.StudioLib as PhotoStudioLib
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.min

/**
 * Holds the edited style as JSON; both member functions add an original_id property to this same
 * object, so it is changed by every call.
 */
class CustomStyleBuilder(
    private val styleJsonRepresentation: JsonObject
) {
    /**
     * Saves the edited JSON as a new custom pack derived from oldStyleId and returns the new pack
     * id, or -1 if any step throws. When needToRemoveOldStyle is true, the old pack's folder is
     * moved rather than copied and the old pack is uninstalled at the very end. A failure before
     * that point therefore leaves the old pack installed.
     */
    suspend fun createCustomStyleFromDefault(
        oldStyleId: Int,
        needToRemoveOldStyle: Boolean,
        hasUserTexts: Boolean
    ): Int {
        return withContext(Dispatchers.IO) {
            try {
                // Custom ids from this path are searched from 2000000 upward, separately from the
                // 3000000 range used by the URI and background builders.
                val id = nextFreePackId(2000000)
                val pack = PosterPackManager.createBizStylePackage(id)
                pack.isCustom = true
                // The new pack's folder is the app data directory joined with the pack's sku.
                pack.path = FileIOTools.getDataDirSafe(PhotoStudioLib.getContext()) + File.separator + pack.sku
                PhotoStudioLib.getTaskQueue().addPack(pack)
                PhotoStudioLib.getTaskQueue().savePack(pack)
                val oldPack = PhotoStudioLib.getTaskQueue().getPack(
                    oldStyleId
                ) as AppPackage

                // Moving is only attempted when the old pack is going away; otherwise the old
                // folder must stay intact, so it is copied.
                val stylePath = if (needToRemoveOldStyle) {
                    renameOrCopyPack(oldPack, pack)
                } else copyPackFolder(oldPack, pack)
                "::::stylePath: $stylePath"

                // The new style keeps the old style's originalId, written into the JSON before
                // parsing so the parsed Style carries it.
                val originalId = (oldPack.style as Style).originalId
                styleJsonRepresentation.addProperty("original_id", originalId)
                val style = App.getGson().fromJson(styleJsonRepresentation, Style::class.java)
                style.isHeadlines = hasUserTexts
                val context = PhotoStudioLib.getContext()
                // Order matters: user photos are copied first and have their uri cleared, so
                // copyPhotoFiles below only sees pack-owned photos. These loops also call
                // resolveFileType, which copyGifFiles relies on when it filters by type.
                copyPhotoFilesToFolder(context, style, pack.path)
                copyMaskedAnimationFrames(context, style, pack.path)
                copyPhotoFiles(style, pack.path)
                copyAudioFile(style, pack.path)
                copyGifFiles(style, pack.path)
                copyBackgroundImages(style, pack.path)
                // Runs after every copy so that paths already rewritten to the new folder are not
                // cleared; only paths still containing the old sku are blanked.
                clearExternalReferences(style, oldPack.sku)
                val json = App.getGson().toJson(style)
                writeDescriptorJson(stylePath, json, id)
                deleteStyleTexts(pack)
                PackageCleaner.cleanPackage(pack)
                // Previews are generated from the written descriptor for the new id before the old
                // pack is removed.
                StylePreviewGenerator.createPreviews(intArrayOf(id))
                if (needToRemoveOldStyle) {
                    StyleUninstaller.uninstallPack(oldPack)
                }
                id
            } catch (e: Exception) {
                Logger.log("::::Can't create custom style: $e")
                -1
            }
        }
    }

    /**
     * Overwrites the existing custom pack oldStyleId with the edited JSON in its own folder,
     * keeping the same pack id. It afterwards deactivates user fonts that the previous version
     * used and asks open pages with new user photos to reload. Exceptions are logged and
     * swallowed, so callers get no signal of failure.
     */
    suspend fun updateCustomStyle(oldStyleId: Int, hasUserTexts: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                val pack = PhotoStudioLib.getTaskQueue().getPack(
                    oldStyleId
                ) as AppPackage
                val oldStyle = pack.style as Style
                // Font names are gathered before the style is replaced, because later the pack
                // only exposes the new style.
                val oldDefaultStyleFonts: MutableList<String?> =
                    ArrayList<String?>()
                for (page in oldStyle.pages) {
                    val strings = page.strings ?: continue
                    for (text in strings) {
                        oldDefaultStyleFonts.add(text.fontName)
                    }
                }
                val originalId = oldStyle.originalId
                styleJsonRepresentation.addProperty("original_id", originalId)

                // Parses its own Style from the untouched JSON, so it sees the incoming photo uris
                // before the copy helpers below clear them.
                val freePhotoPageIndexes = collectPhotoPageIndices(styleJsonRepresentation)
                var style = App.getGson().fromJson(styleJsonRepresentation, Style::class.java)
                style.isHeadlines = hasUserTexts
                val context = PhotoStudioLib.getContext()
                copyPhotoFilesToFolder(context, style, pack.path)
                copyPhotoFiles(style, pack.path)
                copyAudioFile(style, pack.path)
                copyGifFiles(style, pack.path)
                copyBackgroundImages(style, pack.path)
                // Animation frames are reconciled against the old style here instead of copied
                // with copyMaskedAnimationFrames as in createCustomStyleFromDefault.
                updateStyleAnimationPhotos(context, pack.path, oldStyle, style)
                val json = App.getGson().toJson(style)
                writeDescriptorJson(pack.path, json, pack.packId)
                // After clearStyle, the style used for the reload events is the one the pack hands
                // back, not the in-memory object just serialized.
                pack.clearStyle()
                style = pack.style as Style
                deleteStyleTexts(pack)
                val fontManager = PhotoStudioLib.getShareHelper()
                // Each old font is looked up by name; a missing font yields -1, and only ids
                // PosterFontManager treats as user fonts are set inactive.
                for (text in oldDefaultStyleFonts) {
                    val fontId = fontManager.getFontByName(text)?.id ?: -1
                    if (PosterFontManager.isUserFontId(fontId)) {
                        fontManager.setFontInactive(fontId)
                    }
                }
                // An index appears once per matching photo, so a page with two new photos gets two
                // reload events.
                for (index in freePhotoPageIndexes) {
                    EventBus.getDefault().post(ReloadStylePageEvent(style.pages[index]))
                }
                PackageCleaner.cleanPackage(pack)

                StylePreviewGenerator.createPreviews(intArrayOf(pack.id))
            } catch (e: Exception) {
                LogFacade.log("Can't update custom style")
                LogFacade.logException(e)
                Logger.log("::::Can't update custom style: $e")
            }
        }
    }

    companion object {

        /**
         * Duplicates oldStyleId as a new custom pack with the same content and returns the new
         * pack, or null on failure. Only user photos are re-copied and paths into the old sku are
         * cleared. The preview is copied instead of regenerated.
         */
        suspend fun copyStyle(oldStyleId: Int): AppPackage? {
            return withContext(Dispatchers.IO) {
                try {
                    val id = nextFreePackId(2000000)
                    val pack = PosterPackManager.createBizStylePackage(id)
                    pack.isCustom = true
                    pack.path = FileIOTools.getDataDirSafe(PhotoStudioLib.getContext()) + File.separator + pack.sku
                    PhotoStudioLib.getTaskQueue().addPack(pack)
                    PhotoStudioLib.getTaskQueue().savePack(pack)
                    val oldPack = PhotoStudioLib.getTaskQueue().getPack(
                        oldStyleId
                    ) as AppPackage
                    // The returned folder path, not pack.path, is used for the remaining writes.
                    val stylePath = copyPackFolder(oldPack, pack)
                    val oldStyle = oldPack.style as Style
                    val context = PhotoStudioLib.getContext()

                    // Runs on the copy, so the old pack's in-memory files keep their own
                    // fileName and uri.
                    val style = oldStyle.deepCopy()
                    copyPhotoFilesToFolder(context, style, stylePath)
                    clearExternalReferences(style, oldPack.sku)
                    val json = App.getGson().toJson(style)
                    writeDescriptorJson(stylePath, json, id)
                    deleteStyleTexts(pack)
                    "::::stylePath: $stylePath"
                    // Copying the existing preview avoids rendering a new one for identical
                    // content.
                    StylePreviewGenerator.copyPreview(oldPack, pack)
                    pack
                } catch (e: Exception) {
                    // On failure, the source id and the data directory are attached to the logged
                    // exception.
                    LogFacade.setIntKey("oldStyleId", oldStyleId)
                    LogFacade.setStringKey("path", FileIOTools.getDataDirSafe(PhotoStudioLib.getContext()))
                    LogFacade.logException(e)
                    null
                }
            }
        }

        /**
         * Makes every file path of the style that still points inside the folder named by
         * originalSku empty, and clears the path of every text on every page. Empty paths are left
         * as they are.
         */
        private fun clearExternalReferences(style: Style, originalSku: String) {
            for (page in style.pages) {
                for (file in page.files) {
                    file.resolveFileType()
                    if (file.path.isNotEmpty() && file.path.contains(originalSku)) {
                        file.path = ""
                    }
                }

                val texts = page.strings ?: continue
                for (text in texts) {
                    text.path = ""
                }
            }
        }

        @Throws(Exception::class)
        private fun createPackDirectory(packId: Int): String {
            return FileIOTools.createDirectoryForPack(
                FileIOTools.getDataDir(
                    PhotoStudioLib.getContext()
                ), PhotoStudioLib.getTaskQueue().getPack(packId).sku
            )
        }

        @Throws(Exception::class)
        fun writeDescriptorJson(stylePath: String, json: String, packId: Int) {
            "::::json : $json"
            val file = File(stylePath, "descriptor.json")
            // An existing descriptor is deleted and FileOutputStream then recreates it; a missing
            // one is created first.
            if (file.exists()) {
                if (!file.delete()) {
                    throw IOException("Can't delete current descriptor file")
                }
            } else if (!file.createNewFile()) {
                throw IOException("Can't create descriptor file")
            }
            FileOutputStream(file).use { stream ->
                val bytes = json.toByteArray()
                if (AppConstants.isNotProVersion) {
                    KeyStreamCipher(NDKBridge().getKey(packId).toByteArray()).encodeBuffer(bytes, 0, bytes.size)
                }
                stream.write(bytes, 0, bytes.size)
                stream.close()
            }
        }

        /**
         * True for every id except 1 and 2.
         */
        fun isCustomId(id: Int): Boolean {
            return id != 1 && id != 2
        }

        /**
         * Returns one more than the highest packId among the current custom styles, or startIndex
         * + 1 if none is higher. For example, with custom packs 2000003 and 2000007 and startIndex
         * 2000000 the result is 2000008; with none it is 2000001.
         */
        private fun nextFreePackId(startIndex: Int): Int {
            var maxId = startIndex
            val packs = (PhotoStudioLib.getTaskQueue() as PosterPackManager).customStyle
            for (pack in packs) {
                if (pack.packId > maxId) {
                    maxId = pack.packId
                }
            }
            return maxId + 1
        }

        /**
         * Returns the page index of every free or masked photo that has a uri and simpleStyleId 0,
         * which is the same condition copyPhotoFilesToFolder uses for user photos. Indices repeat
         * when a page has several such photos.
         */
        private fun collectPhotoPageIndices(json: JsonObject): List<Int> {
            val indices = ArrayList<Int>()
            val style = App.getGson().fromJson(json, Style::class.java)
            for ((pageIndex, page) in style.pages.withIndex()) {
                for (file in page.files) {
                    file.resolveFileType()
                    val isPhoto = file.type == FileType.FREE_PHOTO || file.type == FileType.MASKED_PHOTO
                    if (isPhoto && file.uri.isNotEmpty() && file.simpleStyleId == 0) {
                        indices.add(pageIndex)
                    }
                }
            }
            return indices
        }

        /**
         * A new custom style of one blank page, for a generated style to be built into; -1 on failure.
         */
        fun createStyleId(): Int = createCustomStyleFromUris(listOf(null), 0)

        /**
         * Creates a custom style with one page per entry of uriList and returns its id. An image
         * gives an image page, a video gives a video page, and null or anything else gives a
         * colour page. The id is assigned before the other steps, so -1 is returned only when
         * nextFreePackId itself throws. A later failure is logged and the new id is still
         * returned.
         */
        fun createCustomStyleFromUris(uriList: List<Uri?>, originalId: Int, needToDelete: Boolean = false): Int {
            var id = -1
            try {
                id = nextFreePackId(3000000)
                val pack = PosterPackManager.createBizStylePackage(id)
                pack.isCustom = true
                pack.path = FileIOTools.getDataDirSafe(PhotoStudioLib.getContext()) + File.separator + pack.sku
                PhotoStudioLib.getTaskQueue().addPack(pack)
                PhotoStudioLib.getTaskQueue().savePack(pack)
                val stylePath = createPackDirectory(id)
                "::::stylePath: $stylePath"
                var json = buildStyleJsonFromUris(uriList, originalId)
                // With needToDelete, the photos are first copied into the pack and the JSON
                // rebuilt from the rewritten Style. Only then are the source files removed, so the
                // style no longer depends on them.
                if (needToDelete) {
                    val style = App.getGson().fromJson(json, Style::class.java)
                    val context = PhotoStudioLib.getContext()

                    copyPhotoFilesToFolder(context, style, pack.path)
                    json = App.getGson().toJsonTree(style) as JsonObject
                    for (uri in uriList) {
                        FileIOTools.removeFile(App.getInstance(), uri)
                    }
                }
                writeDescriptorJson(stylePath, json.toString(), pack.id)
            } catch (e: Exception) {
                LogFacade.log("Can't create custom style from uriList: $uriList")
                LogFacade.logException(e)
                Logger.log("::::createCustomStyleFromFile error: $e")
            }
            return id
        }

        /**
         * Creates a one-page custom style whose page shows backgroundType, optionally with a saved
         * size and origId, and returns its id. As with createCustomStyleFromUris, only a failure
         * in nextFreePackId leaves the result at -1.
         */
        fun createCustomStyleWithBackground(backgroundType: BackgroundType, width: Int = 0, height: Int = 0, origId: Int = 0): Int {
            var id = -1
            try {
                id = nextFreePackId(3000000)
                val pack = PosterPackManager.createBizStylePackage(id)
                pack.isCustom = true
                pack.path = FileIOTools.getDataDirSafe(PhotoStudioLib.getContext()) + File.separator + pack.sku
                // A remote texture that the repository does not hold yet is restored first. It is
                // read from the Pixabay directory as <local id>.jpg, so the new page's texture can
                // be resolved.
                if (backgroundType is TextureBackground && TextureRepository.isRemoteId(backgroundType.value)
                    && !TextureRepository.getInstance().containsTexture(backgroundType.value)
                ) {
                    val localId = TextureRepository.fromRemoteTextureId(backgroundType.value)
                    TextureRepository.getInstance().restoreTexture(
                        TextureRepository.getPixabayDirectory(PhotoStudioLib.getContext())
                                + "/" + localId + ".jpg", null, backgroundType.value
                    )
                }

                PhotoStudioLib.getTaskQueue().addPack(pack)
                PhotoStudioLib.getTaskQueue().savePack(pack)
                val stylePath = createPackDirectory(id)
                "::::stylePath: $stylePath"
                val json = buildBackgroundStyleJson(backgroundType, width, height, origId).toString()
                writeDescriptorJson(stylePath, json, id)
                // Drops the pack's in-memory style so the next read reflects the descriptor just
                // written.
                pack.clearStyle()
            } catch (e: Exception) {
                LogFacade.log("Can't create custom style with bg")
                LogFacade.logException(e)
                Logger.log("::::createCustomStyleWithBackground error: $e")
            }
            return id
        }

        /**
         * Builds the style JSON: a pages array with ids 1..n in list order, plus original_id. With
         * a single URI, width and height stay 0 for PageBuilder to decide.
         */
        private fun buildStyleJsonFromUris(uriList: List<Uri?>, originalId: Int): JsonObject {
            val pages = JsonArray()
            var pageId = 0
            var width = 0
            var height = 0
            // With several URIs, the first one sets a shared page size, scaled to the shorter
            // screen side. For an image, the width and height from getScaledSize are swapped when
            // EXIF says 90 or 270 degrees. For example, [1080, 810] with a 90-degree orientation
            // gives width 810 and height 1080. A zero dimension leaves both at 0.
            if (uriList.size > 1) {
                val resources = PhotoStudioLib.getContext().resources
                val metrics = resources.displayMetrics
                val photoPath = PhotoPath.of("", uriList[0].toString())
                val targetSize = min(metrics.widthPixels, metrics.heightPixels)
                if (!FaceAwarePhoto.isDecodableUri(uriList[0].toString(), PhotoStudioLib.getContext().contentResolver)) {
                    // Anything that is not a decodable image is measured as a video frame.
                    val size = VideoFrameHelper.getDimensions(photoPath, targetSize)
                    width = size[0]
                    height = size[1]
                } else {
                    val size = BitmapUtils.getScaledSize(photoPath, 0, targetSize)
                    if (size[0] != 0 && size[1] != 0) {
                        val orientation = abs(BitmapUtils.exifOrientationToDegrees(ExifOrientationUtils.readExifOrientation(uriList[0])))
                        if (orientation == 90 || orientation == 270) {
                            width = size[1]
                            height = size[0]
                        } else {
                            width = size[0]
                            height = size[1]
                        }
                    }
                }
            }
            for (uri in uriList) {
                val page: JsonObject = if (uri != null && FaceAwarePhoto.isDecodableUri(uri.toString(), PhotoStudioLib.getContext().contentResolver)) {
                    PageBuilder.createFromImage(uri.toString(), width, height)
                } else if (uri != null && VideoFrameHelper.isVideoUri(uri)) {
                    PageBuilder.createFromVideo(uri.toString(), width, height, 0, 0)
                } else {
                    // The colour of blank pages comes from the library config key NEW_STYLE_COLOR.
                    PageBuilder.createWithBackground(
                        ColorBackground(PhotoStudioLib.getLibraryConfig().getInt("NEW_STYLE_COLOR"))
                    )
                }
                page.addProperty("id", ++pageId)
                pages.add(page)
            }
            return JsonObject().apply {
                add("pages", pages)
                addProperty("original_id", originalId)
            }
        }

        /**
         * Builds a single page with id 1 from backgroundType and sets original_id to 1 whatever
         * origId is. origId is stored only inside save_params, which is added only when both width
         * and height are non-zero.
         */
        private fun buildBackgroundStyleJson(backgroundType: BackgroundType, width: Int, height: Int, origId: Int): JsonObject {
            val pages = JsonArray()
            val page = PageBuilder.createWithBackground(backgroundType, width, height)
            page.addProperty("id", 1)
            pages.add(page)
            val json = JsonObject()
            json.apply {
                add("pages", pages)
                addProperty("original_id", 1)
                if (width != 0 && height != 0) {
                    val params = SaveParams(width, height, origId)
                    val element = App.getGson().toJsonTree(params)
                    add("save_params", element)
                }
            }
            return json
        }

        @Suppress("deprecation")
        @Throws(Exception::class)
        private fun copyPackFolder(oldPack: AppPackage, pack: AppPackage): String {
            val oldDir = File(oldPack.path)
            val newDir = File(pack.path)
            if (newDir.exists()) {
                newDir.deleteRecursively()
            }
            // Errors on hidden files are skipped, any other error aborts the copy
            val exception = oldDir.copyRecursively(newDir, true, onError = { file, exception ->
                if (!file.isHidden) {
                    throw exception
                } else OnErrorAction.SKIP
            })
            if (!exception) {
                throw Exception("Can't copy pack folder. ")
            }

            return newDir.absolutePath
        }

        @Suppress("deprecation")
        @Throws(Exception::class)
        private fun renameOrCopyPack(oldPack: AppPackage, pack: AppPackage): String {
            val oldDir = File(oldPack.path)
            val newDir = File(pack.path)
            return if (oldDir.renameTo(newDir)) {
                newDir.path
            } else copyPackFolder(oldPack, pack)

        }

        @Throws(IOException::class)
        private fun copyPhotoFiles(style: Style, stylePath: String) {
            val context = PhotoStudioLib.getContext()
            for ((pageNumber, page) in style.pages.withIndex()) {
                for (file in page.files) {
                    file.resolveFileType()
                    val isCustomPhoto = file.type == FileType.FREE_PHOTO || file.type == FileType.MASKED_PHOTO || file.type == FileType.FILL
                     || file.type == FileType.MASKED_VIDEO
                    if (!isCustomPhoto || file.uri.isEmpty() || file.simpleStyleId == 0) {
                        continue
                    }
                    val photoFile = copyPhotoFile(
                        context, file.uri, stylePath, pageNumber + 1, file.simpleStyleId, file.isVideo()
                    )
                    file.name = photoFile.name
                    file.uri = ""
                    file.simpleStyleId = 0
                }
            }
        }

        @Throws(IOException::class)
        private fun copyAudioFile(style: Style, stylePath: String) {
            // Copies the style's audio into the style folder and points audioPath at the copy.
            val audioCookie = style.audio
            if (audioCookie != null) {
                val audioPathWrapper: PhotoPath? = audioCookie.audioPath
                if (audioPathWrapper != null) {
                    val context = PhotoStudioLib.getContext()
                    // A content uri is copied under its display name, or <originalId>.mp3 when the
                    // provider gives none. This branch copies even if the file already lives in
                    // the folder.
                    if (!audioPathWrapper.uri.isNullOrEmpty()) {
                        val fileName = ContentUriUtils.getDisplayName(Uri.parse(audioPathWrapper.uri))
                            ?: (style.originalId.toString() + ".mp3")
                        val audioFile = File(stylePath + "/" + fileName)
                        val fileInputStream = FileIOTools.openStream(context, "", audioPathWrapper.uri)
                        FileIOTools.copy(fileInputStream, FileOutputStream(audioFile))
                        style.audio?.apply { this.audioPath = PhotoPath.ofPath(audioFile.path) }
                    } else {
                        val fileUri: String = audioPathWrapper.path
                        // A plain path already inside stylePath is left alone; otherwise the file
                        // is copied under its own name.
                        if (!fileUri.contains(stylePath)) {
                            val file = File(audioPathWrapper.path)
                            val audioFile = File(stylePath + "/" + file.name)
                            val audioStream: InputStream? = FileIOTools.openStream(context, audioPathWrapper.path, "")
                            audioStream?.use { iStream ->
                                FileOutputStream(audioFile)
                                    .use { iStream.copyTo(it) }
                            }
                            style.audio?.apply {
                                this.audioPath = PhotoPath.ofPath(audioFile.path)
                            }
                        }
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        private fun copyGifFiles(style: Style, stylePath: String) {
            // Copies GIFs stored outside the style folder into stylePath/<page number>/ as
            // gif_<millis>.gif. Filtering uses file.type without calling resolveFileType, so it
            // depends on an earlier loop having resolved the types.
            style.pages.forEachIndexed { pageIndex, page ->
                val imageFiles = page.files.filter { it.type == FileType.GIF }
                imageFiles.forEach { file ->
                    val path: String = "" + file.path + file.name
                    if (path.isNotEmpty()) {
                        // When the GIF file is missing, only its folder is pointed at the page
                        // folder and the name is kept.
                        if (!File(path).exists()) {
                            file.path = stylePath + "/" + (pageIndex + 1) + "/"
                        } else if (!path.contains(stylePath)) {
                            val gifFile =
                                File(stylePath + "/" + (pageIndex + 1) + "/gif_" + System.currentTimeMillis() + ".gif")
                            gifFile.parentFile!!.mkdirs()
                            FileOutputStream(gifFile).use { bitmapOut ->
                                FileInputStream(path).use { srcStream ->
                                    srcStream.copyTo(bitmapOut)
                                }
                            }
                            file.path = stylePath + "/" + (pageIndex + 1) + "/"
                            file.name = gifFile.name
                        }
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        private fun copyBackgroundImages(style: Style, stylePath: String) {
            // Copies each page's background image or video into stylePath/<page number>/ unless
            // its path is already inside the style folder, and stores the copy's absolute path on
            // the background. Pages without a background are skipped.
            for ((pageIndex, page) in style.pages.withIndex()) {
                val background = page.background ?: continue
                var backgroundPath = background.path

                if (backgroundPath.isEmpty()) {
                    // Texture background: use the path of the stored texture
                    val textureWrapper = TextureRepository.getInstance().getTexturePhotoPath(background.textureId)
                    backgroundPath = textureWrapper?.path ?: ""
                }

                if (!backgroundPath.isNullOrEmpty() && !backgroundPath.contains(stylePath)) {
                    // The extension is found by probing: ExifInterface succeeding means jpg, or
                    // mp4 when the path ends in .mp4; a failure to read means png.
                    val imageExtension: String = try {
                        ExifInterface(backgroundPath)
                        if (backgroundPath.endsWith(".mp4")) "mp4" else "jpg"
                    } catch (e: Exception) {
                      "png"
                    }

                    val bitmapFile = File(stylePath+ "/" + (pageIndex + 1) + "/image_" + System.currentTimeMillis() + "." + imageExtension)
                    with(bitmapFile) {
                        parentFile!!.mkdirs()
                        FileOutputStream(bitmapFile).use { bitmapOut ->
                            FileInputStream(backgroundPath).use { srcStream ->
                                val simpleStyleId =
                                    if (background.simpleStyleId != 0) background.simpleStyleId
                                    else style.originalId

                                // Encrypted pack images are decrypted while copying
                                val bgPhotoPath = PhotoPath.ofPath(backgroundPath)
                                // Only files PresetKeyResolver recognises as poster images or
                                // videos are decrypted; others are copied byte for byte.
                                val input = if (!PresetKeyResolver.isPosterImage(bgPhotoPath)
                                    && !PresetKeyResolver.isPosterVideo(bgPhotoPath)) {
                                    srcStream
                                } else DecryptingInputStream(srcStream, simpleStyleId)

                                input.copyTo(bitmapOut)
                            }
                        }
                    }
                    background.path = bitmapFile.absolutePath
                }
            }
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        private fun copyMaskedAnimationFrames(context: Context, style: Style, stylePath: String) {
            style.pages.forEachIndexed { pageIndex, page ->
                page.files.forEach { styleFile ->
                    styleFile.resolveFileType()
                    (styleFile.animation as? PhotoAnimation)?.let { photoAnimation ->
                        if (styleFile.type == FileType.MASKED_PHOTO) {
                            photoAnimation.animationPhotos.forEachIndexed { index, fileUri ->
                                val fileExtension = getFileExtension(context, fileUri)
                                val pictureFile =
                                    freeTimestampedPath { getAnimationPhotoPath(stylePath, pageIndex + 1, styleFile.layerIndex, it, fileExtension) }
                                        .let { File(it) }
                                pictureFile.parentFile!!.mkdirs()
                                FileIOTools.openStream(context, "", fileUri).use { stream ->
                                    FileOutputStream(pictureFile).use { stream!!.copyTo(it) }
                                }
                                val uri = PSFileProvider
                                    .getUriForFile(context, "com.ixlevia.posters.provider", pictureFile)
                                photoAnimation.animationPhotos[index] = uri.toString()
                            }
                        }
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        private fun copyPhotoFilesToFolder(context: Context, style: Style, stylePath: String) {
            for ((pageIndex, page) in style.pages.withIndex()) {
                for (file in page.files) {
                    file.resolveFileType()
                    val isCustomPhoto = file.type == FileType.FREE_PHOTO || file.type == FileType.MASKED_PHOTO || file.type == FileType.FILL
                            || file.type == FileType.MASKED_VIDEO
                    if (!isCustomPhoto || file.uri.isEmpty() || file.simpleStyleId != 0) {
                        continue
                    }
                    val fileExtension = getFileExtension(context, file.uri)
                    val pictureFile =
                        File(stylePath + "/" + (pageIndex + 1) + "/image_" + System.currentTimeMillis() + "." + fileExtension)
                    pictureFile.parentFile!!.mkdirs()
                    // If the uri can't be opened, nothing is copied but the file still gets the
                    // new name and loses its uri.
                    FileIOTools.openStream(context, "", file.uri)?.use { input ->
                        FileOutputStream(pictureFile).use { input.copyTo(it) }
                    }
                    file.name = pictureFile.name
                    file.uri = ""
                }
            }
        }

        @Suppress("DEPRECATION")
        @Throws(IOException::class)
        private fun copyPhotoFile(context: Context, imageUri: String, stylePath: String, pageIndex: Int, simpleStyleId: Int, isVideo: Boolean): File {
            val fileExtension = if (isVideo) "mp4" else getFileExtension(context, imageUri)
            val pictureFile =
                File(stylePath + "/" + pageIndex + "/image_" + System.currentTimeMillis() + "." + fileExtension)
            pictureFile.parentFile!!.mkdirs()
            FileIOTools.openStream(context, "", imageUri)?.use { input ->
                FileOutputStream(pictureFile).use { out ->
                    val decryptInput = if (AppConstants.isProVersion) input else DecryptingInputStream(input, simpleStyleId)
                    decryptInput.copyTo(out)
                }
            }

            return pictureFile
        }

        /**
         * Returns the extension for the uri's MIME type when it is a content uri. Otherwise it
         * reads the stream and returns jpg or png. It gives "none" only when no MIME extension is
         * found and the stream can't be opened.
         */
        fun getFileExtension(context: Context, fileUri: String): String = getMimeExtension(context, fileUri)
                ?: FileIOTools.openStream(context, "", fileUri)?.use { detectImageExtension(it)
                } ?: "none"

        private fun getMimeExtension(context: Context, fileUri: String): String? {
            val uri: Uri = Uri.parse(fileUri)
            return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                val mime: MimeTypeMap = MimeTypeMap.getSingleton()
                mime.getExtensionFromMimeType(context.contentResolver.getType(uri))
            } else {
                null
            }
        }

        /**
         * Any stream that ExifInterface can parse is reported as jpg.
         */
        private fun detectImageExtension(inputStream: InputStream): String = try {
            ExifInterface(inputStream)
            "jpg"
        } catch (e: Exception) {
            // Can't define. Just save as png
            "png"
        }

        /**
         * Walks every text on every page of the style the pack currently holds and looks its font
         * up by name through the share helper; pages without strings are skipped.
         */
        private fun deleteStyleTexts(pack: AppPackage) {
            val fontManager = PhotoStudioLib.getShareHelper()
            val style = pack.style as Style

            for (page in style.pages) {
                val strings = page.strings ?: continue
                for (i in strings.indices) {
                    val text = strings[i]
                    fontManager.getFontByName(text.fontName)
                }
            }
        }
    }

}
