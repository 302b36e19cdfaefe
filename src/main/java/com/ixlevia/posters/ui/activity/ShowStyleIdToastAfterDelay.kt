/*
 * Waits five seconds, then sets the shared flag to true and shows a long toast with the style
 * controller's styleId.
 */
package com.ixlevia.posters.ui.activity

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class ShowStyleIdToastAfterDelay(
    private val flag: Ref.BooleanRef,
    private val activity: EditorActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled here, the flag stays false and no toast appears.
        delay(5000L)
        flag.element = true
        Toast.makeText(
            activity,
            EditorActivity.getStyleControllerOf(activity).styleId.toString(),
            Toast.LENGTH_LONG
        ).show()
    }
}
