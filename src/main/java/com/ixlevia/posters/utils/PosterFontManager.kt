/*
 * Keeps an in-memory catalog of fonts keyed by integer ID, drawn from fonts bundled as assets,
 * fonts stored in a database, files in installed pack directories, and fonts added later from
 * content URIs or file paths. clearSelection does the setup: it sets defaultLimit, creates the
 * database helper, loads bundled and stored fonts, records each pack's ID range, subscribes to
 * pack updates and loads the files of installed packs whose range is known. IDs are split into
 * ranges: bundled fonts count down from defaultLimit, fonts added to the default pack start at
 * 100000, and favorites start at 100000000. fontsById is guarded by a read-write lock, and
 * withWriteLock first gives up the calling thread's read holds because a read hold cannot be
 * upgraded. userFonts, pendingIds, packRanges and defaultFonts are used outside the lock.
 */
package com.ixlevia.posters.utils

import android.net.Uri
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.EmptyObserver
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.TextCookieCache
import com.ixlevia.posters.core.App
import com.ixlevia.posters.db.FontDatabase
import com.ixlevia.posters.db.FontResourceResolver
import app.context.StudioLib
import logging.Logger
import java.io.File
import java.util.Random
import java.util.Vector
import java.util.concurrent.locks.ReentrantReadWriteLock

class PosterFontManager : FontCatalog() {

    companion object {
        //-- IDs from 100000 up to (not including) 100000000 are given to fonts added to the default pack
        fun isUserFontId(fontId: Int): Boolean = fontId in 100000 until 100000000
    }

    //-- Next free IDs for fonts added to the default pack and to the favorites pack
    private var nextFontId = 100000
    /**
     * Both counters are reset in loadFontsFromDb to one past the last stored font of each pack,
     * and each is incremented only after a font has been put into the map under its current value.
     */
    private var nextCustomFontId = 100000000

    //-- Maps font ID to CustomFont instance.
    private val fontsById = LinkedHashMap<Int, CustomFont>()
    //-- Maps pack ID to [firstFontId, lastFontId].
    private val packRanges = LinkedHashMap<Int, IntArray>()

    /**
     * Holds only the bundled asset fonts; getDefaultFont picks from it at random and
     * getFontIdsForCategory lists its IDs for the default category.
     */
    private val defaultFonts = Vector<CustomFont>()
    /**
     * Assigned only in clearSelection, so any path that reaches the database before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dbHelper: FontDatabase

    /**
     * Filled by markForRemoval and drained by removePendingFonts; the same ID can be queued more
     * than once, and unmarkForRemoval removes one occurrence.
     */
    private val pendingIds = ArrayList<Int>()
    /**
     * Favorites-pack fonts, loaded from the database and added by findOrAddFont, which searches
     * this list by URI before taking the lock.
     */
    private val userFonts = ArrayList<CustomFont>()

    /**
     * Set only at the end of clearSelection and read only in getFontById's log message.
     */
    private var initFinished = false

    private val lock = ReentrantReadWriteLock()

    private fun loadFontsFromDb() {
        defaultFonts.addAll(getBundledFonts())

        val fontList = dbHelper.allFonts

        var lastOfficialFont: CustomFont? = null
        var lastUserFont: CustomFont? = null

        // The list is scanned from its end, so the last font of each pack in list order decides
        // the next ID, and the loop stops once both packs have been seen.
        for (i in fontList.indices.reversed()) {
            val font = fontList[i]
            if (lastUserFont == null && font.pack == FontCatalog.favoriteCategoryId) lastUserFont = font
            if (lastOfficialFont == null && font.pack == FontCatalog.defaultCategory) lastOfficialFont = font
            if (lastOfficialFont != null && lastUserFont != null) break
        }

        // For example, if the last stored default-pack font has ID 100004, the next added one gets
        // 100005; with no stored font the range start is used.
        nextFontId = if (lastOfficialFont != null) lastOfficialFont.id + 1 else 100000
        nextCustomFontId = if (lastUserFont != null) lastUserFont.id + 1 else 100000000

        val additionalUserFonts = ArrayList<CustomFont>()
        for (i in fontList.indices) {
            val font = fontList[i]
            if (font.pack == FontCatalog.favoriteCategoryId) {
                additionalUserFonts.add(font)
            }
        }
        userFonts.addAll(additionalUserFonts)

        // Stored fonts go in after the bundled ones, so a stored font with a bundled font's ID
        // replaces it in the map.
        withWriteLock {
            defaultFonts.forEach {
                fontsById[it.id] = it
            }
            fontList.forEach {
                fontsById[it.id] = it
            }
        }
    }

    /**
     * Callers must hold the write lock; an entry already in the map is kept, so pack loading never
     * replaces a loaded font.
     */
    private fun addFontIfAbsent(font: CustomFont) {
        val key = font.id
        if (!fontsById.containsKey(key)) {
            fontsById[key] = font
        }
    }

    /**
     * Gives pack files consecutive IDs in sorted name order, skipping pack.xml: with firstId 500,
     * finalId 502 and files a.ttf, b.ttf, c.ttf, pack.xml, the IDs go 500 to a, 501 to b, 502 to
     * c. A missing directory adds nothing; if there are fewer files than IDs the index throws, the
     * catch ends loading, and fonts already added stay.
     */
    private fun loadPackFonts(firstId: Int, finalId: Int, packId: Int) {
        try {
            val packDir = StudioLib.getPacksStore().getPackDirectory(packId)
            val fileNames = File(packDir).list()?.sorted()

            if (fileNames != null) {
                val filteredFileNames = ArrayList<String>()

                for (name in fileNames) {
                    if (name != "pack.xml") {
                        filteredFileNames.add(name)
                    }
                }

                withWriteLock {
                    var index = 0
                    for (fontId in firstId..finalId) {
                        addFontIfAbsent(CustomFont(packDir + filteredFileNames[index], fontId, packId, false))
                        index++
                    }
                }
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * For each installed pack with a recorded range, removeFont loads that pack's files into the
     * map.
     */
    private fun loadInstalledPacks(packList: List<ContentItem<*>>) {
        packList.forEach { item ->
            if (packRanges.containsKey(item.packId) && item.isInstalled) {
                removeFont(item.packId)
            }
        }
    }

    /**
     * IDs count down one per font from defaultLimit, the last one not decrementing, so the 38
     * fonts take defaultLimit down to defaultLimit minus 37; after clearSelection sets
     * defaultLimit to -10 that is -10 down to -47.
     */
    private fun getBundledFonts(): List<CustomFont> {
        val fonts = ArrayList<CustomFont>()
        var startNum = FontCatalog.defaultLimit
        fonts.add(CustomFont("fonts/Bebas Neue Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Blogger Sans-Bold.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Blogger Sans-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Blogger Sans-Light.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Blogger Sans.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Lora-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Lora-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Montserrat-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Montserrat-Light.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Montserrat-LightItalic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Montserrat-Medium.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Montserrat-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/MontserratAlternates-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/MontserratAlternates-Medium.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/MontserratAlternates-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/NotoSans-Bold.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/NotoSans-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/NotoSans-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/OpenSans-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/OpenSans-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/OpenSans-SemiBold.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Oswald-Light.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Oswald-Medium.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Oswald-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/PT_Sans-Web-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/PT_Sans-Web-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Roboto-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Roboto-Light.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Roboto-LightItalic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Roboto-Medium.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/SourceSansPro-ExtraLight.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/SourceSansPro-Italic.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/SourceSansPro-Light.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/SourceSansPro-Regular.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/SourceSansPro-SemiBold.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/expressway rg.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/libel-suit-rg.ttf", startNum--, 0, true))
        fonts.add(CustomFont("fonts/Unbounded-Regular.ttf", startNum, 0, true))
        return fonts
    }

    /**
     * Linear scan by file name; with several matches the first in map insertion order wins, and
     * the inline return still unlocks in the finally block.
     */
    private fun findFontByName(name: String): CustomFont? = withReadLock {
        return fontsById.values.firstOrNull {
            it.fileName == name
        }
    }

    /**
     * A font reporting isFavorite is released from the database only when its usage count is above
     * 1 and stays in the map; any other font leaves the map only if the release succeeds, and its
     * file is deleted only when its path lies inside a directory named after the app package.
     */
    private fun deleteFont(font: CustomFont) {
        if (font.isFavorite) {
            if (dbHelper.getFontUsageCount(font) > 1) {
                dbHelper.releaseFont(font)
            }
        } else {
            if (dbHelper.releaseFont(font)) {
                if (font.filePath != null && font.filePath!!.contains(File.separator + StudioLib.getAppContext().packageName + File.separator)) {
                    FileIOTools.removeFile(StudioLib.getAppContext(), font.filePath)
                }
                fontsById.remove(font.id)
            }
        }
    }

    /**
     * Unlike deleteFont, this drops the font from the map, userFonts and the database
     * unconditionally.
     */
    private fun removeUserFont(font: CustomFont) {
        fontsById.remove(font.id)
        userFonts.remove(font)
        dbHelper.releaseFont(font)
    }

    /**
     * A later entry for the same pack ID overwrites an earlier range.
     */
    private fun fillPackRanges(packList: List<ContentItem<*>>) {
        packList.forEach { pack ->
            val range = IntArray(2)
            val packId = pack.packId
            range[0] = pack.startId
            range[1] = pack.endId
            packRanges[packId] = range
        }
    }

    /**
     * Uses the same pack type 8 as clearSelection; each update only replaces the range and loads
     * no fonts.
     */
    private fun registerPackListener() {
        StudioLib.getPacksStore().subscribeToUpdates(8, object : EmptyObserver<ContentItem<*>>() {
            override fun onNext(item: ContentItem<*>) {
                packRanges[item.packId] = intArrayOf(item.startId, item.endId)
            }
        })
    }

    /**
     * Looks first for a user font with the same URI, then under the write lock for any font with
     * the URI's display name, and only then creates a font with the next favorites or default-pack
     * ID. A null display name makes the !! throw out of this method; the lock is still released.
     */
    fun findOrAddFont(uri: Uri, isUserFont: Boolean): CustomFont? {
        userFonts.forEach {
            if (it.uri != null) {
                if (it.uri == uri) {
                    return it
                }
            }
        }

        return withWriteLock {
            val fontName = ContentUriUtils.getDisplayName(uri)!!

            val foundFont = findFontByName(fontName)
            var font: CustomFont? = null

            try {
                if (foundFont != null) {
                    font = fontsById[foundFont.id]
                } else if (isUserFont) {
                    font = CustomFont(nextCustomFontId, FontCatalog.favoriteCategoryId, fontName, uri)
                    fontsById[nextCustomFontId++] = font
                    userFonts.add(font)
                } else {
                    font = CustomFont(nextFontId, FontCatalog.defaultCategory, fontName, uri)
                    fontsById[nextFontId++] = font
                }
            } catch (ex: Exception) {
                Logger.logger.logError(ex)
                // An exception here returns whatever font was set before it and skips the database
                // step.
                return@withWriteLock font
            }

            if (font == null) {
                return@withWriteLock null
            }

            try {
                // Only IDs in the two added ranges are stored: 100000 up to 99999999, or 100000000
                // and above when not yet used; bundled and pack fonts are never written.
                if (isUserFontId(font.id) || (isFontFavorite(font.id) && dbHelper.getFontUsageCount(font) <= 0)) {
                    dbHelper.addFont(font)
                }
            } catch (ex: Exception) {
                Logger.logger.logError(ex)
            }

            return@withWriteLock font
        }
    }

    fun removePendingFonts() {
        pendingIds.forEach {
            setFontInactive(it)
        }
        pendingIds.clear()
    }

    fun markForRemoval(id: Int) {
        // IDs below 100000, the bundled and pack fonts, are never queued.
        if (id >= 100000) {
            pendingIds.add(id)
        }
    }

    fun unmarkForRemoval(id: Int) {
        if (id >= 100000) {
            pendingIds.remove(id)
        }
    }

    override fun isLoading(): Boolean = !userFonts.isEmpty()

    override fun getFontByUri(uri: Uri): CustomFont? = findOrAddFont(uri, true)

    /**
     * Takes the file name after the last separator and matches it against loaded fonts. A path
     * inside a directory named after the app package that matches no font of a non-negative pack
     * and no bundled font is moved into the data directory's fonts folder, unless a file of that
     * name is already there. For example, a cached Foo.ttf with no match becomes
     * <data>/fonts/Foo.ttf and a new default-pack font.
     */
    override fun getFontByName(name: String): CustomFont? = withWriteLock {
        var path = name
        val fontName = path.substring(path.lastIndexOf(File.separator) + 1)
        val presetFont = findFontByName(fontName)
        var reuseSameCustomFont = false
        // A missing match gives -1, so it counts as not belonging to any pack.
        val packId = presetFont?.pack ?: -1
        val isSystemFont = path.contains(File.separator + StudioLib.getAppContext().packageName + File.separator)
        var font: CustomFont? = null

        if (isSystemFont) {
            if (packId < 0 && presetFont !in defaultFonts) {
                val fontDir = File(FileIOTools.getDataDirSafe(App.getInstance()), "fonts")
                fontDir.mkdirs()
                val newFont = File(fontDir, fontName)
                path = newFont.absolutePath
                if (!newFont.exists()) {
                    FileIOTools.copyFile(name, path)
                    FileIOTools.removeFile(App.getInstance(), name)
                } else {
                    reuseSameCustomFont = true
                }
            } else {
                reuseSameCustomFont = true
            }
            // The source file is removed only after it has been copied.
        } else {
            reuseSameCustomFont = true
        }

        try {
            // When reuse is set but nothing matched, the later branches still create a font:
            // default pack for paths under the package directory, favorites otherwise.
            font = if (reuseSameCustomFont && presetFont != null) {
                fontsById[presetFont.id]
            } else if (isSystemFont) {
                CustomFont(path, nextFontId, FontCatalog.defaultCategory, false).also { fontsById[nextFontId++] = it }
            } else {
                CustomFont(path, nextCustomFontId, FontCatalog.favoriteCategoryId, false).also { fontsById[nextCustomFontId++] = it }
            }

            if (font != null && (isUserFontId(font.id) || (isFontFavorite(font.id) && dbHelper.getFontUsageCount(font) <= 0))) {
                dbHelper.addFont(font)
            }
        } catch (e: Exception) {
            Logger.logger.logError(e)
        }

        return@withWriteLock font
    }

    override fun hasFonts(): Boolean = withReadLock {
        return fontsById.values.any {
            it.isFavorite
        }
    }

    /**
     * Throws AssertionError for a pack without a recorded range; otherwise loads the pack's files
     * as new fonts.
     */
    override fun removeFont(packId: Int) {
        val range = packRanges[packId] ?: throw AssertionError("Please add fonts parameters for pack: $packId")
        loadPackFonts(range[0], range[1], packId)
    }

    override fun isFontInstalled(fontId: Int): Boolean = withReadLock {
        return fontsById.containsKey(fontId)
    }

    /**
     * The range is checked before the try, so an unknown pack throws AssertionError, while
     * failures while clearing are swallowed.
     */
    override fun setFontActive(packId: Int) {
        val range = packRanges[packId] ?: throw AssertionError("Please add fonts parameters for pack: $packId")

        try {
            val start = range[0]
            val end = range[1]

            //-- Remove all text cookies containing fonts in pack
            TextCookieCache.getInstance().removeCookiesInIdRange(start, end)

            //-- Remove all fonts in pack from the font map
            withWriteLock {
                for (i in start..end) {
                    fontsById.remove(i)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The checks run in order, so a font whose pack compares above defaultCategory is only dropped
     * from the map whatever its ID; otherwise the ID range chooses deleteFont or removeUserFont,
     * and an unknown ID does nothing.
     */
    override fun setFontInactive(fontId: Int) {
        withWriteLock {
            val font = fontsById[fontId] ?: return@withWriteLock
            if (font.pack > FontCatalog.defaultCategory) {
                fontsById.remove(fontId)
            } else if (isUserFontId(fontId)) {
                deleteFont(font)
            } else if (isFontFavorite(fontId)) {
                removeUserFont(font)
            }
        }
    }

    /**
     * @return default category font id
     */
    override fun getDefaultCategoryId(): Int = -17

    /**
     * An empty exclusion list means every font reporting isFavorite is returned.
     */
    override fun getAllFonts(): Vector<CustomFont> = getFontsByIds(ArrayList())

    /**
     * The list names IDs to leave out, not to include; null also excludes nothing.
     */
    override fun getFontsByIds(ids: List<Int>?): Vector<CustomFont> = withReadLock {
        val fonts = fontsById.values.filter {
            it.isFavorite && (ids == null || !ids.contains(it.id))
        }

        return Vector(fonts)
    }

    /**
     * Takes the write lock because a miss on defaultLimit puts the first bundled font back into
     * the map; the miss is logged even when that recovery happens.
     */
    override fun getFontById(fontId: Int): CustomFont? = withWriteLock {
        var font: CustomFont? = fontsById[fontId]
        if (font == null) {
            // The font stored under DEFAULT_LIMIT is created here and returned by this call.
            if (fontId == FontCatalog.defaultLimit) {
                val DEFAULT_FONT =
                    CustomFont("fonts/Bebas Neue Regular.ttf", fontId, 0, true)
                fontsById[fontId] = DEFAULT_FONT
                font = DEFAULT_FONT
            }
            Logger.logger.logErrorWithMessage(
                NullPointerException("Font is null"),
                "isInitFinished: $initFinished, id: $fontId")
        }

        return@withWriteLock font
    }

    /**
     * Returns the ID of the first font with this file name, or defaultLimit when none matches.
     */
    override fun getCategoryIdByName(name: String): Int = withReadLock {
        return fontsById.values.firstOrNull {
            it.fileName == name
        }?.id ?: FontCatalog.defaultLimit
    }

    /**
     * A recorded pack range wins and yields every ID in it whether loaded or not; the default and
     * favorites categories fall back to their lists, and any other ID yields an empty vector.
     */
    override fun getFontIdsForCategory(categoryId: Int): Vector<Int> {
        val ids = Vector<Int>()
        val range = packRanges[categoryId]

        if (range != null) {
            for (i in range[0]..range[1]) {
                ids.add(i)
            }
        } else if (categoryId == FontCatalog.defaultCategory) {
            defaultFonts.forEach {
                ids.add(it.id)
            }
        } else if (categoryId == FontCatalog.favoriteCategoryId) {
            userFonts.forEach {
                ids.add(it.id)
            }
        }
        return ids
    }

    override fun getFontsForCategory(packId: Int): Vector<CustomFont> = getFontsExcluding(packId, null)

    /**
     * Filters by exact pack match; null excludedIds keeps every font of the pack.
     */
    override fun getFontsExcluding(packId: Int, excludedIds: List<Int>?): Vector<CustomFont> = withReadLock {
        val filteredFonts = fontsById.values.filter {
            it.pack == packId && (excludedIds == null || !excludedIds.contains(it.id))
        }

        return Vector(filteredFonts)
    }

    /**
     * Goes through getFontById, so an unknown ID is logged and may insert the default font before
     * -1 is returned.
     */
    override fun getCategoryOfFont(fontId: Int): Int {
        val font = getFontById(fontId)
        return if (font == null) -1 else font.pack
    }

    /**
     * Loads fonts on demand if none are bundled yet, which needs dbHelper already set; a new
     * time-seeded Random picks the font on each call.
     */
    override fun getDefaultFont(): CustomFont {
        if (defaultFonts.isEmpty()) {
            loadFontsFromDb()
        }

        val randomInt = Random(System.currentTimeMillis()).nextInt(defaultFonts.size)
        return defaultFonts[randomInt]
    }

    override fun getFontCount(): Int = getDefaultFont().id

    /**
     * A new list of 20 fixed IDs in descending order on each call.
     */
    override fun getFavoriteIds(): List<Int> {
        val favoriteIds = ArrayList<Int>()
        favoriteIds.add(321)
        favoriteIds.add(290)
        favoriteIds.add(279)
        favoriteIds.add(275)
        favoriteIds.add(257)
        favoriteIds.add(242)
        favoriteIds.add(237)
        favoriteIds.add(230)
        favoriteIds.add(207)
        favoriteIds.add(184)
        favoriteIds.add(167)
        favoriteIds.add(46)
        favoriteIds.add(43)
        favoriteIds.add(42)
        favoriteIds.add(41)
        favoriteIds.add(39)
        favoriteIds.add(38)
        favoriteIds.add(31)
        favoriteIds.add(21)
        favoriteIds.add(20)
        return favoriteIds
    }

    override fun getSelectedFontId(): Int = fontsById.size

    /**
     * Order matters: defaultLimit must be set before bundled IDs are given out, dbHelper before
     * loading, and ranges recorded before loadInstalledPacks looks them up.
     */
    override fun clearSelection() {
        FontCatalog.defaultLimit = -10

        dbHelper = FontResourceResolver(App.getInstance())
        loadFontsFromDb()

        @Suppress("UNCHECKED_CAST") val packList = StudioLib.getPacksStore().getPacksOfType(8) as List<ContentItem<*>>
        fillPackRanges(packList)
        registerPackListener()
        loadInstalledPacks(packList)

        initFinished = true
    }

    /**
     * Covers all IDs from 100000000 upward, the favorites range.
     */
    override fun isFontFavorite(fontId: Int): Boolean = fontId >= 100000000

    /**
     * A non-local return from block still passes through finally, so the read lock is always
     * released.
     */
    private inline fun <R> withReadLock(block: () -> R): R {
        val l = lock.readLock()
        l.lock()
        try {
            return block()
        } finally {
            l.unlock()
        }
    }

    //-- Read locks held by this thread are released before taking the write lock and taken back afterwards
    private inline fun <R> withWriteLock(block: () -> R): R {
        val readLock = lock.readLock()
        // Counts this thread's read holds and frees them all, since asking for the write lock
        // while holding a read lock would block forever; if the write lock is already held,
        // re-entry needs none of this and n is 0. Between freeing and locking, another writer may
        // change the map.
        val n = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(n) { readLock.unlock() }

        val l = lock.writeLock()
        l.lock()

        try {
            return block()
        } finally {
            // Read holds are taken back while the write lock is still held, a downgrade the lock
            // allows, so a caller that held a read lock regains it before returning.
            repeat(n) { readLock.lock() }
            l.unlock()
        }
    }
}
