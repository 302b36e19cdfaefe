/*
 * Shows a panel of background option buttons: colour, texture, photo/video styles, ratio and
 * gradient. Each button click goes to the host activity when the host implements
 * ViewProgressListener, and a fixed panel height goes to the host when it implements SizeListener.
 * When the remote flag HELP_CUSTOM_STYLE is on, it queues a help request in a shared view model.
 * When the debounced help for this fragment arrives, it shows two intro overlays in sequence. The
 * overlay on screen is kept in materialIntroView so the Back key can dismiss it.
 */
package com.ixlevia.posters.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.visual.components.ImageTextView
import com.ixlevia.posters.R
import com.ixlevia.posters.viewmodel.EditorHelp
import com.ixlevia.posters.viewmodel.EditorHelpViewModel
import app.ui.callbacks.ViewProgressListener
import app.ui.callbacks.SizeListener
import intro.IntroListener
import app.context.StudioLib
import viewutil.getScreenSize
import java.util.UUID

class BackgroundOptionsFragment : Fragment(), View.OnClickListener, View.OnKeyListener {
    private var listener: ViewProgressListener? = null
    private var materialIntroView: MaterialIntroView? = null
    private var onScreenSizeChangeListener: SizeListener? = null
    /**
     * Scoped to the activity, so the help queue is shared with every other fragment that uses this
     * view model.
     */
    private val helpViewModel: EditorHelpViewModel by activityViewModels()

    private fun observeHelp() {
        // showHelp writes false to this same flag, so this check gates whether help is queued.
        if (StudioLib.getRemoteConfig().getBoolean("HELP_CUSTOM_STYLE")) {
            helpViewModel.enqueueHelp(EditorHelp("HELP_CUSTOM_STYLE", TAG))
            // Tied to viewLifecycleOwner so observing stops with the view; the key and tag check
            // skips help queued by other screens.
            helpViewModel.getDebouncedHelp().observe(viewLifecycleOwner) { help ->
                if (help?.key == "HELP_CUSTOM_STYLE" && help.tag == TAG) {
                    // requireView is reached only from this observer, which LiveData calls while
                    // the view lifecycle is at least started.
                    showHelp(requireView())
                }
            }
        }
    }

    private fun showHelp(b: View) {
        val config = StudioLib.getRemoteConfig()
        // The flag is cleared before the overlay is built, whether or not the user finishes the
        // tour.
        config.setBoolean("HELP_CUSTOM_STYLE", false)
        materialIntroView = MaterialIntroView.Builder(activity)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .setInfoText(getString(R.string.help_custom_style_screen_1))
            .setTextColor(resources.getColor(R.color.textColor, null))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setTarget(b.findViewById(R.id.background_color),
                b.findViewById(R.id.background_texture),
                b.findViewById(R.id.simple_styles))
            .setListener(object : IntroListener {
                // Tapping a highlighted button opens the second overlay; onClose is empty, so
                // closing the first overlay any other way never calls dismissHelp.
                override fun onTargetClick() {
                    showHelp2(b)
                }

                override fun onClose() {
                }
            })
            .show()
    }

    private fun showHelp2(view: View) {
        // The first overlay's tap can arrive after the fragment is detached, and the builder needs
        // a non-null activity.
        if (activity == null) return
        // Replaces the first overlay reference so onKey dismisses this one.
        materialIntroView = MaterialIntroView.Builder(activity)
            .setFocusGravity(FocusGravity.CENTER)
            .setFocusType(Focus.NORMAL)
            .enableFadeAnimation(true)
            .enableDotAnimation(true)
            .setInfoText(getString(R.string.help_custom_style_screen_2))
            .setTextColor(resources.getColor(R.color.textColor, null))
            .setUsageId(UUID.randomUUID().toString())
            .dismissOnTouch(true)
            .setTarget(view.findViewById(R.id.background_ratio))
            .setListener(object : IntroListener {
                // Both a target tap and a close release the help in the shared view model.
                override fun onTargetClick() {
                    helpViewModel.dismissHelp()
                }

                override fun onClose() {
                    helpViewModel.dismissHelp()
                }
            })
            .show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Either interface is optional; without ViewProgressListener, onClick ignores clicks.
        if (context is ViewProgressListener) {
            listener = context
        }
        if (context is SizeListener) {
            onScreenSizeChangeListener = context
        }
    }

    override fun onClick(v: View) {
        if (null != listener) {
            listener!!.onViewClick(v)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is made focusable in touch mode and given focus so key events, including Back,
        // reach onKey.
        val background = View.inflate(context, R.layout.fragment_background_options, null)
        background.isFocusableInTouchMode = true
        background.requestFocus()
        background.setOnKeyListener(this)
        background.findViewById<View>(R.id.background_color).setOnClickListener(this)
        background.findViewById<View>(R.id.background_texture).setOnClickListener(this)
        background.findViewById<View>(R.id.simple_styles).setOnClickListener(this)
        // All five buttons share onClick, which passes the clicked view on unchanged.
        background.findViewById<View>(R.id.background_ratio).setOnClickListener(this)
        background.findViewById<View>(R.id.background_gradient).setOnClickListener(this)
        return background
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to the detached activity.
        listener = null
        onScreenSizeChangeListener = null
    }

    // Back key closes the help overlay while it is shown
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_UP is handled; true is returned only when a visible overlay was dismissed,
        // otherwise Back passes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            val introView = materialIntroView
            if (introView?.visibility == View.VISIBLE) {
                introView.dismiss()
                return true
            }
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onScreenSizeChangeListener?.let {
            // Reports the fixed animation_fragment_height dimension, in pixels, as this panel's
            // size.
            val height = resources.getDimensionPixelSize(R.dimen.animation_fragment_height)
            it.onSizeChanged(height)
        }
        view.findViewById<ImageTextView>(R.id.simple_styles)
            .setText(getString(R.string.photo) + "/" + getString(R.string.video))
        // The root's minimum width is the first value of getScreenSize().
        view.findViewById<ConstraintLayout>(R.id.rootConstraint).minWidth =
            requireContext().getScreenSize().first
        // Runs after the buttons exist, so showHelp can find its targets.
        observeHelp()
    }

    companion object {
        const val TAG: String = "BackgroundOptionsFragment"
    }
}
