/*
 * Shows a subscription offer dialog built from fragment arguments. show attaches the fragment to
 * an AppCompatActivity's fragment manager, onCreate reads the optional feature array, and
 * onCreateDialog inflates the layout, fills its text views from the arguments and wraps it in an
 * AlertDialog. The argument keys in the companion are the only link between the code that fills
 * the arguments bundle and the views, so a renamed key leaves its view unfilled or makes
 * getArgString throw.
 */
package com.ixlevia.posters.ui.view

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.ixlevia.posters.R

class NewSubDialog : DialogFragment() {
    private var listener: NewSubDialogListener? = null
    private var features: Array<String> = emptyArray()

    /**
     * Adds the fragment under its simple class name with commitAllowingStateLoss, so it can be
     * shown even after the activity has saved its state. Any exception, such as a
     * ClassCastException when the activity is not an AppCompatActivity, is only logged, and the
     * same instance is returned either way.
     */
    fun show(activity: Activity): NewSubDialog {
        synchronized(NewSubDialog::class.java) {
            try {
                val tag = NewSubDialog::class.java.simpleName
                val fragmentActivity = activity as AppCompatActivity
                fragmentActivity.supportFragmentManager.beginTransaction().add(this, tag)
                    .commitAllowingStateLoss()
            } catch (ignored: Exception) {
                Log.e("TAG", ignored.localizedMessage)
            }
        }
        return this
    }

    fun setButtonsListener(listener: NewSubDialogListener): NewSubDialog {
        return this
    }

    /**
     * Requires arguments to be set and to hold a string under argName; otherwise requireArguments
     * or the non-null assertion throws.
     */
    private fun getArgString(argName: String): String {
        return requireArguments().getString(argName)!!
    }

    private fun setupDialogContent(rootView: View) {
        rootView.findViewById<ImageView>(R.id.close_btn).setOnClickListener { dismiss() }
        rootView.findViewById<TextView>(R.id.priceTextView).text =
            getArgString(ARGUMENT_TOTAL_PRICE_TEXT)
        // Prefixes the month text with a slash, so "month" shows as "/ month".
        rootView.findViewById<TextView>(R.id.timeTextView).text =
            "/ " + getArgString(
                ARGUMENT_MONTH_TEXT
            )
        rootView.findViewById<TextView>(R.id.monthlyPrice).text =
            getArgString(ARGUMENT_MONTH_PRICE_TEXT)
        // Needs at least one feature string: an absent or empty ARG_FEATURES_DESC_ARRAY leaves
        // features empty, and this index then throws.
        rootView.findViewById<TextView>(R.id.featureText).text = features[0]
        rootView.findViewById<Button>(R.id.proceedButton).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Runs before onCreateDialog, so features is filled before setupDialogContent reads it.
        if (arguments != null) {
            if (requireArguments().getStringArray(ARG_FEATURES_DESC_ARRAY) != null) {
                features = requireArguments().getStringArray(ARG_FEATURES_DESC_ARRAY)!!
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog, not a container, hosts this view.
        val rootView = View.inflate(context, R.layout.fragment_new_sub_dialog, null)
        setupDialogContent(rootView)

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(rootView)
        return builder.create()
    }

    interface NewSubDialogListener {}

    companion object {
        private const val ARG_FEATURES_DESC_ARRAY = "ARG_FEATURES_DESC_ARRAY"

        const val MONTH_TYPE_DIALOG = 5
        const val THREE_MONTH_TYPE_DIALOG = 6

        private const val ARGUMENT_DIALOG_ID = "ARGUMENT_DIALOG_ID"
        private const val ARGUMENT_SKU = "ARGUMENT_SKU"
        private const val ARGUMENT_MONTH_TEXT = "ARGUMENT_MONTH_TEXT"
        private const val ARGUMENT_TOTAL_PRICE_TEXT = "ARGUMENT_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_MONTH_PRICE_TEXT = "ARGUMENT_MONTH_PRICE_TEXT"
    }
}
