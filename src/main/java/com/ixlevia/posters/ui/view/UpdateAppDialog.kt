/*
 * Shows a dialog offering an app update. The positive button notifies the listener and then
 * dismisses, while the negative button only dismisses. A checkbox mirrors a remote-config flag and
 * writes it back on every toggle. show adds the fragment only when none with the class-name tag is
 * attached yet.
 */
package com.ixlevia.posters.ui.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment

import app.context.StudioLib

import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.posters.R

class UpdateAppDialog : DialogFragment(R.layout.dialog_update_app), View.OnClickListener {
    /**
     * The listener is not saved with the fragment, so it is lost if the dialog is recreated, and
     * it is cleared in onDestroy.
     */
    var listener: UpdateListener? = null

    fun interface UpdateListener {
        fun onUpdateConfirmed()
    }

    companion object {
        fun create() = UpdateAppDialog()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.negative_btn -> dismissAllowingStateLoss()
            R.id.positive_btn -> {
                // The callback runs before the dismissal, while the fragment is still attached.
                listener?.onUpdateConfirmed()
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onDestroy() {
        listener = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.banner).setImageBitmap(BitmapUtils.decodeBitmap(resources, R.drawable.about_header,
                true))
        // "Posters" fills the format argument of the message string.
        view.findViewById<TextView>(R.id.message).text = resources.getString(R.string.update_available_message, "Posters")
        view.findViewById<View>(R.id.negative_btn).setOnClickListener(this)
        view.findViewById<View>(R.id.positive_btn).setOnClickListener(this)

        with(view.findViewById<AppCompatCheckBox>(R.id.check_box_view)) {
            // The stored flag is written straight away on each change, not when the dialog closes.
            isChecked = StudioLib.getRemoteConfig().getBoolean("DONT_SHOW_UPDATE_DIALOG")
            setOnCheckedChangeListener { _, b ->
                StudioLib.getRemoteConfig().setBoolean("DONT_SHOW_UPDATE_DIALOG", b)
            }
        }
    }

    fun show(activity: AppCompatActivity) {
        val fragmentTag = UpdateAppDialog::class.java.simpleName
        // Looking up the tag first stops a second copy from being added while one is already
        // showing.
        if (activity.supportFragmentManager.findFragmentByTag(fragmentTag) == null) {
            try {
                // commitAllowingStateLoss allows adding after state has been saved; any exception
                // is swallowed, so the dialog then simply does not appear.
                activity.supportFragmentManager.beginTransaction().add(this, fragmentTag).commitAllowingStateLoss()
            } catch (ignored: Exception) {
            }
        }
    }
}
