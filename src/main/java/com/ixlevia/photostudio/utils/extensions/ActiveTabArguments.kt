package com.ixlevia.photostudio.utils.extensions

import android.os.Bundle
import app.context.StudioLib
import highlight.HighlightManager

/**
 * Create tab arguments bundle for the specified content type.
 *
 * The tab is fixed for highlighted content types; otherwise a stored tab ID is used once
 * and then cleared, or the default tab of the content type is taken.
 *
 * @param contentType The content type identifier
 * @param bundle Extra arguments added to the result
 * @param contentTypeToDefaultTab Maps a content type to its default tab
 * @return Bundle containing tab arguments
 */
fun createTabArguments(
    contentType: Int,
    bundle: Bundle? = null,
    contentTypeToDefaultTab: (Int) -> Int
) = Bundle().apply {
    // This is read on every call, but only the second branch clears it, so the fixed-tab branch
    // leaves the stored ID in place.
    val tabId = StudioLib.getRemoteConfig().getInt("ACTIVE_TAB_ID", -1)
    when {
        isFixedTabContentType(contentType) -> putInt("tab", 800)
        tabId != -1 -> {
            putInt("tab", tabId)
            // The stored tab is used once; later calls fall back to the default tab.
            StudioLib.getRemoteConfig().remove("ACTIVE_TAB_ID")
        }
        else -> putInt("tab", contentTypeToDefaultTab(contentType))
    }
    // This runs last, so a "tab" key in the bundle overrides the chosen tab.
    bundle?.let { putAll(it) }
}

/**
 * Check if the content type has a fixed tab override from the highlight manager.
 *
 * @param contentType The content type identifier
 * @return True if the content type is highlighted and must open the fixed tab
 */
private fun isFixedTabContentType(contentType: Int): Boolean {
    return when (contentType) {
        // Any other content type never gets the fixed tab.
        1, 2, 3, 4, 10, 11 -> {
            HighlightManager.isHighlightEnabled(contentType)
        }
        else -> false
    }
}
