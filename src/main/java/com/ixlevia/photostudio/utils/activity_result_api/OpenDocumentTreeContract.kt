/*
 * Opens the system folder picker and returns the chosen tree Uri. It returns null if the user
 * cancels or no Intent comes back. An optional input Uri sets the starting folder.
 */
package com.ixlevia.photostudio.utils.activity_result_api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContract

class OpenDocumentTreeContract : ActivityResultContract<Uri?, Uri?>() {
    override fun createIntent(context: Context, input: Uri?): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // EXTRA_INITIAL_URI exists only from API 26, so older devices ignore a non-null input.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && input != null) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, input)
            }
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            putExtra("android.provider.extra.SHOW_ADVANCED", true)
        }

    /**
     * Returning null means every launch opens the picker.
     */
    override fun getSynchronousResult(context: Context, input: Uri?): ActivityResultContract.SynchronousResult<Uri?>? = null

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.takeIf { resultCode == Activity.RESULT_OK }?.data
}
