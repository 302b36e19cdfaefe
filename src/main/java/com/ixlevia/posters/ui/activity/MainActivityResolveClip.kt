/*
 * Turns an incoming clip intent into a style. The clip is built into a video style on the IO
 * dispatcher, and the result type then decides the next step. A Ready result opens the style at
 * once, recorded as created from files. A NeedDimensions result shows the dimensions dialog for
 * that style id instead.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.utils.NeedDimensions
import com.ixlevia.posters.utils.Ready
import com.ixlevia.posters.utils.Statistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun resolveClip(intent: Intent, activity: MainActivity) {
    val clipItem = ClipItem.fromIntent(intent)

    val result = withContext(Dispatchers.IO) {
        resolveClipResult(clipItem, 1)
    }

    when (result) {
        is Ready ->
            activity.openStyle(
                result.styleId,
                true,
                openedFrom = Statistics.FirstChoiceParam.CREATE_NEW_FROM_FILES_STYLE
            )

        is NeedDimensions ->
            StyleDimensionsDialogFragment.newStyleInstance(
                result.styleId,
                true
            ).show(activity.supportFragmentManager, StyleDimensionsDialogFragment.tag)
    }
}
