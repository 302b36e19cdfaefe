/*
 * Builds a developer settings dialog with an entry that opens PreviewLangChangeDialogFragment and
 * a checkbox bound to the USE_DEBUG_CONFIG remote config flag. Toggling the checkbox stores the
 * flag and clears the stored config timestamps and version. It then resets the sync check time and
 * asks for an update, so the config is fetched again under the new setting.
 */
package com.ixlevia.posters.ui.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R
import app.context.StudioLib as PhotoStudioLib

class DevModeFragment : DialogFragment() {
    companion object {
        const val TAG = "DevModeFragment"
        fun create() = DevModeFragment()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = View.inflate(context, R.layout.dialog_dev_mode, null)
        val selectFakeLanguage = view.findViewById<TextView>(R.id.select_fake_language)
        selectFakeLanguage.setOnClickListener {
            // The fragment is added with commitAllowingStateLoss, so the transaction goes through
            // even after state has been saved.
            parentFragmentManager.beginTransaction()
                .add(PreviewLangChangeDialogFragment.newInstance(), "PreviewLangChangeDialogFragment")
                .commitAllowingStateLoss()
        }
        val useDebugConfig = view.findViewById<AppCompatCheckBox>(R.id.use_debug_config)
        useDebugConfig.isChecked = PhotoStudioLib.getRemoteConfig().getBoolean("USE_DEBUG_CONFIG")
        useDebugConfig.setOnCheckedChangeListener { _, isChecked ->
            PhotoStudioLib.getRemoteConfig().setBoolean("USE_DEBUG_CONFIG", isChecked)
            // Zeroing the timestamps and setting the version to "-1" mark the stored config as
            // stale before the forced check below.
            PhotoStudioLib.getRemoteConfig().setInt("LAST_TIME_CHECK_CONFIG", 0)
            PhotoStudioLib.getRemoteConfig().setString("CONFIG_VERSION", "-1")
            PhotoStudioLib.getRemoteConfig().setInt("LAST_TIME_GROUPS_UPDATED", 0)
            PhotoStudioLib.getConfigSync().resetCheckTime()
            PhotoStudioLib.getConfigSync().checkForUpdates(null)
        }
        // There is only a cancel button, because the checkbox applies its change at once.
        return AlertDialog.Builder(requireContext()).setTitle("Dev Settings").setView(view)
            .setNegativeButton(R.string.cancel, null).create()
    }
}
