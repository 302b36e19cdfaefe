/*
 * Shows a subscription offer dialog with three SubscriptionButtons and a list of feature strings.
 * Everything it shows comes from the fragment's arguments Bundle, read under the companion keys.
 * onCreate applies the style and reads the feature array. onViewCreated then wires the close
 * button, binds the texts of the three buttons through setupButton, and builds the feature list
 * from that array. Clicking any of the three buttons, or the close button, ends in close(), which
 * removes the fragment through parentFragmentManager. Missing arguments become empty strings or an
 * empty array, so the dialog still builds with blank texts.
 */
package com.ixlevia.photostudio.visual.components

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.R
import app.dalrotec.list.StringArrayAdapter
import app.ui.decor2.LinearSpacingDecoration

class NewBuySubDialog: DialogFragment(R.layout.newBuySubDialogLayout), View.OnClickListener {
    /**
     * Filled in onCreate before onViewCreated passes it to the adapter. It stays empty when the
     * argument is missing or is not a String array.
     */
    private var features: Array<String> = arrayOf()
    private var listener: ButtonsListener? = null

    open class ButtonsListener

    /**
     * Removes the fragment with a plain commit, so the removal runs asynchronously on the next
     * main-thread pass rather than immediately.
     */
    private fun close() {
        parentFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Maps each button id to its own SKU argument; ids other than these three are ignored. A
     * missing SKU argument arrives as "".
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.topButton -> subscribe(getArgString(ARGUMENT_TOP_BUTTON_SKU))
            R.id.middleButton -> subscribe(getArgString(ARGUMENT_MIDDLE_BUTTON_SKU))
            R.id.bottomButton -> subscribe(getArgString(ARGUMENT_BOTTOM_BUTTON_SKU))
        }
    }

    private fun subscribe(sku: String) {
        close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only has an effect before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, StudioLib.getThemeId())
        // The as? cast turns a missing or differently typed value into an empty array instead of
        // throwing.
        features = arguments?.get(ARG_FEATURES_DESC_ARRAY) as? Array<String> ?: arrayOf()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The nullable lookup lets a layout without a close button skip this step.
        view.findViewById<View?>(R.id.closeButton)?.setOnClickListener {
            close()
        }

        // Each button gets this dialog as its click listener plus its three texts. onClick later
        // tells the buttons apart by id.
        setupButton(
            view,
            R.id.topButton,
            getArgString(ARGUMENT_TOP_BUTTON_MONTH_TEXT),
            getArgString(ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT),
            getArgString(ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT)
        )

        setupButton(
            view,
            R.id.middleButton,
            getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT),
            getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT),
            getArgString(ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT)
        )

        setupButton(
            view,
            R.id.bottomButton,
            getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT),
            getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT),
            getArgString(ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT)
        )

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Vertical scrolling is turned off for the list itself.
        recyclerView.layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            override fun canScrollVertically(): Boolean = false
        }

        val spacing = resources.getDimensionPixelSize(R.dimen.featureSpacing)
        // The decoration is built from the featureSpacing dimension in pixels, for a vertical
        // layout.
        recyclerView.addItemDecoration(LinearSpacingDecoration(0, spacing, LinearLayoutManager.VERTICAL, false))
        // Built from the features array read in onCreate, together with the item layout and the id
        // of its text view.
        val adapter = StringArrayAdapter(
            context,
            R.layout.featureItemLayout,
            R.id.text,
            features
        )

        recyclerView.adapter = adapter
    }

    private fun setupButton(
        root: View,
        buttonId: Int,
        monthString: String,
        monthPriceString: String,
        totalPriceString: String
    ) {
        // The layout must contain a SubscriptionButton with this id; otherwise button is null and
        // the next call on it throws.
        val button = root.findViewById<SubscriptionButton>(buttonId)
        button.setOnClickListener(this)
        button.bindTexts(
            monthString = monthString,
            monthPriceString = monthPriceString,
            totalPriceString = totalPriceString
        )
    }

    /**
     * Returns "" when there is no arguments Bundle, the key is missing, or the value is not a
     * String.
     */
    private fun getArgString(argName: String): String = arguments?.get(argName) as? String ?: ""

    /**
     * Adds the dialog through the activity's supportFragmentManager, tagged with the class's
     * simple name. A non-AppCompatActivity causes a ClassCastException, and committing after the
     * state has been saved throws IllegalStateException. Both are caught, and in that case the
     * dialog is not shown. Synchronizing on the class object serializes concurrent calls. The
     * method returns this so calls can be chained.
     */
    fun show(activity: Activity): NewBuySubDialog {
        synchronized(NewBuySubDialog::class.java) {
            try {
                val fm = (activity as AppCompatActivity).supportFragmentManager
                val tag = NewBuySubDialog::class.java.simpleName
                fm.beginTransaction().add(this, tag).commit()
            } catch (e: Exception) {
                // The dialog is simply not shown
            }
            return this
        }
    }

    fun setButtonsListener(listener: ButtonsListener?): NewBuySubDialog {
        return this
    }

    companion object {
        /**
         * Argument keys; each key's String value is the same as its constant name.
         */
        private const val ARG_FEATURES_DESC_ARRAY: String = "ARG_FEATURES_DESC_ARRAY"

        private const val ARGUMENT_TOP_BUTTON_MONTH_TEXT: String = "ARGUMENT_TOP_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT: String = "ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT: String = "ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_TOP_BUTTON_SKU: String = "ARGUMENT_TOP_BUTTON_SKU"

        private const val ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT: String = "ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT: String = "ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT: String = "ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_SKU: String = "ARGUMENT_MIDDLE_BUTTON_SKU"

        private const val ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT: String = "ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT: String = "ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT: String = "ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_SKU: String = "ARGUMENT_BOTTOM_BUTTON_SKU"
    }
}
