package com.ixlevia.posters.ui.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.ixlevia.posters.R

/**
 * Asks, before a save, whether designs go to the default folder or to a folder the user picks.
 * The choice is sent as a fragment result under requestKey(), stored under the class name.
 */
class CustomPathSelectionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.custom_path_title)
            .setPositiveButton(R.string.custom_path_default) { _, _ -> sendResult(defaultFolderResult()) }
            .setNegativeButton(R.string.custom_path_choose) { _, _ -> sendResult(customFolderResult()) }
            .create()

    private fun sendResult(result: String) {
        setFragmentResult(requestKey(), bundleOf(TAG to result))
    }

    companion object {
        private const val TAG = "CustomPathSelectionDialog"

        fun requestKey() = "$TAG.result"

        fun customFolderResult() = "custom_folder"

        fun defaultFolderResult() = "default_folder"

        fun create() = CustomPathSelectionDialog()
    }
}
