package com.ixlevia.posters.ui.view

import android.os.Bundle
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.utils.StyleGsonHolder
import kotlinx.coroutines.delay

/**
 * Suspends 100 ms before reading state. The "IS_SAVED" flag is restored only when a saved bundle
 * exists.
 */
internal suspend fun initStyleAnimation(savedInstanceState: Bundle?, controller: StyleAnimationController) {
    delay(100)
    savedInstanceState?.let { controller.loaded = it.getBoolean("IS_SAVED") }
    controller.style = StyleGsonHolder.gson.fromJson(
            controller.activity.intent.getStringExtra("STYLE"),
            Style::class.java)
    controller.selectedIndex = controller.activity.intent.getIntExtra("STYLE_ID", 0)
    controller.previousIndex = controller.activity.intent.getIntExtra("EXTRA_SAVED_STYLE_ID", -1)
    controller.customStyle = controller.activity.intent.getBooleanExtra("EXTRA_IS_HEADLINES", false)
    controller.setMusicChosen(controller.activity.intent.getBooleanExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", false))

    // All pages use the size computed from the first page. An empty page list throws here.
    val pageSize = controller.calculatePageSize(controller.style.pages[0])
    val stylePages = ArrayList<Bundle>()
    // A fresh start builds pages from the style. A restore rebuilds them from the live fragments
    // so edits are kept.
    if (savedInstanceState == null) {
        for (page in controller.style.pages) {
            stylePages.add(StylePageFragment.Companion.createArguments(
                    controller.nextId,
                    controller.selectedIndex,
                    page,
                    pageSize.first,
                    pageSize.second,
                    true
            ))
        }
    } else {
        controller.setOptionsVisible(false)
        controller.refreshLayers(0)
        val pages = ArrayList<StylePage>()
        val stylePageAllFragments = controller.activity.supportFragmentManager.fragments.filterIsInstance<StylePageFragment>()
        for (pageFragment in stylePageAllFragments) {
            // Throws if a restored fragment has no layout yet.
            val jsonObject = pageFragment.styleLayout!!.toJsonObject()
            // Carries the fragment's page id into the parsed page.
            jsonObject.addProperty("id", pageFragment.pageId)
            val stylePage: StylePage = StyleGsonHolder.gson.fromJson(jsonObject, StylePage::class.java)
            pages.add(stylePage)
            stylePages.add(StylePageFragment.Companion.createArguments(
                    pageFragment.pageId,
                    controller.selectedIndex,
                    stylePage,
                    pageSize.first,
                    pageSize.second,
                    true
            ))
        }
        // Page order follows the fragment manager's list, not the original style.
        controller.style.pages = pages
    }
    controller.setupPager(stylePages)
    controller.runApplyAudioCookie()
}
