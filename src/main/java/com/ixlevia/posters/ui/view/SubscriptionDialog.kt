/*
 * Shows a dialog fragment that offers three subscription options, each with a label, a monthly
 * price, a total price and a SKU, and reports the chosen SKU to a listener supplied by the caller.
 * Callers fill a Bundle through Builder, create the fragment, attach the listener with
 * setButtonsListener and then call show. onCreate reads the feature strings, and onCreateDialog
 * then picks a layout by dialog id and wires it through setupDefaultDialog or
 * setupAdditionalDialog. Every subscribing tap ends in subscribe, which hands the SKU and dialog
 * id to the listener and closes the dialog. For types one to three, calculatePriceTextSize and
 * PriceTextSizeListener shrink the month price text step by step until no price wraps.
 */
package com.ixlevia.posters.ui.view

import app.dalrotec.list.StringArrayAdapter
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import app.ui.adapters.DescriptionAdapter

/**
 * Takes all its data from the arguments Bundle. The listener lives only in a field, so the caller
 * must set it before the fragment is shown.
 */
class SubscriptionDialog : DialogFragment(), View.OnClickListener {

    private var listener: SubscribeListener? = null
    /**
     * Starts empty, so the feature lists render no rows when Builder.setFeatures was never called.
     */
    private var features: Array<String> = emptyArray()

    /**
     * The !! makes a missing key throw. Every text and SKU key of all three buttons must therefore
     * have been put by the Builder before the setup methods read them.
     */
    private fun getArgString(appKey: String): String {
        return requireArguments().getString(appKey)!!
    }

    /**
     * Runs before onCreateDialog, so features is filled before either setup method hands it to a
     * list adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        // Recreated by the system, the dialog has no listener: it closes rather than show buttons
        // that do nothing.
        if (listener == null) dismissAllowingStateLoss()

        // The array comes from Builder.setFeatures as a String vararg, which is why the cast to
        // Array<String> holds.
        if (arguments != null && requireArguments().getStringArray(ARG_FEATURES_DESC_ARRAY) != null) {
            features = requireArguments().getStringArray(ARG_FEATURES_DESC_ARRAY) as Array<String>
        }
    }

    /**
     * Only the buttons of the default layout use this fragment as their click listener, through
     * setupButton.
     */
    override fun onClick(view: View) {
        subscribeWithId(view)
    }

    /**
     * With no listener set, the SKU is dropped but the dialog still closes. The dialog id passed
     * on lets one listener tell the dialog variants apart.
     */
    private fun subscribe(sku: String) {
        listener?.onSubscribe(sku, requireArguments().getInt(ARGUMENT_DIALOG_ID))
        dismissAllowingStateLoss()
    }

    /**
     * Serves types one to four. The three text lists are indexed 0, 1 and 2 for top, middle and
     * bottom, matching TOP_BUTTON_INDEX, MIDDLE_BUTTON_INDEX and BOTTOM_BUTTON_INDEX.
     */
    private fun setupAdditionalDialog(view: View) {
        val texts: List<String> = listOf(
            getArgString(ARGUMENT_TOP_BUTTON_MONTH_TEXT), getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT),
            getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT)
        )
        val monthPrices: List<String> = listOf(
            getArgString(ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT),
            getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT),
            getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT)
        )
        val totalPrices: List<String> = listOf(
            getArgString(ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT),
            getArgString(ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT),
            getArgString(ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT)
        )
        // getInt returns 0 when the key is absent, which is DEFAULT_DIALOG, but this method is
        // reached only for other ids.
        val id: Int = requireArguments().getInt(ARGUMENT_DIALOG_ID)

        // Types one to three lay out three SubButtonVersion1 views, while type four uses a pager
        // that owns its own selection.
        if (id != FOURTH_TYPE_DIALOG) {
            // The position in this list decides which texts each view shows and which SKU the
            // proceed button sends: threeMonthsButton gets index 0 (top), twelveMonthsButton 1
            // (middle) and monthButton 2 (bottom).
            val buttons: List<SubButtonVersion1> = listOf(
                view.findViewById(R.id.threeMonthsButton),
                view.findViewById(R.id.twelveMonthsButton),
                view.findViewById(R.id.monthButton)
            )

            // Acts like a radio group: it clears the selected state and check mark on all three
            // views, then sets both on the tapped view.
            val buttonsListener = View.OnClickListener { view ->
                for (button in buttons) {
                    button.isSelected = false
                    button.checkButton?.isChecked = false
                }
                view.isSelected = true

                (view as SubButtonVersion1).checkButton?.isChecked = true

                // For type three a tap subscribes at once. subscribeWithId picks the SKU from the
                // tapped view's id, not from its position in this list.
                if (id == THIRD_TYPE_DIALOG) {
                    subscribeWithId(view)
                }
            }

            for ((i, button) in buttons.withIndex()) {
                button.setPriceTexts(texts[i], monthPrices[i], totalPrices[i])
                button.setOnClickListener(buttonsListener)
            }
            // Runs after the texts are set, because the shrinking is driven by how many lines each
            // month price wraps to.
            calculatePriceTextSize(buttons)

            for (button in buttons) {
                button.setOnClickListener(buttonsListener)
            }

            // Preselects the middle entry, so the proceed button finds a selected view even before
            // the user taps.
            buttons[1].isSelected = true
            buttons[1].checkButton?.isChecked = true

            val proceedButton: Button? = view.findViewById(R.id.proceedButton)
            proceedButton?.setOnClickListener {
                // Maps the selected view back to its list position, 0 to 2, which
                // subscribeWithButtonIndex turns into a SKU key.
                val pos = buttons.indexOfFirst { it.isSelected }

                subscribeWithButtonIndex(pos)
            }
        } else {
            val vp: SubButtonVersion2? = view.findViewById(R.id.buttonsPagerLayout)
            // Hands the pager the same three text lists and the child fragment manager. The
            // pager's selectedButton index later feeds subscribeWithButtonIndex.
            vp?.setupPages(childFragmentManager, texts, monthPrices, totalPrices)

            val proceedButton = view.findViewById<Button>(R.id.proceedButton)
            proceedButton.setOnClickListener {
                subscribeWithButtonIndex(vp!!.selectedButton)
            }
        }

        // init description text
        val recyclerView: RecyclerView = view.findViewById(R.id.descList)
        // Shows the feature strings in two columns, filled row by row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2, RecyclerView.VERTICAL, false)
        val features = features.toList()
        // Style by type: one gives purple text, the not-selected button background and centred
        // text. Two gives black text, no background, start gravity and the extra adapter flag.
        // Three gives purple on gray, centred. Four gives black on gray, centred.
        var mTextColor = R.color.purple_text_color
        if (id == SECOND_TYPE_DIALOG || id == FOURTH_TYPE_DIALOG) {
            mTextColor = R.color.main_black
        }
        var mBackground: Int? = null
        if (id == FIRST_TYPE_DIALOG) {
            mBackground = R.drawable.sub_not_selected_button_back_1
        } else if (id == THIRD_TYPE_DIALOG || id == FOURTH_TYPE_DIALOG) {
            mBackground = R.drawable.gray_rounded_background
        }
        var mGravity = Gravity.CENTER
        if (id == SECOND_TYPE_DIALOG) {
            mGravity = Gravity.START
        }
        recyclerView.adapter = DescriptionAdapter(features, mTextColor, mBackground, mGravity, id == SECOND_TYPE_DIALOG)

        val closeBtn: ImageView = view.findViewById(R.id.closeView)
        // Closes without calling the listener, so no SKU is reported.
        closeBtn.setOnClickListener { dismiss() }
    }

    /**
     * Fills the sub_btn_1 to sub_btn_3 views from the top, middle and bottom arguments in that
     * order.
     */
    private fun setupDefaultDialog(view: View) {
        var btnText = getArgString(ARGUMENT_TOP_BUTTON_MONTH_TEXT)
        var priceText = getArgString(ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT)
        // The total price is put into the R.string.total_price format, while the monthly texts are
        // shown as given.
        var priceTotalText = getString(R.string.total_price, getArgString(ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT))

        setupButton(view, R.id.sub_btn_1, btnText, priceText, priceTotalText)

        btnText = getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT)
        priceText = getArgString(ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT)
        priceTotalText = getString(R.string.total_price, getArgString(ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT))

        setupButton(view, R.id.sub_btn_2, btnText, priceText, priceTotalText)

        btnText = getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT)
        priceText = getArgString(ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT)
        priceTotalText = getString(R.string.total_price, getArgString(ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT))

        setupButton(view, R.id.sub_btn_3, btnText, priceText, priceTotalText)

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        // Disables vertical scrolling so the list does not scroll on its own, and the surrounding
        // layout handles any overflow.
        recyclerView.layoutManager = object : LinearLayoutManager(context, VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        recyclerView.adapter = StringArrayAdapter(context, R.layout.layout_simple_item, R.id.text_view, features)

        val closeBtn = view.findViewById<View>(R.id.close_btn)
        closeBtn.setOnClickListener { dismiss() }
    }

    private fun setupButton(
        dialogView: View,
        btnId: Int,
        btnText: String,
        priceText: String,
        priceTotalText: String
    ) {
        // Taps reach onClick and then subscribeWithId, which maps sub_btn_1, 2 and 3 to the top,
        // middle and bottom SKUs.
        val btn: SubscriptionButton = dialogView.findViewById(btnId)
        btn.setOnClickListener(this)
        btn.setTexts(btnText, priceText, priceTotalText)
    }

    /**
     * Builds the content view itself and wraps it in an AlertDialog, so the layout chosen here is
     * what the user sees. STYLE_NO_TITLE was set in onCreate.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val id: Int = requireArguments().getInt(ARGUMENT_DIALOG_ID)

        val layoutRes = when (id) {
            DEFAULT_DIALOG -> R.layout.fragment_subscription_reminder
            FIRST_TYPE_DIALOG -> R.layout.fragment_subscription_reminder_1
            SECOND_TYPE_DIALOG -> R.layout.fragment_subscription_reminder_2
            THIRD_TYPE_DIALOG -> R.layout.fragment_subscription_reminder_3
            FOURTH_TYPE_DIALOG -> R.layout.fragment_subscription_reminder_4
            else -> 0
        }
        // Inflated with no parent, since the AlertDialog becomes its container through setView.
        val v: View = View.inflate(context, layoutRes, null)

        if (id == DEFAULT_DIALOG) {
            setupDefaultDialog(v)
        } else {
            setupAdditionalDialog(v)
        }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(v)
        return builder.create()
    }

    /**
     * Defers one shrinking step until a button has been laid out, because lineCount is only
     * meaningful after layout.
     */
    private class PriceTextSizeListener internal constructor(
        private val size: Int,
        private val buttons: List<SubButtonVersion1>,
        private val dialog: SubscriptionDialog
    ) : View.OnLayoutChangeListener {

        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed first, so each registration handles exactly one layout pass. Any further
            // pass is registered again by calculatePriceTextSize.
            view.removeOnLayoutChangeListener(this)
            val painter = (view as SubButtonVersion1).monthPriceTextView

            // The reduced size is taken from the view the listener was attached to, which is the
            // first button, and then applied to all three.
            val newSize = painter.textSize.toFloat() - size

            for (button in buttons) {
                if (button.monthPriceTextView.lineCount > 1) {
                    for (button1 in buttons) {
                        button1.monthPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize)
                    }

                    // Re-checks through the dialog. The size change above requests a new layout,
                    // so this call usually registers a fresh listener.
                    dialog.calculatePriceTextSize(buttons)
                    break
                }
            }

        }
    }

    /**
     * Shrinks all month price texts together by one delta per step until none wraps. For example,
     * with a 2 px delta and 32 px text, one wrapping price sets all three to 30 px, and the next
     * layout checks again. Text never grows.
     */
    private fun calculatePriceTextSize(buttons: List<SubButtonVersion1>, force: Boolean = false) {
        val delta = resources.getDimensionPixelSize(R.dimen.dimen_1_sp)
        val button = buttons.firstOrNull()
        // Measures only when the first button is laid out and has no layout pending. Otherwise the
        // check waits for the next layout through PriceTextSizeListener.
        if (button?.isLaidOut == true && !button.isLayoutRequested) {
            val newSize = button.monthPriceTextView.textSize.toFloat() - delta
            for (button in buttons) {
                if (button.monthPriceTextView.lineCount > 1) {
                    for (button1 in buttons) {
                        button1.monthPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize)
                    }

                    // After setTextSize a layout is pending, so this call normally takes the else
                    // branch and waits for that layout.
                    calculatePriceTextSize(buttons)
                    break
                }
            }
        } else
            button?.addOnLayoutChangeListener(PriceTextSizeListener(delta, buttons, this))
    }

    /**
     * The listener is kept only in a field, not in the arguments. After the fragment is recreated
     * it is null, and onCreate closes the dialog.
     */
    fun setButtonsListener(listener: SubscribeListener): SubscriptionDialog {
        this.listener = listener
        return this
    }

    /**
     * Takes positions 0 to 2 from the selected list entry or from the pager.
     */
    private fun subscribeWithButtonIndex(pos: Int) {
        subscribe(
            getArgString(
                when (pos) {
                    TOP_BUTTON_INDEX -> ARGUMENT_TOP_BUTTON_SKU
                    MIDDLE_BUTTON_INDEX -> ARGUMENT_MIDDLE_BUTTON_SKU
                    BOTTOM_BUTTON_INDEX -> ARGUMENT_BOTTOM_BUTTON_SKU
                    else -> {
                        ""
                    }
                }
            )
        )
    }

    /**
     * The first two id groups belong to the default layout and the SubButtonVersion1 layouts
     * respectively.
     */
    private fun subscribeWithId(view: View) {
        subscribe(
            getArgString(when (view.id) {
                R.id.sub_btn_1, R.id.monthButton -> ARGUMENT_TOP_BUTTON_SKU
                R.id.sub_btn_2, R.id.threeMonthsButton -> ARGUMENT_MIDDLE_BUTTON_SKU
                R.id.sub_btn_3, R.id.twelveMonthsButton -> ARGUMENT_BOTTOM_BUTTON_SKU
                else -> {
                    ""
                }
            } )
        )
    }

    /**
     * The lock on the class object keeps calls from separate instances from running the
     * transaction at the same time. commitAllowingStateLoss lets the add go through after the
     * activity has saved its state.
     */
    fun show(activity: Activity): SubscriptionDialog {
        synchronized(SubscriptionDialog::class.java) {
            try {
                val tag: String = SubscriptionDialog::class.java.simpleName
                // An activity that is not an AppCompatActivity fails this cast. The catch below
                // logs that failure, so no dialog appears.
                val fragmentManager = (activity as AppCompatActivity).supportFragmentManager
                fragmentManager.beginTransaction().add(this, tag).commitAllowingStateLoss()
            } catch (e: Exception) {
                Log.e("TAG", e.getLocalizedMessage())
            }
        }
        return this
    }

    /**
     * Collects every argument in one Bundle. Callers are expected to call all three button
     * setters, since the dialog reads each of their keys with !!.
     */
    class Builder {

        private val arguments: Bundle = Bundle()

        fun setTopButton(monthText: String, monthPrice: String, totalPrice: String, sku: String): Builder {
            arguments.putString(ARGUMENT_TOP_BUTTON_MONTH_TEXT, monthText)
            arguments.putString(ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT, monthPrice)
            arguments.putString(ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT, totalPrice)
            arguments.putString(ARGUMENT_TOP_BUTTON_SKU, sku)
            return this
        }

        fun setMiddleButton(
            monthText: String,
            monthPrice: String,
            totalPrice: String,
            sku: String
        ): Builder {
            arguments.putString(ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT, monthText)
            arguments.putString(ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT, monthPrice)
            arguments.putString(ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT, totalPrice)
            arguments.putString(ARGUMENT_MIDDLE_BUTTON_SKU, sku)
            return this
        }

        fun setBottomButton(
            monthText: String,
            monthPrice: String,
            totalPrice: String,
            sku: String
        ): Builder {
            arguments.putString(ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT, monthText)
            arguments.putString(ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT, monthPrice)
            arguments.putString(ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT, totalPrice)
            arguments.putString(ARGUMENT_BOTTOM_BUTTON_SKU, sku)
            return this
        }

        fun setFeatures(vararg features: String): Builder {
            // A missing call leaves the feature lists empty instead of failing.
            arguments.putStringArray(ARG_FEATURES_DESC_ARRAY, features)
            return this
        }

        /**
         * Takes one of DEFAULT_DIALOG to FOURTH_TYPE_DIALOG, which select both the layout and the
         * styling. If this is not called, getInt reads 0 and the default layout is used.
         */
        fun setDialogId(id: Int): Builder {
            arguments.putInt(ARGUMENT_DIALOG_ID, id)
            return this
        }

        fun create(): SubscriptionDialog {
            val dialog = SubscriptionDialog()
            // The Bundle goes on the fragment as its arguments, which is where requireArguments
            // reads it later.
            dialog.arguments = arguments
            return dialog
        }
    }

    interface SubscribeListener {
        /**
         * Receives the SKU string put by the Builder for the chosen button, together with the id
         * of the dialog it came from.
         */
        fun onSubscribe(sku: String, dialogId: Int)
    }

    companion object {
        private const val ARGUMENT_TOP_BUTTON_MONTH_TEXT = "ARGUMENT_TOP_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT = "ARGUMENT_TOP_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT = "ARGUMENT_TOP_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_TOP_BUTTON_SKU = "ARGUMENT_TOP_BUTTON_SKU"
        private const val ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT = "ARGUMENT_MIDDLE_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT = "ARGUMENT_MIDDLE_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT = "ARGUMENT_MIDDLE_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_MIDDLE_BUTTON_SKU = "ARGUMENT_MIDDLE_BUTTON_SKU"
        private const val ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT = "ARGUMENT_BOTTOM_BUTTON_MONTH_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT = "ARGUMENT_BOTTOM_BUTTON_MONTH_PRICE_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT = "ARGUMENT_BOTTOM_BUTTON_TOTAL_PRICE_TEXT"
        private const val ARGUMENT_BOTTOM_BUTTON_SKU = "ARGUMENT_BOTTOM_BUTTON_SKU"
        /**
         * These indices match the order of the text lists and of the buttons list in
         * setupAdditionalDialog.
         */
        private const val TOP_BUTTON_INDEX = 0
        private const val MIDDLE_BUTTON_INDEX = 1
        private const val BOTTOM_BUTTON_INDEX = 2
        private const val ARGUMENT_DIALOG_ID = "ARGUMENT_DIALOG_ID"
        private const val ARG_FEATURES_DESC_ARRAY = "ARG_FEATURES_DESC_ARRAY"
        /**
         * These ids are public so callers can pass them to Builder.setDialogId and compare them
         * with dialogId in onSubscribe.
         */
        const val DEFAULT_DIALOG = 0
        const val FIRST_TYPE_DIALOG = 1
        const val SECOND_TYPE_DIALOG = 2
        const val THIRD_TYPE_DIALOG = 3
        const val FOURTH_TYPE_DIALOG = 4
    }
}
