/*
 * Contract for deciding whether a left and right trim range suits a clip.
 */
package video

import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem
import com.ixlevia.clipstudio.ui.activities.BasePreviewActivity

interface ClipTrimValidator {

    fun isValidTrimRange(activity: BasePreviewActivity, item: ClipVideoItem, rangeLeft: Float, rangeRight: Float): Boolean
}
