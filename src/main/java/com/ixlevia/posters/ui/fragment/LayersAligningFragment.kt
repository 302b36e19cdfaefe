/*
 * A fragment shows six alignment buttons plus reset and apply buttons, and passes each tap to a
 * host that implements AlignFragmentListener. The host is captured in onAttach only if the context
 * implements that interface; with any other host every tap is ignored. onViewCreated binds the
 * views, attaches listeners and leaves reset and all alignment buttons disabled until the host
 * calls enableAlignButtons. A help overlay is shown only while the HELP_ALIGNING boolean in
 * StudioLib's remote config is true, and the back key dismisses that overlay while it is visible.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView

import app.context.StudioLib
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.AlignType

import java.util.UUID

class LayersAligningFragment : FragmentWithTopAdBanner(R.layout.fragment_layers_aligning), View.OnKeyListener {

    private lateinit var resetButton: ImageView
    private lateinit var applyButton: ImageView
    private lateinit var horizontalStart: ImageView
    private lateinit var horizontalCenter: ImageView
    private lateinit var horizontalEnd: ImageView
    private lateinit var verticalTop: ImageView
    private lateinit var verticalCenter: ImageView
    private lateinit var verticalBottom: ImageView
    /**
     * Null until onAttach finds a listener context, and null again after onDestroy, so every call
     * to it goes through the safe-call operator.
     */
    private var alignFragmentListener: AlignFragmentListener? = null

    /**
     * Stays null when the help overlay was never built, so onKey then returns false and lets back
     * presses through.
     */
    private var materialIntroView: MaterialIntroView? = null

    /**
     * Reset is enabled by apply or any alignment tap, and disabled again by reset itself.
     */
    private fun enableReset(enable: Boolean) {
        resetButton.isEnabled = enable
    }

    private fun initViews(view: View) {
        resetButton = view.findViewById(R.id.alignResetButton)
        applyButton = view.findViewById(R.id.alignApplyButton)
        horizontalStart = view.findViewById(R.id.alignHorizontalStart)
        horizontalCenter = view.findViewById(R.id.alignHorizontalCenter)
        horizontalEnd = view.findViewById(R.id.alignHorizontalEnd)
        verticalTop = view.findViewById(R.id.alignVerticalTop)
        verticalCenter = view.findViewById(R.id.alignVerticalCenter)
        verticalBottom = view.findViewById(R.id.alignVerticalBottom)
    }

    private fun setListeners() {
        // Reset disables itself after notifying the host, so another reset cannot be sent until a
        // further apply or alignment tap.
        resetButton.setOnClickListener {
            alignFragmentListener?.onReset()
            enableReset(false) }
        applyButton.setOnClickListener {
            alignFragmentListener?.onApply()
            enableReset(true) }
        horizontalStart.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.LEFT_TO_LEFT);
            enableReset(true) }
        horizontalCenter.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.HORIZONTAL_CENTER);
            enableReset(true) }
        horizontalEnd.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.RIGHT_TO_RIGHT);
            enableReset(true) }
        verticalTop.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.TOP_TO_TOP);
            enableReset(true) }
        verticalCenter.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.VERTICAL_CENTER);
            enableReset(true) }
        verticalBottom.setOnClickListener {
            alignFragmentListener?.onAlignTypeSelected(AlignType.BOTTOM_TO_BOTTOM);
            enableReset(true) }
    }

    private fun showHelpForAligning() {
        // The flag is cleared before the overlay is built, so later calls return early here even
        // if showing fails.
        if (!StudioLib.getRemoteConfig().getBoolean("HELP_ALIGNING")) {
            return
        }

        StudioLib.getRemoteConfig().putBoolean("HELP_ALIGNING", false)

        materialIntroView = MaterialIntroView.Builder(activity)
            .setDelayMillis(200)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.MINIMUM)
            .enableFadeAnimation(true)
            .enableDotAnimation(true)
            .setInfoText(getString(R.string.help_for_aligning))
            .setTextColor(resources.getColor(R.color.textColor, null))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .show()
    }

    /**
     * Public so the host can toggle the six alignment buttons; onViewCreated leaves them disabled,
     * and nothing in this class enables them.
     */
    fun enableAlignButtons(enable: Boolean) {
        horizontalStart.isEnabled = enable
        horizontalCenter.isEnabled = enable
        horizontalEnd.isEnabled = enable
        verticalTop.isEnabled = enable
        verticalCenter.isEnabled = enable
        verticalBottom.isEnabled = enable
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AlignFragmentListener) {
            alignFragmentListener = context
        }
    }

    /**
     * The host is notified before the reference is cleared, so onDestroyed reaches it once per
     * attached instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        alignFragmentListener?.onDestroyed()
        alignFragmentListener = null
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the ACTION_UP half of the back key is handled, so the ACTION_DOWN half falls
        // through to return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            // Returns true to consume the back press only while the overlay is visible; otherwise
            // false leaves normal back handling to the activity.
            return if (materialIntroView?.visibility == View.VISIBLE) {
                materialIntroView?.dismiss()
                true
            } else {
                false
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable in touch mode and hold focus for its OnKeyListener to
        // receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        // Must run before setListeners and the enable calls, which touch lateinit fields and would
        // throw UninitializedPropertyAccessException otherwise.
        initViews(view)
        setListeners()
        enableReset(false)
        enableAlignButtons(false)
        showHelpForAligning()
    }

    interface AlignFragmentListener {
        fun onAlignTypeSelected(alignType: AlignType)
        fun onDestroyed()
        fun onApply()
        fun onReset()
    }

    companion object {
        const val TAG = "LayersAligningFragment"

        @JvmStatic
        fun newInstance(): LayersAligningFragment {
            val fragment = LayersAligningFragment()
            val bundle = Bundle()
            // The flag is put in the arguments bundle so it survives fragment re-creation; a
            // fragment made with the plain constructor has no such argument.
            bundle.putBoolean("ARG_SHOW_AD_BANNER", true)
            fragment.arguments = bundle
            return fragment
        }
    }
}
