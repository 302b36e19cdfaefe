/*
 * Maps each preview mode to the action taken on the chosen trim range, each constant wrapping a
 * BehaviorAction that sets the activity result. CANCEL, EDIT_VIDEO and POSTERS put the
 * ClipVideoItem in the result Intent, while DEFAULT puts only a TrimVideoCookie built from the
 * item id and the two range bounds. EDIT_VIDEO attaches a VideoOperation to the item only for a
 * partial range, whereas POSTERS always attaches one. The three non-cancel actions finish the
 * activity and return true; CANCEL leaves it open and returns false.
 */
package com.ixlevia.clipstudio.ui.activities

import android.app.Activity
import android.content.Intent
import com.ixlevia.clipstudio.coreclip.models.ClipItem
import com.ixlevia.clipstudio.coreclip.models.ClipVideoItem
import com.ixlevia.clipstudio.data.TrimVideoCookie
import com.ixlevia.clipstudio.operations.VideoOperation

enum class Behavior(val behavior: BehaviorAction) {
    CANCEL(object : BehaviorAction {
        override fun run(
            activity: BasePreviewActivity,
            item: ClipVideoItem,
            rangeLeft: Float,
            rangeRight: Float,
        ): Boolean {
            // The activity is not finished here, so the caller sees false, but the cancelled
            // result still carries the item.
            activity.setResult(Activity.RESULT_CANCELED, Intent().apply { ClipItem.putInIntent(this, item) })
            return false
        }
    }),
    DEFAULT(object : BehaviorAction {
        override fun run(
            activity: BasePreviewActivity,
            item: ClipVideoItem,
            rangeLeft: Float,
            rangeRight: Float,
        ): Boolean {
            // Unlike the other modes, the result Intent carries only this cookie with the range,
            // not the item itself.
            val cookie = TrimVideoCookie(item.getId(), rangeLeft, rangeRight)
            val intent = Intent().apply {
                TrimVideoCookie.putInIntent(this, cookie)
            }
            VideoOperation(3, cookie).setItemId(item.getId())
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
            return true
        }
    }),
    EDIT_VIDEO(object : BehaviorAction {
        override fun run(
            activity: BasePreviewActivity,
            item: ClipVideoItem,
            rangeLeft: Float,
            rangeRight: Float,
        ): Boolean {
            // Only add a trim operation when the range is not the whole clip
            if (rangeLeft != 0.0f || rangeRight != 1.0f) {
                val cookie = TrimVideoCookie(item.getId(), rangeLeft, rangeRight)
                // The item records this instance, tagged with the item id.
                val op = VideoOperation(3, cookie)
                op.setItemId(item.getId())
                item.addOperation(op)
            }
            activity.setResult(Activity.RESULT_OK, Intent().apply { ClipItem.putInIntent(this, item) })
            activity.finish()
            return true
        }
    }),
    POSTERS(object : BehaviorAction {
        override fun run(
            activity: BasePreviewActivity,
            item: ClipVideoItem,
            rangeLeft: Float,
            rangeRight: Float,
        ): Boolean {
            val cookie = TrimVideoCookie(item.getId(), rangeLeft, rangeRight)
            val op = VideoOperation(3, cookie)
            op.setItemId(item.getId())
            // Added even for the whole clip, e.g. rangeLeft 0.0 and rangeRight 1.0, which
            // EDIT_VIDEO would skip.
            item.addOperation(op)
            activity.setResult(Activity.RESULT_OK, Intent().apply { ClipItem.putInIntent(this, item) })
            activity.finish()
            return true
        }
    }),
}
