/*
 * Strategy run by each Behavior constant on an item and its trim range.
 */
package com.ixlevia.clipstudio.ui.activities

import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem

interface BehaviorAction {
  fun run(activity: BasePreviewActivity, item: ClipVideoItem, rangeLeft: Float, rangeRight: Float): Boolean
}
