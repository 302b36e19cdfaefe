package com.ixlevia.posters.ui.view

import android.os.Bundle
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.utils.GsonProvider
import kotlinx.coroutines.delay

/**
 * Initializes the StyleAnimationController from the intent & rebuilds StylePageFragments if needed.
 */
internal suspend fun StyleAnimationController.initController(savedInstanceState: Bundle?) {
    delay(100)

    // Only a restored state carries "IS_SAVED". A fresh start leaves isPreviewEnabled unchanged.
    savedInstanceState?.let {
        isPreviewEnabled = it.getBoolean("IS_SAVED")
    }

    style = GsonProvider.gson.fromJson(
        activity.intent.getStringExtra("STYLE"),
        Style::class.java
    )
    styleId = activity.intent.getIntExtra("STYLE_ID", 0)
    // Stays -1 when the extra is absent.
    pageIndex = activity.intent.getIntExtra("EXTRA_SAVED_STYLE_ID", -1)
    isHeadlinesEnabled = activity.intent.getBooleanExtra("EXTRA_IS_HEADLINES", false)
    setIsPendingRefreshPages(activity.intent.getBooleanExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", false))

    // A style is a photo book if it has files or its originalId is in the "photobook" category. A
    // missing category counts as false.
    isPhotoBook = (!style.files.isNullOrEmpty()) || (App.getSettings().getCategory("photobook")?.hasId(style.originalId) == true)
    activity.invalidateOptionsMenu()

    // Every page uses the size computed from the first page. An empty page list throws here.
    val sizePair = calculatePageSizeFor(style.pages[0])
    val argsList = ArrayList<Bundle>()

    // On a fresh start, arguments come from the intent's style with new ids. On restore, they come
    // from the live fragments, so edits and pageIds survive.
    if (savedInstanceState == null) {
        // fakeOffset is the width times the page count, e.g. 1080 * 3 = 3240.
        style.pages.forEach { page ->
            val bundle = StylePageFragment.createArguments(
                id = getNextId(),
                isPhotoBook = isPhotoBook,
                page = page,
                width = sizePair.first,
                height = sizePair.second,
                canDeselect = true,
                files = style.files,
                fakeOffset = sizePair.first * style.pages.size,
                originalCategoryId = style.originalId
            )
            argsList.add(bundle)
        }
    } else {
        updateLayoutTransitionsFor(isEnabled = false)
        refreshPages(position = 0)

        val updatedPages = ArrayList<StylePage>()
        activity.supportFragmentManager.fragments
            .filterIsInstance<StylePageFragment>()
            .forEach {
                // Every restored StylePageFragment must have styleLayout set, otherwise this
                // throws.
                val json = it.styleLayout!!.getPageJson()
                json.addProperty("id", it.pageId)
                val stylePage = GsonProvider.gson.fromJson(json, StylePage::class.java)!!
                updatedPages.add(stylePage)

                val bundle = StylePageFragment.createArguments(
                    id = it.pageId,
                    isPhotoBook = isPhotoBook,
                    page = stylePage,
                    width = sizePair.first,
                    height = sizePair.second,
                    canDeselect = true,
                    files = style.files,
                    fakeOffset = sizePair.first * style.pages.size,
                    originalCategoryId = style.originalId
                )
                argsList.add(bundle)
            }
        // The intent's pages are replaced by the restored ones, in fragment manager order.
        style.pages = updatedPages
    }
    setupPager(argsList)
    applyAudioSourceFor()
}
