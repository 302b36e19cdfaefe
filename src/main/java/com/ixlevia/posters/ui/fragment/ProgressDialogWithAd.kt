/*
 * Shows a progress dialog that can carry a percentage bar and an ad banner, depending on which
 * show method is called. The two flags are set before the dialog is shown, so onViewCreated can
 * read them and choose between the spinner and the percent group. In percent mode, the fragment is
 * registered on the default EventBus only while it is resumed. BuildProgressEvent posts then drive
 * the percentage bar on the main thread. onDestroyView resets both flags and the view references,
 * so a reused instance starts in plain spinner mode.
 */
package com.ixlevia.posters.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.view.PercentProgressBar
import events.BuildProgressEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  A progress dialog fragment that supports showing advertisements and progress percentage.
 * Can display a progress spinner, a percentage-based progress bar, and an ad banner (if enabled)
 */
class ProgressDialogWithAd : ProgressDialogFragment() {
    /**
     * Read in onViewCreated, so it must be set before the view is created; onDestroyView resets
     * it.
     */
    private var showWithAd = false
    /**
     * Decides the spinner-or-percent layout and whether the fragment subscribes to EventBus while
     * resumed.
     */
    private var showWithPercent = false

    private var progressBar: ProgressBar? = null
    private var percentProgressBar: PercentProgressBar? = null
    /**
     * Called from onStart, when the dialog window exists; if there is no dialog yet, it does
     * nothing.
     */
    private fun makeFullScreen() {
        val dialog = getDialog()
        if (dialog != null) {
            val window = dialog.window
            window?.setLayout(-1, -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.dialog_progress_with_ad,
            container
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        showWithPercent = false
        showWithAd = false
        setOnBackPressedCallback(null)
        progressBar = null
        percentProgressBar = null
        ActivityTracker.clear(
            requireActivity()
        )
    }

    override fun onPause() {
        // Unregisters only in percent mode, which mirrors the conditional register in onResume.
        if (showWithPercent) { EventBus.getDefault().unregister(this) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (showWithPercent) { EventBus.getDefault().register(this) }
    }


    /**
     * Delivered on the main thread, so view fields can be changed directly. The bar is shown on
     * the first event and hidden once the progress is exactly 100. For example, 40 shows the bar
     * at 40, and a later 100 sets 100 and then hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSaveProgressEvent(event: BuildProgressEvent) {
        percentProgressBar?.let {
            if (it.visibility != View.VISIBLE) {
                it.visibility = View.VISIBLE
            }
        }
        percentProgressBar?.setProgress(event.progress)

        if (event.progress == 100) {
            percentProgressBar?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        makeFullScreen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The references are nullable because events and showWithPercent can arrive after
        // onDestroyView has cleared them.
        progressBar = view.findViewById(R.id.progressBar)
        percentProgressBar = view.findViewById(R.id.percentProgressBar)
        percentProgressBar?.setProgress(0)
        progressBar?.visibility = if (showWithPercent) View.GONE else View.VISIBLE

        val percentGroup: View = view.findViewById(R.id.percent_group)
        percentGroup.visibility = if (showWithPercent) View.VISIBLE else View.GONE
        if (showWithAd) { ActivityTracker.showAdBanner(requireActivity(), view, R.id.bottom_ad_layout) }
    }

    fun showAsChild(fragment: Fragment) {
        // The tag joins the parent's tag with this class name; a parent tagged "Editor" gives
        // "Editor#ProgressDialogWithAd".
        show(
            fragment.childFragmentManager,
            fragment.tag + "#" + ProgressDialogWithAd::class.java.simpleName
        )
    }

    fun showWithPercent(activity: Activity) {
        showWithPercent = true
        // If the dialog is already added, it is switched to percent mode in place, without being
        // shown again.
        if (!isAdded) { show(activity) } else {
            // Registers here only if the dialog is resumed, because onResume ran before the flag
            // was set. The isRegistered check avoids a second registration.
            if (isResumed && !EventBus.getDefault().isRegistered(this)) { EventBus.getDefault().register(this) }
            percentProgressBar?.setProgress(0)
            progressBar?.visibility = if (showWithPercent) View.GONE else View.VISIBLE
            view?.findViewById<Group>(R.id.percent_group)?.visibility = if (showWithPercent) View.VISIBLE else View.GONE
        }
    }

    fun showWithPercentAndAd(activity: Activity) {
        // Both flags must be set before show so that onViewCreated sets up the ad and the percent
        // group.
        showWithPercent = true
        showWithAd = true
        show(activity)
    }
}
