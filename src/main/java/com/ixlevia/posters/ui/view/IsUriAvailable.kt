/*
 * Hands the Uri's string form and the activity's ContentResolver to
 * PhotoEditor.checkFilePathResolver.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.photostudio.data.PhotoEditor

internal fun StyleController.isUriAvailable(result: Uri) = PhotoEditor.checkFilePathResolver(result.toString(), activity.contentResolver)
