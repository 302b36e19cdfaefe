/*
 * Shows the media URIs passed in the launching intent in a pager and lets the user send them to a
 * share target, delete them, or go back to the main screen. The bottom bar's buttons carry a
 * SharePackage tag; a tap posts that package to the view model, and the observed event comes back
 * to shareEventObserver, which hands all URIs to ShareHelper. Pager arrow visibility lives in view
 * model LiveData, written by the pager setup and page callbacks and read by observeViewModel. On a
 * fresh creation, a review prompt may be shown, gated by a timestamp and flag kept in the remote
 * config.
 */
package com.ixlevia.posters.ui.activity

import app.ui.adapters.SharePagerAdapter
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.play.core.review.ReviewManagerFactory
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.TimeUtils
import com.ixlevia.photostudio.utils.extensions.ActivityViewBinding
import com.ixlevia.photostudio.utils.extensions.onPageSelected
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.posters.R
import app.binding.ShareScreenBinding as ActivityShareScreenBinding
import com.ixlevia.posters.utils.ShareHelper
import com.ixlevia.posters.utils.SharePackage
import com.ixlevia.posters.utils.tintToolbar
import com.ixlevia.posters.viewmodel.ShareScreenViewModel
import app.context.StudioLib
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ShareScreenActivity : BaseActivity() {
    private val viewModel by viewModels<ShareScreenViewModel>()
    private val binding by ActivityViewBinding(this, ActivityShareScreenBinding::inflate)
    private var deleteDialog: AlertDialog? = null

    /**
     * Acts only when consume() returns true and peekContent() has a package. The video flag is
     * true if any URI's MIME type contains "video" in any case, e.g. "video/mp4", so one video
     * among several images marks the whole share as video.
     */
    private val shareEventObserver = Observer<ConsumableEvent<SharePackage>> { event ->
        if (event.consume()) {
            event.peekContent()?.let { sharePackage ->
                val uri = getShareUris(intent).toTypedArray()
                val withVideo = uri.any {
                    contentResolver.getType(it)?.lowercase()?.contains("video") == true
                }
                ShareHelper.shareToSocialApp(this, sharePackage, 107, withVideo, *uri)
                event.consume()
            }
        }
    }

    /**
     * The view argument is not read; only the pager's current item moves.
     */
    private fun showNextPage(pager: ViewPager2, view: View) {
        pager.currentItem += 1
    }

    private fun showPreviousPage(pager: ViewPager2, view: View) {
        pager.currentItem -= 1
    }

    /**
     * Called after setContentView in onCreate, because binding.appbar must already be attached
     * before it becomes the support action bar.
     */
    private fun setupToolbar() = with(binding.appbar.toolbar) {
        ViewCompat.setTransitionName(this, "toolbar")
        tintToolbar()
        setSupportActionBar(this)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_back)
        }
    }

    /**
     * A view with no SharePackage tag falls back to NoneTarget, so the view model always receives
     * a non-null target.
     */
    private fun onShareTargetClick(view: View) {
        viewModel.postSelectedApp(view.tag as? SharePackage ?: SharePackage.NoneTarget)
    }

    /**
     * Returns true only if no timestamp is stored (0) or 3 hours have passed since it, and the
     * build is debug or the SHOW_REVIEW_ALERT flag is set. A true result also writes the current
     * time, so a second call an hour later returns false.
     */
    private fun checkReviewAlertEligibility(): Boolean {
        val remoteConfig = StudioLib.getRemoteConfig()
        val firstTimeShowAlert = remoteConfig.getLong("FIRST_TIME_SHOW_REVIEW_ALERT")
        // At most once every 3 hours
        if (firstTimeShowAlert == 0L || TimeUtils.isIntervalElapsed(firstTimeShowAlert, 10800000L)) {
            if (StudioLib.getBuildConfig().isDebug || remoteConfig.getBoolean("SHOW_REVIEW_ALERT")) {
                remoteConfig.putString("FIRST_TIME_SHOW_REVIEW_ALERT", System.currentTimeMillis().toString())
                return true
            }
        }

        return false
    }

    @SuppressLint("StringFormatInvalid")
    private fun showReviewDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.make_review)
            .setMessage(getString(R.string.rating_prompt_dialog_message, "Posters"))
            .setPositiveButton(R.string.yes) { _, _ -> showRatingDialog() }
            .setNegativeButton(R.string.no) { _, _ ->
                StudioLib.getRemoteConfig().putString("SHOW_REVIEW_ALERT", "0")
                // Declining writes "0" to the key that checkReviewAlertEligibility reads with
                // getBoolean, then opens the support email.
                ShareHelper.sendSupportEmail(this)
            }.show()
    }

    private fun showRatingDialog() {
        // The checkbox view is built before the dialog so the "later" handler can read its state
        // when clicked.
        val view = View.inflate(this, R.layout.checkbox, null)
        val checkBox = view.findViewById<CheckBox>(R.id.check_box)
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.make_review)
            .setMessage(getString(R.string.review_title, "Posters"))
            .setView(view)
            .setPositiveButton(R.string.make_review) { _, _ ->
                ShareHelper.openStorePage(this, packageName)
                StudioLib.getRemoteConfig().putString("SHOW_REVIEW_ALERT", "0")
            }
            .setNegativeButton(R.string.later) { dialog: DialogInterface, _ ->
                if (checkBox.isChecked) {
                    StudioLib.getRemoteConfig().putString("SHOW_REVIEW_ALERT", "0")
                }
                dialog.cancel()
            }
        builder.show()
    }

    private fun showDeleteDialog() {
        // Dismissing any earlier dialog keeps repeated menu taps from stacking delete dialogs.
        deleteDialog?.dismiss()

        val deleteMessageId = when {
            viewModel.isVideo() -> R.string.delete_video_message
            else -> R.string.delete_photo_message
        }

        deleteDialog = AlertDialog.Builder(this)
            .setMessage(deleteMessageId)
            .setPositiveButton(R.string.yes) { dialog: DialogInterface?, _ ->
                dialog?.dismiss()

                // Every URI from the intent is removed, not only the page on screen, and the
                // screen closes since nothing is left to show.
                viewModel.removeResult(this, *getShareUris(intent).toTypedArray())
                finish()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.cancel() }
            .show()
    }

    /**
     * Resumes with true only if the activity was paused while the flow ran, which the observer
     * below takes as the flow having been shown. A failed request resumes with false.
     */
    private suspend fun requestReviewFlow() = suspendCoroutine { continuation ->
        var launched = false
        val pausedObserver = object : DefaultLifecycleObserver {
            // The activity gets paused while the review flow is shown
            override fun onPause(owner: LifecycleOwner) {
                launched = true
            }
        }
        lifecycle.addObserver(pausedObserver)
        val reviewManager = ReviewManagerFactory.create(this)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val flow = reviewManager.launchReviewFlow(this, request.result)
                flow.addOnCompleteListener {
                    // The cancel listener below also fires on cancellation, so returning here
                    // keeps the continuation from being resumed twice.
                    if (it.isCanceled) return@addOnCompleteListener
                    lifecycle.removeObserver(pausedObserver)
                    continuation.resume(launched)
                }.addOnCanceledListener {
                    lifecycle.removeObserver(pausedObserver)
                    continuation.resume(launched)
                }
            } else {
                lifecycle.removeObserver(pausedObserver)
                continuation.resume(false)
            }
        }
    }

    /**
     * A recreated activity (non-null saved state) skips the prompt, so a rotation cannot show it
     * again. Debug builds use the platform review flow, other builds the custom dialog.
     */
    private fun showRatingDialogIfSuitable(isStateRecovered: Boolean) = lifecycleScope.launch {
        if (!isStateRecovered && checkReviewAlertEligibility()) {
            if (StudioLib.getBuildConfig().isDebug) {
                requestReviewFlow()
            } else {
                showReviewDialog()
            }
        }
    }

    private fun openMainActivity() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and finishes the
        // activities above it.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("KEY_SHOW_AD_EXTRA", true)
        }
        startActivity(intent)
    }

    private fun getShareUris(intent: Intent): ArrayList<Uri> {
        // On API 33 and up the typed overload is used. A missing extra yields an empty list, so
        // callers never handle null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("KEY_URIS_EXTRA", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra("KEY_URIS_EXTRA")
        } ?: arrayListOf()
    }

    private fun assignShareTarget(view: View) {
        // The tag set here is read by setupBottomBar to decide visibility and by
        // onShareTargetClick to pick the target. Unmatched ids get NoneTarget.
        val target = when (view.id) {
            R.id.facebook -> SharePackage.FacebookTarget
            R.id.instagram -> SharePackage.InstagramTarget
            R.id.share -> SharePackage.UnknownTarget
            R.id.twitter -> SharePackage.TwitterTarget
            R.id.whatsapp -> SharePackage.WhatsAppTarget
            R.id.youtube -> SharePackage.YouTubeTarget
            else -> SharePackage.NoneTarget
        }
        view.tag = target
    }

    private fun observeViewModel() {
        viewModel.previousPageVisibility.observe(this) { updatePreviousButton(it) }
        viewModel.nextPageVisibility.observe(this) { updateNextButton(it) }
    }

    private fun updatePreviousButton(visible: Boolean) {
        binding.previousPage.isVisible = visible
    }

    private fun updateNextButton(visible: Boolean) {
        binding.nextPage.isVisible = visible
    }

    private fun setupBottomBar() = with(binding) {
        // Tags must be assigned before the visibility check, as that check compares each tag
        // against viewModel.appList; views whose target is not in the list are hidden.
        bottomBar.children.forEach { view ->
            assignShareTarget(view)
            view.isVisible = view.tag in viewModel.appList
        }
        share.setOnClickListener { onShareTargetClick(it) }
        facebook.setOnClickListener { onShareTargetClick(it) }
        instagram.setOnClickListener { onShareTargetClick(it) }
        twitter.setOnClickListener { onShareTargetClick(it) }
        whatsapp.setOnClickListener { onShareTargetClick(it) }
        youtube.setOnClickListener { onShareTargetClick(it) }
    }

    private fun setupViewPager() {
        val uris = getShareUris(intent)
        val items = uris.map {
            val withVideo = contentResolver.getType(it)?.lowercase()?.contains("video") == true
            // Each pager item is (id, uri, isVideo), with the id taken from the URI string's hash;
            // two equal URI strings get the same id.
            Triple(it.toString().hashCode().toLong(), it, withVideo)
        }
        binding.viewPager.apply {
            adapter = SharePagerAdapter(this@ShareScreenActivity, items)
            // With one URI the arrows are hidden now, because the page callback below would
            // otherwise be the only place setting them.
            if (uris.size < 2) {
                viewModel.nextPageVisibility.value = false
                viewModel.previousPageVisibility.value = false
            }
            binding.nextPage.setOnClickListener {
                showNextPage(this, it)
            }
            binding.previousPage.setOnClickListener {
                showPreviousPage(this, it)
            }
            // For 3 URIs, page 0 shows only "next", page 1 shows both arrows and page 2 shows only
            // "previous".
            onPageSelected { page ->
                viewModel.nextPageVisibility.value = page != uris.indices.last
                viewModel.previousPageVisibility.value = page != uris.indices.first
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The share observer is registered before the views are built, so events are handled from
        // the first frame.
        viewModel.appSelectionData.observe(this, shareEventObserver)
        setContentView(binding.root)
        setupViewPager()
        setupToolbar()
        setupBottomBar()
        // This call and observeViewModel come after setupViewPager; the arrow values it sets are
        // delivered once observeViewModel attaches observers.
        showRatingDialogIfSuitable(savedInstanceState != null)
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Routing the toolbar's up button through the back dispatcher makes it act like
                // the system back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }

            R.id.menu_action_home -> {
                openMainActivity()
                return true
            }

            R.id.menu_action_remove -> {
                showDeleteDialog()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object
}
