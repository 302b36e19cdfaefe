/*
 * Suspends while StyleTools exports a style for this activity, then returns the integer status
 * that StyleTools gives back.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.packs.PackDescriptor
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.utils.StyleTools

internal suspend fun EditorActivity.exportStatusCode(
    pack: ContentItem<PackDescriptor>,
    style: Style,
    fileName: String,
    title: String,
    listener: ExportProgressListener
): Int =
    StyleTools.exportStyle(
        this@exportStatusCode,
        pack as AppPackage,
        style,
        fileName,
        title,
        listener
    )
