/*
 * A purchase dialog that offers up to three choices: a three-day option, a rewarded video and a
 * watermark. Its layout is picked by a numeric dialog id, and each choice is reported to a
 * ButtonsListener that createInstance attaches. onViewCreated finds the buttons, applies the
 * default selection, wires the clicks and starts observing ActivityTracker.rewardedAdState;
 * onDestroy stops observing. Buttons with withSelect only mark a choice, which the proceed button
 * then reports. Other buttons report their choice at once. Either path ends by dismissing the
 * dialog.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.ixlevia.photostudio.ads.AdState
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.BuyStyleButton
import com.ixlevia.posters.utils.config.PosterConfig
import app.context.StudioLib

class NewBuyStyleDialog : DialogFragment() {
    private var buttonsListener: ButtonsListener? = null

    private lateinit var threeDaysButton: BuyStyleButton
    private lateinit var videoButton: BuyStyleButton
    private var watermarkButton: BuyStyleButton? = null

    /**
     * Registered with observeForever, so it is not bound to a lifecycle and must be removed in
     * onDestroy. Closed enables the video button and ErrorState disables it. A RewardEarned with
     * the flag set stores a remote-config boolean. All other states are ignored.
     */
    private val rewardedAdStateObserver = Observer<AdState> {
        when (it) {
            AdState.Closed -> videoButton.isEnabled = true
            is AdState.ErrorState -> videoButton.isEnabled = false
            is AdState.RewardEarned -> if (it.isRewardEarned) {
                StudioLib.getRemoteConfig().setBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", true)
            }
            else -> {}
        }
    }

    private fun setListeners(rootView: View) {
        // Shared by all three buttons. It clears every selection first, so at most one button is
        // selected afterwards. A withSelect button then only selects itself and leaves reporting
        // to the proceed button.
        val listener = View.OnClickListener {
            threeDaysButton.isSelected = false
            videoButton.isSelected = false
            watermarkButton?.isSelected = false

            val btn = it as? BuyStyleButton
            if (btn != null && btn.withSelect) {
                btn.isSelected = true
                return@OnClickListener
            }

            // Clicks on inner views are resolved to the button two levels up
            val clickedView = if (it is BuyStyleButton) {
                it
            } else {
                it.parent.parent as View
            }

            // Read again on each click; only onThreeDaysSelected receives it.
            val dialogId = requireArguments().getInt(ARG_DIALOG_ID)
            // A view whose id matches none of the three reports nothing, but the dialog is still
            // dismissed.
            when (clickedView.id) {
                R.id.threeDaysButton -> buttonsListener?.onThreeDaysSelected(dialogId)
                R.id.videoButton -> buttonsListener?.onVideoSelected()
                R.id.watermarkButton -> buttonsListener?.onWatermarkSelected()
            }

            dismissAllowingStateLoss()
        }

        threeDaysButton.setOnClickListener(listener)

        videoButton.setOnClickListener(listener)

        watermarkButton?.setOnClickListener(listener)

        // Closing this way reports no choice to the listener.
        rootView.findViewById<ImageView>(R.id.closeView).setOnClickListener {
            dialog?.dismiss()
        }

        // Looked up as nullable, so a layout without a proceed button simply gets no handler.
        val proceedButton = rootView.findViewById<Button?>(R.id.proceedButton)
        proceedButton?.setOnClickListener {
            val dialogId = requireArguments().getInt(ARG_DIALOG_ID)
            // Checked in order: three days, then video, then watermark, and the first selected one
            // wins. With nothing selected the dialog just dismisses.
            when {
                threeDaysButton.isSelected -> buttonsListener?.onThreeDaysSelected(dialogId)
                videoButton.isSelected -> buttonsListener?.onVideoSelected()
                watermarkButton?.isSelected == true -> buttonsListener?.onWatermarkSelected()
            }

            dismissAllowingStateLoss()
        }
    }

    private fun setOnButtonsListener(buttonsListener: ButtonsListener?) {
        this.buttonsListener = buttonsListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore), the dialog has no listener: it
        // closes rather than show buttons that do nothing.
        if (buttonsListener == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialogId = requireArguments().getInt(ARG_DIALOG_ID)

        // Ids 1 to 3 map to their own layout; any other id yields 0.
        val layoutId = when (dialogId) {
            1 -> R.layout.dialog_fragment_new_buy_style_1
            2 -> R.layout.dialog_fragment_new_buy_style_2
            3 -> R.layout.dialog_fragment_new_buy_style_3
            else -> 0
        }

        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroy() {
        // Pairs with the observeForever call in onViewCreated; without it the observer would
        // outlive the dialog.
        ActivityTracker.rewardedAdState.removeObserver(rewardedAdStateObserver)

        super.onDestroy()
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        threeDaysButton = rootView.findViewById(R.id.threeDaysButton)
        videoButton = rootView.findViewById(R.id.videoButton)
        // Stays disabled until the observer sees AdState.Closed.
        videoButton.isEnabled = false
        watermarkButton = rootView.findViewById(R.id.watermarkButton)

        rootView.findViewById<TextView>(R.id.titleText).text = getString(R.string.poster_template)
        rootView.findViewById<TextView>(R.id.descText).text = requireArguments().getString(ARG_DIALOG_MESSAGE)
        // A missing flag reads as false, so the watermark button is then hidden.
        watermarkButton?.visibility = if (!requireArguments().getBoolean(ARG_WITH_WATERMARK)) {
            View.GONE
        } else {
            View.VISIBLE
        }

        setListeners(rootView)
        val config = StudioLib.getPacksConfig().getConfig(true) as PosterConfig
        // A default choice is applied only in select mode. If the config prefers the watermark but
        // the layout has no watermark button, nothing starts selected.
        if (threeDaysButton.withSelect) {
            if (config.isSetWaterMarkAsDefault) {
                watermarkButton?.isSelected = true
            } else {
                threeDaysButton.isSelected = true
            }
        }
        ActivityTracker.rewardedAdState.observeForever(rewardedAdStateObserver)
    }

    companion object {
        private const val ARG_DIALOG_ID = "argDialogId"
        private const val ARG_DIALOG_MESSAGE = "argDialogMessage"
        private const val ARG_STYLE_PRICE = "argStylePrice"
        private const val ARG_WITH_WATERMARK = "argWithWatermark"

        fun createInstance(
            dialogId: Int, message: String, stylePrice: String, withWatermark: Boolean,
            listener: ButtonsListener
        ): NewBuyStyleDialog {
            val args = Bundle()
            args.putInt(ARG_DIALOG_ID, dialogId)
            args.putString(ARG_DIALOG_MESSAGE, message)
            args.putString(ARG_STYLE_PRICE, stylePrice)
            args.putBoolean(ARG_WITH_WATERMARK, withWatermark)

            val dialog = NewBuyStyleDialog()
            // The listener is held in a field rather than in the arguments, so a dialog the system
            // recreates has none and closes itself in onCreate.
            dialog.setOnButtonsListener(listener)
            dialog.arguments = args
            return dialog
        }
    }

    /**
     * Only the three-day callback receives the dialog id.
     */
    interface ButtonsListener {
        fun onVideoSelected()
        fun onThreeDaysSelected(dialogId: Int)
        fun onWatermarkSelected()
    }
}
