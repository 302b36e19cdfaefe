/*
 * Turns a PushMessage into at most one PushAction by checking fields in a fixed priority order and
 * taking the first non-empty one. A categories payload is applied before any action is chosen.
 * After a pause and a pack change, new style ids are merged into their categories, copied into a
 * whatsnew category and added to the packs store.
 */
@file:JvmName("PushMessageKt")

package com.ixlevia.posters.push

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackManager
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.PosterPackManager
import posters.config.Category
import app.context.StudioLib
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay

/**
 * Suspends until the listener's first onPacksChanged call, then resumes with Unit.
 */
private suspend fun PackManager<*, *>.awaitDownload(): Unit = suspendCoroutine { cont ->
    addListener(object : PackManager.PacksListener {
        override fun onPacksChanged() {
            cont.resume(Unit)
        }
    })
}

suspend fun PushMessage.toPushAction(): PushAction? {
    // Only the first matching branch runs, so a non-empty newCategories that adds no ids returns
    // null even when categorySku, tagId or the numeric ids are set.
    when {
        openUrl.isNotEmpty() -> return PushAction.OpenBrowser(uid, openUrl)
        packageName.isNotEmpty() -> return PushAction.OpenMarket(uid, packageName)
        newCategories.isNotEmpty() -> {
            val store = StudioLib.getPacksStore()

            delay(2000)
            store.awaitDownload()

            val ids = mutableListOf<Int>()

            val categories = App.getGson().fromJson(newCategories, Array<Category>::class.java)

            for (category in categories) {
                val sku = category.sku
                val styleIds = category.ids
                val cat = App.requireSettings().getCategory(sku)
                if (cat != null && styleIds != null) {
                    // Only ids the category lacks count as new; for example, existing ids [1, 2]
                    // and incoming ids [2, 3] give [3].
                    val newIds = styleIds.filterNot { cat.styleIds.contains(it) }
                    cat.addIds(newIds, true)
                    ids.addAll(newIds)
                }
            }

            if (ids.isNotEmpty()) {
                var whatsnew = App.requireSettings().getCategory("whatsnew")
                if (whatsnew == null) {
                    whatsnew = Category("whatsnew", ids)
                } else {
                    // An existing whatsnew category is emptied first, so it lists only the ids
                    // from this push.
                    whatsnew.styleIds.clear()
                    whatsnew.addIds(ids)
                }
                App.requireSettings().putCategory(whatsnew, true)
                val packIds = ids.map { PosterPackManager.createBizStylePackage(it) }
                store.addPacks(packIds)
                StudioLib.getRemoteConfig().putInt("LAST_TIME_CHECK_CONFIG", 0)
                return PushAction.WhatsNewReceived(uid)
            }
        }
        categorySku.isNotEmpty() -> return PushAction.OpenCategory(uid, categorySku)
        tagId.isNotEmpty() -> return PushAction.OpenTag(uid, tagId)
        styleId > -1 -> return PushAction.OpenStyle(uid, styleId)
        psPackId > -1 -> return PushAction.OpenPSPackage(uid, psPackId)
    }
    return null
}
