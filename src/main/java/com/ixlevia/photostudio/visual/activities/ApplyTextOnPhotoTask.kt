/*
 * Finishes the text editor with the applied multi-text cookie. In normal mode it saves the edit on
 * the bitmap copy and caches the cookie. In mask mode it saves the copy as a custom text mask and
 * registers the file name.
 */
package com.ixlevia.photostudio.visual.activities

import android.app.Activity
import android.text.TextUtils
import com.ixlevia.photostudio.data.MultiTextCookie
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CustomTextMaskManager
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PhotoHolder
import com.ixlevia.photostudio.utils.TextCookieCache

internal fun applyTextOnPhotoTask(cookie: MultiTextCookie, activity: TextEditorActivity) {
    // When every text is empty nothing is saved and no result is set.
    if (!cookie.isAllTextEmpty) {
        val bitmap = activity.bitmapCopy
        if (!activity.isMaskMode) {
            activity.saveOperation(cookie, bitmap)
            TextCookieCache.getInstance().addMultiCookie(cookie)
            activity.setResult(Activity.RESULT_OK)
        } else {
            val fileName = FileIOTools.saveCustomTextMask(bitmap)
            if (!TextUtils.isEmpty(fileName)) {
                CustomTextMaskManager.getInstance().addUserMask(fileName)
                activity.setResult(Activity.RESULT_OK)
            }
            // This runs even when saving the mask failed.
            BitmapUtils.recycle(PhotoHolder.getInstance().photo.bitmap)
        }
    }
    activity.dismissProgressDialog()
    activity.finish()
}
