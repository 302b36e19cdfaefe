/*
 * Rebuilds a style from the page fragments on screen. Each page layout serializes its page and
 * layer files to JSON, the page JSON gets a sequential id and is parsed into a StylePage, and the
 * layer files are deduplicated and parsed into StyleFile objects.
 */
package com.ixlevia.posters.utils

import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.ui.fragment.StylePageFragment
import java.util.UUID

/**
 * Builds a copy of [style] whose pages and files are taken from the page fragments.
 * Files are collected once per UUID.
 */
fun buildStyle(style: Style, fragments: List<Fragment>, savePaths: Boolean = false, isForEditor: Boolean = false): Style {
    val newStyle = style.deepCopy()
    val filesJson = JsonArray()
    val files = mutableListOf<Pair<UUID, JsonElement>>()
    // Fragments of other types are skipped, and list order sets page order.
    val styleFileJsons = fragments.filterIsInstance<StylePageFragment>()
    // Pages are renumbered 1, 2, 3 in that order, overwriting any id the layout wrote into the
    // JSON.
    var pageId = 1
    newStyle.pages = styleFileJsons.map { fragment ->
        val styleLayout = fragment.styleLayout!!
        val pageJson = styleLayout.buildStyleJson(savePaths, isForEditor)
        val styleFiles = styleLayout.collectLayerJson(savePaths, isForEditor)
        pageJson.addProperty("id", pageId)
        pageId++
        filesJson.add(pageJson)
        // Entries with null JSON are dropped; when a UUID recurs on a later page, the first entry
        // is kept.
        styleFiles.filter { it.second != null }.forEach {
            if (files.none { file -> file.first == it.first }) files += it as Pair<UUID, JsonElement>
        }
        val page = App.getGson().fromJson(pageJson, StylePage::class.java)
        page
    }.toMutableList()
    newStyle.files = files.map { App.getGson().fromJson(it.second, StyleFile::class.java) }.toMutableList()
    if (isForEditor) {
        newStyle.originalId = style.originalId
    }
    return newStyle
}

fun buildStyleJson(style: Style, fragments: List<Fragment>, savePaths: Boolean, isForEditor: Boolean): JsonObject {
    return App.getGson().toJsonTree(buildStyle(style, fragments, savePaths, isForEditor)).asJsonObject
}
