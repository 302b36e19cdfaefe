/*
 * Runs the animated-poster editor screen: it parses a style from the activity's intent into pager
 * page fragments, keeps `styleLayout` pointed at the layout of the selected page, and shows or
 * hides an animation options fragment for the selected layer. Normal playback starts music through
 * `AudioFadePlayer`; its `onPlayStarted` callback starts the page animations, and
 * `onAnimationFinished` fake-drags the pager to the next page while `isAnimating` holds. Photo
 * book playback instead has a `PhotoBookFrameBuilder` render frames on `buildThread`, while
 * `playbackThread` hands them one at a time to an ImageView, paced by `photoBookReady` and
 * `frameLock`. `init` must run first, because `style` is lateinit and nearly every method reads
 * `style` or `styleLayout`. Saving works out an output size and passes the pages to a GIF, video
 * or photo book builder from a lifecycle coroutine.
 */
package com.ixlevia.posters.ui.view

import android.animation.Animator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import app.ui.adapters.StylePagerAdapter
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.clipstudio.ui.dialogues.AudioSettingsDialogFragment
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.StylePages
import com.ixlevia.posters.data.style.Clip
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBackground
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.ui.activity.AnimationOrderActivity
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.ui.fragment.FragmentAnimationOptions
import com.ixlevia.posters.ui.fragment.StylePageFragment
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import com.ixlevia.posters.utils.BitmapCache
import com.ixlevia.posters.utils.PhotoBookFrameBuilder
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.Statistics
import com.ixlevia.posters.utils.VideoQuality
import com.ixlevia.posters.utils.animation.AnimatedPosterBuilder
import com.ixlevia.posters.utils.animation.VideoPosterBuilder
import com.ixlevia.posters.utils.buildStyleJson
import com.ixlevia.posters.utils.config.AppRemoteConfig
import com.ixlevia.posters.utils.GsonProvider
import com.ixlevia.posters.utils.totalDuration
import app.ui.callbacks.AnimationTypeListener
import app.ui.callbacks.DialogListener
import app.ui.callbacks.ExportListener
import app.ui.callbacks.ExportRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import viewutil.getScreenSize
import media.playback.AudioFadePlayer
import app.context.StudioLib as Core
import animation.AnimationLayer
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Activity-scoped controller. It implements AnimationTypeListener so the options fragment can
 * report a new animation type, and PlayStartedListener so the audio player can signal when to
 * start page animations or the frame loop. The init block wires up the activity as export
 * requester, click listener and dialog listener, each only if the activity implements that
 * interface.
 */
class StyleAnimationController(activity: AppCompatActivity) :
    BaseStyleController<AnimationStylePageLayout>(activity),
    AnimationTypeListener,
    AudioFadePlayer.PlayStartedListener {

    companion object

    /**
     * The JVM getter is renamed so that it does not clash with the overriding `getStyle()`
     * function below. The property is assigned in loadStylePages; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @get:JvmName("getAnimationStyle")
    lateinit var style: Style

    /**
     * Exposes the parsed style to the base controller.
     */
    override fun getStyle() = style

    /** The result was built at least once; kept over a restore. */
    var isSaved = false

    /**
     * Set to true at the start of save.
     */
    var isSaving = false

    /** The saved copy of the style ("my designs"), -1 until one is made. */
    var customStyleId = -1

    /**
     * Lazy lookups with LazyThreadSafetyMode.NONE skip synchronisation, so these views must only
     * be touched from the main thread.
     */
    private val pagerContainer: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { activity.findViewById(R.id.pager_container) }
    private val progressLayout: View by lazy(LazyThreadSafetyMode.NONE) { activity.findViewById(R.id.progress_layout) }

    /**
     * Set through setMenu and null until then, so every icon update goes through a null-safe
     * findItem.
     */
    private var menu: Menu? = null

    /**
     * Chosen in loadStylePages or setPhotoBook. It switches playback between frame rendering into
     * framesView and live page animations, and it hides page navigation and the order and refresh
     * menu items.
     */
    private var photoBook = false

    /**
     * Counts onStylePageLaidOut calls. Photo book playback starts on the call where the count
     * equals the page count exactly, and the counter is never reset here.
     */
    private var laidOutCount = 0

    /**
     * A mutable copy of the first rendered frame. It is shown again whenever playback pauses or
     * ends.
     */
    private var previewBitmap: Bitmap? = null
    private var frameBuilder: PhotoBookFrameBuilder? = null
    /**
     * Built from getPageCookies(true) on the first startFrameBuilder call and reused by later
     * builds, because it is only filled while null.
     */
    private var frameList: List<AnimationLayer>? = null

    /**
     * Volatile because the UI thread (pausePlayback) and the build thread (on failure) write it
     * while the frame loop thread reads it.
     */
    @Volatile
    private var frameLoopRunning = false

    private var buildThread: Thread? = null
    private var playbackThread: Thread? = null

    /**
     * Keeps onStylePageLaidOut from adding layoutListener more than once.
     */
    private var layoutListenerAdded = false

    /**
     * True during a "play all" run, and also during a selected-layer preview. onAnimationFinished
     * and onPageSelected use it to carry playback on to the next page, and it hides the navigation
     * arrows.
     */
    private var isAnimating = false

    /**
     * Debounce timestamps: clicks closer than 500 ms, and layer changes closer than 300 ms, are
     * ignored.
     */
    private var lastClickTime = 0L
    private var lastLayerChangeTime = 0L

    /**
     * Starts from an intent extra and becomes true when the audio dialog applies settings. It is
     * reported with the save statistics.
     */
    private var audioSettingsChanged = false

    /**
     * Stays -1 until the first onPageSelected. With no adapter, isLastPage compares -1 with 0 - 1
     * and returns true.
     */
    private var currentPage: Int = -1

    /**
     * Supplies fresh page ids, starting at 1, for fragments created on a fresh start.
     */
    private val idCounter = AtomicLong(1L)

    /**
     * Passed to AudioSettingsDialogFragment so that applying settings marks audioSettingsChanged.
     */
    val audioSettingsCallback: () -> Unit = { onAudioSettingsApplied() }

    private var statsSource = "applied"

    /**
     * Drives a fake drag across the pager for programmatic page turns. On end it releases the drag
     * so the pager settles on a page. Its length matches a MOVE animation, and it runs with a
     * linear interpolator.
     */
    private val pageAnimator =
        ValueAnimator().apply {
            addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        viewPager.endFakeDrag()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                },
            )
            interpolator = LinearInterpolator()
            duration = Animation(AnimationType.MOVE).duration.toLong()
        }

    /**
     * Used by setPageHeight to animate the constraint layout when the pager container changes
     * height.
     */
    private val transitionSet = androidx.transition.AutoTransition()
    private val rootLayout: ConstraintLayout = activity.findViewById(R.id.root_layout)
    private val previousPageButton: View by lazy(LazyThreadSafetyMode.NONE) {
        activity.findViewById<View>(R.id.previous_page)
    }
    private val nextPageButton: View by lazy(LazyThreadSafetyMode.NONE) {
        activity.findViewById<View>(R.id.next_page)
    }
    private val navigationPageLayout: FrameLayout = activity.findViewById(R.id.navigation_page_layout)
    private val pageIndicator: PageIndicator2 = activity.findViewById(R.id.pageIndicator)
    private val framesView: ImageView by lazy(LazyThreadSafetyMode.NONE) { activity.findViewById<ImageView>(R.id.framesLayout) }
    private val animationFragmentHeight =
        activity.resources.getDimensionPixelSize(R.dimen.animation_fragment_height)
    private val configurationComponentSize =
        activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size)
    /**
     * Tallest options area: the maximum options fragment height plus one configuration component.
     */
    private val maxOptionsHeight =
        activity.resources.getDimensionPixelSize(R.dimen.fragment_options_height_max) +
            activity.resources.getDimensionPixelSize(R.dimen.configuration_component_size)

    /**
     * Read once at construction from the default locale. It decides which drag sign means "next
     * page".
     */
    private val isLtr = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR

    /**
     * Handshake flag between the frame loop thread and the UI thread. True means the previous
     * frame has been put on screen, so the next one may be posted.
     */
    private var photoBookReady = true
    private val frameLock = Object()

    /**
     * One-shot listener that removes itself on the first layout pass. It then fits every page
     * fragment into the pager's new size at the page's aspect ratio. refreshLayoutListener re-arms
     * it after height changes.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (hasStyleLayout()) {
                    // Page aspect ratio; for example, a 1080×1920 page gives 0.5625, which
                    // calculatePageSize fits into the pager's width and height.
                    val ratio = styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight
                    val pageSize = calculatePageSize(ratio, viewPager.width, viewPager.height)
                    applyMaxHeight(pageSize)
                }
            }
        }

    private var photoSelectionListener: ExportRequester? = null
    var loadingListener: DialogListener? = null
    /**
     * Created in the init block with this controller as its play-started listener.
     */
    private val audioPlayer: AudioFadePlayer

    init {
        if (activity is ExportRequester) {
            photoSelectionListener = activity
        }
        if (activity is View.OnClickListener) {
            previousPageButton.setOnClickListener(activity)
            nextPageButton.setOnClickListener(activity)
        }
        if (activity is DialogListener) {
            loadingListener = activity
        }
        audioPlayer = AudioFadePlayer(activity, playStartedListener = this)
    }

    /**
     * For example, with 3 pages the last page is reached when currentPage is 2.
     */
    private fun isLastPage(): Boolean {
        return currentPage == (getPagerAdapter()?.itemCount ?: 0) - 1
    }

    private fun showToast(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * When the style has active audio, only the music is started here; the page animations follow
     * from onPlayStarted once sound begins. Without audio, the animations start at once.
     */
    private fun updatePlayerAudio() {
        if (style.audio != null && style.audio?.clipAudioType != ClipAudioType.NONE) {
            startPlaybackAudio()
            return
        }
        styleLayout.startAnimations(getTransitionDuration())
    }

    private fun nextId() = idCounter.getAndIncrement()

    /**
     * Pauses rather than releases, so the prepared source can be played again; release() frees the
     * player.
     */
    fun stopAudio() {
        audioPlayer.pausePlayback()
    }

    /**
     * Arrows appear only outside photo book mode, with more than one page and while nothing plays.
     * Each arrow also hides at its end of the pager. Every time the arrows are shown, the page
     * indicator is reset to opaque and fades out over 3 seconds.
     */
    private fun updateNavigationVisibility() {
        val pagerAdapter = viewPager.adapter ?: return
        navigationPageLayout.isVisible = !photoBook && pagerAdapter.itemCount > 1 && !isAnimating
        if (navigationPageLayout.isVisible) {
            nextPageButton.isVisible = !photoBook && viewPager.currentItem < pagerAdapter.itemCount - 1
            previousPageButton.isVisible = !photoBook && viewPager.currentItem > 0
            pageIndicator.alpha = 1f
            pageIndicator.animate().alpha(0f).setDuration(3000L)
        }
    }

    private fun refreshLayoutListener() {
        // Removing before adding keeps the same listener from being registered twice when heights
        // change in quick succession.
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewPager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Plays for max(total page duration, clip duration). For example, pages of 6000 ms against a
     * 10000 ms clip play for 10000 ms, and 12000 ms of pages play for 12000 ms. The default
     * fade-in is the smaller of 1500 ms and half the play time, so a 2000 ms play fades in over
     * 1000 ms. A page after the first starts the music at the offset totalDuration(currentPage).
     */
    private fun startPlaybackAudio() {
        val cookie = style.audio
        if (cookie != null && cookie.clipAudioType != ClipAudioType.NONE) {
            audioPlayer.pausePlayback()
            audioPlayer.setVolume(cookie.volume)
            val duration = getPageCookies().totalDuration()
            val clipDuration = Clip.getDurationMillis(style.clip, 10000)
            val playDuration = duration + if (duration > clipDuration) 0L else clipDuration - duration
            val defaultFadeInTime = 1500f.coerceAtMost(playDuration / 2f)
            audioPlayer.setLooping(cookie.repeat)
            audioPlayer.setDuration(playDuration)
            audioPlayer.setFadeIn(cookie.fadeStart)
            audioPlayer.setFadeOut(cookie.fadeEnd)

            if (!photoBook) {
                if (currentPage > 0) {
                    audioPlayer.startPlayback(
                        defaultFadeInTime.toLong(),
                        getPageCookies().totalDuration(currentPage),
                    )
                    return
                }
                audioPlayer.startPlayback(defaultFadeInTime.toLong())
                return
            }
            // Photo book playback starts without the extra fade-in and offset arguments.
            audioPlayer.startPlayback()
        }
    }

    /**
     * Without sound, no frame listener is attached, so nothing calls onFirstFrame. The frame loop
     * is therefore started here directly instead of from onPlayStarted.
     */
    private fun startPhotoBookWithoutSound() {
        startFrameBuilder(false)
        startFrameLoop()
    }

    /**
     * Each animator tick drags the pager by the change since the previous tick, in total 10 px
     * short of the pager width. In left-to-right layouts, "next" drags by negative amounts: ticks
     * of 0 then 100 give a delta of -100. Right-to-left layouts flip the sign.
     */
    private fun animatePagerTransition(isNext: Boolean) {
        post {
            var lastValue = 0
            pageAnimator.setIntValues(0, viewPager.width - 10)
            // Listeners from earlier turns are cleared so that only this direction's lastValue
            // drives the drag.
            pageAnimator.removeAllUpdateListeners()
            pageAnimator.addUpdateListener { animator ->
                val value = animator.animatedValue as Int
                // The drag direction depends on both the target page and the layout direction
                val delta = if (isNext && isLtr || !isNext && !isLtr) lastValue - value else value - lastValue
                lastValue = value
                viewPager.fakeDragBy(delta.toFloat())
            }
            // beginFakeDrag refuses while the user is dragging or a fake drag is already running,
            // and in that case no animation starts.
            if (viewPager.beginFakeDrag()) {
                pageAnimator.start()
            }
        }
    }

    /**
     * If an animation is running, it is finished first, and the selected-layer preview is replayed
     * 100 ms later rather than in the same frame.
     */
    fun playSelectedAnimation() {
        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
            postDelayed(100L) { playAnimation(true) }
            return
        }
        playAnimation(true)
    }

    /**
     * Prepares the player only when the style has an audio cookie with a path. A URI is parsed
     * only when its string is non-empty, and the THEME type is passed through as a flag.
     */
    private fun applyAudioSource() {
        val cookie = style.audio ?: return
        val photoPath = cookie.audioPath ?: return
        val uri = if (!photoPath.uri.isNullOrEmpty()) Uri.parse(photoPath.uri) else null
        audioPlayer.prepareSource(photoPath.path, uri, style.audio?.clipAudioType == ClipAudioType.THEME)
    }

    /**
     * Works out the pager height that leaves the rest of the screen for the options area. The top
     * offset is the ad bar's height when it is visible, otherwise the action bar's height. For
     * example, with a 2000 px screen, heightMin 500, page 1100 and top 150: the free 1500 px
     * exceeds 1250, so the result is 2000 - 1100 - 150 = 750. Otherwise heightMin is returned.
     */
    private fun computeAvailableHeight(heightMin: Int): Int {
        val screenHeight = activity.getScreenSize().second
        val pageSize = computeStylePageSize()
        val topAdLayout = activity.findViewById<RelativeLayout>(R.id.top_ad_layout)
        val topHeight =
            if (topAdLayout != null && topAdLayout.visibility == View.VISIBLE) {
                topAdLayout.height
            } else {
                activity.supportActionBar?.height ?: 0
            }
        val stylePageHeight =
            if (pagerContainer.width >= styleLayout.stylePageWidth && pagerContainer.width > pageSize.second) {
                styleLayout.stylePageHeight
            } else {
                pageSize.second
            }
        val availableHeight = screenHeight - heightMin
        if (availableHeight > pageSize.second + topHeight && availableHeight > stylePageHeight + topHeight) {
            return screenHeight - stylePageHeight - topHeight
        }
        return heightMin
    }

    /**
     * Creates a new PhotoBookFrameBuilder for the first page's size and the cached layer list,
     * then runs it on buildThread. The total length is layers × 1000 × speed ms, so 12 layers at
     * speed 0.5 last 6000 ms. Speed comes from the clip, or from the PHOTO_BOOK_SPEED setting when
     * the clip has none. With sound, the listener ties music volume, start and stop to the
     * builder.
     */
    private fun startFrameBuilder(withSound: Boolean) {
        if (frameList == null) {
            frameList = getPageCookies(true)
        }

        val frameListener =
            object : PhotoBookFrameBuilder.FrameListener {
                // The builder calls back from its own thread, so each player call is moved onto
                // the UI thread.
                override fun onProgress(volume: Int) {
                    activity.runOnUiThread { audioPlayer.setVolume(volume) }
                }

                override fun onFinished() {
                    activity.runOnUiThread { audioPlayer.pausePlayback() }
                }

                // The first rendered frame starts the music; the player's onPlayStarted then
                // starts the frame loop.
                override fun onFirstFrame() {
                    activity.runOnUiThread { startPlaybackAudio() }
                }
            }

        frameBuilder =
            PhotoBookFrameBuilder(
                StylePages(
                    style.pages[0].width,
                    style.pages[0].height,
                    frameList!!,
                ),
                (frameList!!.size * 1000f * (style.clip?.speed ?: Core.getSettings().getFloat("PHOTO_BOOK_SPEED"))).toLong(),
                PhotoBookFrameBuilder.SaveFormat.BITMAP,
                "uuid", 30, true, if (withSound) frameListener else null,
            )

        buildThread =
            Thread {
                // On a build failure the frame loop is stopped and the loading state is cleared.
                try {
                    frameBuilder?.setContext(activity)
                    frameBuilder?.run()
                } catch (_: Exception) {
                    frameLoopRunning = false
                    activity.runOnUiThread {
                        progressLayout.visibility = View.GONE
                        loadingListener?.onConfirm()
                        resetPlayIcon()
                        showMessage(R.string.cant_open_file)
                    }
                }
            }.apply { start() }
    }

    /**
     * Returns the picker's entries with NONE prepended, together with the index of the layer's
     * current type. For example, available [A, MOVE] with a current type of MOVE gives (2, [NONE,
     * A, MOVE]). A layer without an animation selects NONE, and a type not in the list gives index
     * -1.
     */
    fun buildTypeOptions(layer: StyleLayer<*, *>): Pair<Int, ArrayList<AnimationType>> {
        val values = AnimationType.getAvailableAnimations(layer).toTypedArray()
        val types = values.toMutableList()
        types.add(0, AnimationType.NONE)
        val defaultIndex =
            types.indexOf(
                layer.animation?.type ?: AnimationType.NONE,
            )
        return defaultIndex to ArrayList(types)
    }

    /**
     * Photo layers that do not use the photo delegate get OTHER; delegated photo layers and every
     * non-photo layer get PHOTO.
     */
    private fun getConfiguration(layer: StyleLayer<*, *>): FragmentAnimationOptions.Companion.Configuration =
        if (layer is PhotoLayer) {
            if (layer.usesPhotoDelegate()) {
                FragmentAnimationOptions.Companion.Configuration.PHOTO
            } else {
                FragmentAnimationOptions.Companion.Configuration.OTHER
            }
        } else {
            FragmentAnimationOptions.Companion.Configuration.PHOTO
        }

    /**
     * Frame loop on playbackThread. Each pass waits until photoBookReady is true, clears it, posts
     * one frame to the UI thread, and sleeps one frame period (1000 / frameRate ms; at 30 fps that
     * is 33 ms). The UI task sets the flag again and notifies the loop, so at most one frame is in
     * flight. The loop ends when the builder reaches 100% progress, frameLoopRunning drops or the
     * thread is interrupted.
     */
    private fun startFrameLoop() {
        val thread =
            Thread {
                // Starts ready, so the first pass does not block.
                photoBookReady = true
                var firstFrame = true
                frameLoopRunning = true
                val duration = (1000f / frameBuilder!!.getFrameRate()).toLong()
                var firstFrameTime = 0L
                while (frameLoopRunning) {
                    val builder = frameBuilder ?: break
                    if (builder.progress == 100f) break
                    // An interrupt returns from the thread immediately, which skips the icon reset
                    // and builder hand-off below.
                    if (Thread.currentThread().isInterrupted) return@Thread
                    // Wait until the UI thread has shown the previous frame
                    synchronized(frameLock) {
                        while (!photoBookReady) {
                            frameLock.wait()
                        }
                    }
                    photoBookReady = false
                    if (frameLoopRunning) {
                        activity.runOnUiThread {
                            // Only the first frame switches the screen from the progress view and
                            // pager to framesView, clears the loading state and shows the pause
                            // icon.
                            if (firstFrame) {
                                val bitmap = frameBuilder!!.takeFrame()
                                firstFrame = false
                                progressLayout.visibility = View.GONE
                                viewPager.visibility = View.GONE
                                framesView.visibility = View.VISIBLE
                                loadingListener?.onConfirm()
                                menu?.findItem(R.id.menu_action_play)?.setIcon(R.drawable.ic_pause)
                                // A mutable copy, using ARGB_8888 when the frame has no config,
                                // becomes the preview that resetPlayIcon and pausePlayback show
                                // later.
                                previewBitmap = bitmap?.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
                                // Every takeFrame is paired with releaseConsumer, on both
                                // branches.
                                frameBuilder!!.releaseConsumer()
                                framesView.setImageBitmap(previewBitmap)
                                firstFrameTime = System.currentTimeMillis()
                            } else {
                                framesView.setImageBitmap(frameBuilder!!.takeFrame())
                                frameBuilder!!.releaseConsumer()
                            }
                            synchronized(frameLock) {
                                photoBookReady = true
                                frameLock.notify()
                            }
                        }
                        Thread.sleep(duration)
                        continue
                    }
                    // Playback stopped between the wait and the post. The flag is restored and
                    // waiters are notified so that nothing stays blocked on frameLock.
                    synchronized(frameLock) {
                        photoBookReady = true
                        frameLock.notify()
                    }
                    break
                }
                activity.runOnUiThread { resetPlayIcon() }
                // After a pause, the builder's current frame is marked consumed and any thread
                // waiting on consumeLock is woken.
                if (!frameLoopRunning) {
                    synchronized(frameBuilder!!.consumeLock) {
                        if (!frameBuilder!!.isFrameConsumed) {
                            frameBuilder!!.setFrameConsumed(true)
                            (frameBuilder!!.consumeLock as Object).notify()
                        }
                    }
                }
                frameLoopRunning = false
            }
        playbackThread = thread
        thread.start()
    }

    /**
     * Zero when the layer has no animation.
     */
    private fun getAnimationDuration(layer: StyleLayer<*, *>) = layer.animation?.startDuration ?: 0

    /**
     * Only photo layers that do not use the photo delegate have a photo list. Each URI string of
     * the animation is paired with its file path from ContentUriUtils. Every other layer gets an
     * empty list.
     */
    fun getPhotoPaths(layer: StyleLayer<*, *>): ArrayList<PhotoPath> =
        if (layer is PhotoLayer) {
            if (!layer.usesPhotoDelegate()) {
                val animationPhotos =
                    (layer.animation as? PhotoAnimation)?.animationPhotos ?: listOf()
                val paths =
                    ArrayList(
                        animationPhotos.map {
                            val path = ContentUriUtils.getFilePath(Core.getAppContext(), Uri.parse(it))
                            PhotoPath.create(path, it)
                        },
                    )
                ArrayList(paths)
            } else {
                arrayListOf()
            }
        } else {
            arrayListOf()
        }

    /**
     * Restores the play icon and puts the preview frame back in framesView.
     */
    private fun resetPlayIcon() {
        menu?.findItem(R.id.menu_action_play)?.setIcon(R.drawable.ic_play)
        framesView.setImageBitmap(previewBitmap)
    }

    /**
     * Scales every page fragment to the given size over animationDuration ms (400 by default). It
     * does nothing while the pager has no adapter.
     */
    private fun applyMaxHeight(pageSize: Pair<Int, Int>, animationDuration: Long = 400L) {
        if (viewPager.adapter == null) {
            return
        }
        val adapter = getPagerAdapter() ?: return
        val count = adapter.itemCount
        for (i in 0 until count) {
            val fragment = adapter.getFragmentAt(i)
            fragment?.scaleToSize(pageSize.first, pageSize.second, animationDuration)
        }
    }

    /**
     * On the last page the hold time is whatever remains of the clip: total pages of 8000 ms
     * against a 10000 ms clip leave 2000 ms, and 12000 ms leave 0. Any other page uses the
     * BETWEEN_PAGES_DURATION setting.
     */
    private fun getTransitionDuration(): Long {
        val audioDuration = getPageCookies().totalDuration()
        val clipDuration = Clip.getDurationMillis(style.clip, 10000)
        val maxDuration = if (isLastPage()) {
            // The last page lasts until the clip duration is reached
            if (audioDuration > clipDuration) 0L else clipDuration - audioDuration
        } else {
            Core.getSettings().getInt("BETWEEN_PAGES_DURATION").toLong()
        }
        return maxDuration
    }

    private fun computeStylePageSize() =
        calculatePageSize(styleLayout.stylePageWidth.toFloat() / styleLayout.stylePageHeight, viewPager.width, viewPager.height)

    /**
     * With withParent set, height is treated as the options area's minimum and passed through
     * computeAvailableHeight. The transition and the re-armed layoutListener apply only once the
     * pager has an adapter and the style has pages. forceRequestLayout re-arms the listener so the
     * pages are rescaled after the new height is laid out.
     */
    internal fun setPageHeight(
        height: Int,
        withTransition: Boolean = true,
        forceRequestLayout: Boolean = true,
        withParent: Boolean = false,
    ) {
        pagerContainer.layoutParams.height = if (withParent) computeAvailableHeight(height) else height
        pagerContainer.requestLayout()
        if (viewPager.adapter != null && style.pages.isNotEmpty()) {
            if (withTransition) {
                TransitionManager.beginDelayedTransition(rootLayout, transitionSet)
            }
            if (forceRequestLayout) {
                refreshLayoutListener()
            }
        }
    }

    /**
     * Enabling keeps any LayoutTransition already present; disabling removes it from both
     * containers.
     */
    private fun setLayoutTransitionEnabled(enabled: Boolean) {
        if (enabled) {
            if (pagerContainer.layoutTransition == null) {
                pagerContainer.layoutTransition = LayoutTransition()
            }
            if (rootLayout.layoutTransition == null) {
                rootLayout.layoutTransition = LayoutTransition()
            }
        } else {
            pagerContainer.layoutTransition = null
            rootLayout.layoutTransition = null
        }
    }

    /**
     * Runs on the UI thread. Besides toggling layout transitions, it closes the options fragment
     * by popping the back stack with null and POP_BACK_STACK_INCLUSIVE, which pops every entry.
     * The pop is skipped when no fragment is shown or the state is already saved, because popping
     * after onSaveInstanceState throws.
     */
    private fun updateLayoutTransitions(enabled: Boolean) {
        uiThread {
            setLayoutTransitionEnabled(enabled)
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.findFragmentById(R.id.fragment_layout) == null ||
                fragmentManager.isStateSaved
            ) {
                return@uiThread
            }
            fragmentManager.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
            fragmentManager.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }
    }

    fun isAudioSettingsChanged() = audioSettingsChanged

    fun showMessage(msg: Int) {
        showToast(activity.resources.getString(msg))
    }

    val isPhotoBook get() = photoBook

    /**
     * Each page layout is captured now and starts editing 50 ms later.
     */
    fun startAnimationEditor() {
        for (fragment in activity.supportFragmentManager.fragments) {
            if (fragment is StylePageFragment) {
                val mPageLayout = fragment.styleLayout
                postDelayed(50L) {
                    mPageLayout?.startAnimationEditing()
                }
            }
        }
    }

    /**
     * Stops playback and clears the selection. It then packs the animation layers' cookies
     * (mapNotNull drops any that are not StyleBase) into one StylePages at the layout's measured
     * size, and opens AnimationOrderActivity with request code 115. A background layer, found with
     * the same test onLayerChanged uses, is sent separately when present.
     */
    fun openAnimationOrder() {
        stopAnimations()
        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
        }

        val animationLayers =
            styleLayout.getAnimationLayers()
                .mapNotNull { layer -> layer.getCookie() as? StyleBase }

        val background = styleLayout.touchableLayers.firstOrNull { layer ->
            if (layer is PhotoLayer) {
                !layer.usesPhotoDelegate() && layer.style.path.isEmpty()
            } else {
                layer is FillLayer || layer is BackgroundLayer
            }
        }

        val pages = StylePages(
            styleLayout.measuredWidth,
            styleLayout.measuredHeight,
            listOf(AnimationLayer(animationLayers)),
        )

        val intent =
            Intent(activity, AnimationOrderActivity::class.java)
                .putExtra("STYLE_PAGE", pages)

        if (background != null) {
            intent.putExtra(
                "STYLE_BACKGROUND",
                StylePages(
                    styleLayout.measuredWidth,
                    styleLayout.measuredHeight,
                    listOf(
                        AnimationLayer(listOf(background.getCookie() as StyleBase)),
                    ),
                ),
            )
        }

        activity.startActivityForResult(intent, 115)
    }

    /**
     * Has no effect while no layer is selected or the selected layer has no animation.
     */
    fun setAnimationDuration(durationValue: Int) {
        styleLayout.selected?.animation?.startDuration = durationValue
    }

    fun stopPlayback() {
        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
        }
    }

    fun onPlaybackStarted() {
        menu?.findItem(R.id.menu_action_play)?.setIcon(R.drawable.ic_pause)
        updateNavigationVisibility()
    }

    /**
     * During a "play all" run that is not on the last page, this only turns the page;
     * onPageSelected then sees isAnimating still true and starts the next page. Otherwise playback
     * ends: the music pauses, the play icon returns and the navigation comes back.
     */
    fun onAnimationFinished(transitionToNextPage: Boolean) {
        if (!isLastPage() && isAnimating && transitionToNextPage) {
            animatePagerTransition(true)
            return
        }
        stopAudio()
        isAnimating = false
        menu?.findItem(R.id.menu_action_play)?.setIcon(R.drawable.ic_play)
        updateNavigationVisibility()
    }

    /**
     * Acts only while the frame loop thread is alive. It stops the loop and the builder, pauses
     * the music and shows the preview frame.
     */
    fun pausePlayback() {
        playbackThread?.let {
            if (it.isAlive) {
                frameLoopRunning = false
                frameBuilder?.setRunning(false)
                audioPlayer.pausePlayback()
                menu?.findItem(R.id.menu_action_play)?.setIcon(R.drawable.ic_play)

                framesView.setImageBitmap(previewBitmap)
            }
        }
    }

    /**
     * Sizes the pager container to the options fragment's height plus one configuration component.
     */
    fun restorePageHeight() {
        setPageHeight(animationFragmentHeight + configurationComponentSize)
    }

    /**
     * Retries once a second, without limit, until a page layout exists to take the new order.
     */
    fun updateAnimationOrder(stylePages: StylePages) {
        if (hasStyleLayout()) {
            styleLayout.applyLayerAnimations(stylePages.pages[0].styles)
            return
        }
        // The page is not laid out yet, try again later
        postDelayed(1000L) { updateAnimationOrder(stylePages) }
    }

    fun onAudioSettingsApplied() {
        audioSettingsChanged = true
    }

    /**
     * Only a shown FragmentAnimationOptions is refreshed.
     */
    fun refreshGallery() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is FragmentAnimationOptions) {
            fragment.triggerGalleryUpdate()
        }
    }

    fun setMenu(menu: Menu?) {
        this.menu = menu
    }

    /**
     * Detaches the adapter and listeners before cancelling the page animator, then clears the
     * bitmap cache and releases the player. The controller should not be used afterwards.
     */
    fun release() {
        viewPager.adapter = null
        viewPager.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        pageAnimator.removeAllListeners()
        pageAnimator.cancel()
        BitmapCache.clear()
        audioPlayer.release()
    }

    /**
     * Sizes the pager so that the options area gets at least maxOptionsHeight.
     */
    fun applyMaxHeightPublic() {
        setPageHeight(computeAvailableHeight(maxOptionsHeight))
    }

    /**
     * Ends any run and silences audio and video. The layout parts are skipped when no page layout
     * exists yet.
     */
    fun stopAndReset() {
        isAnimating = false
        stopAudio()
        if (hasStyleLayout()) {
            styleLayout.finishPageAnimation()
            styleLayout.stopVideoPlayback()
        }
    }

    /**
     * The photo's URI is used when present; otherwise a media URI is looked up or inserted for its
     * file path, which must then be non-null. This happens before the layer check. For a selected
     * photo layer, readability is checked on the IO dispatcher. A readable photo is appended to
     * the animation's photos and the preview is replayed; otherwise loading is cleared and a toast
     * is shown.
     */
    fun onPhotoAdded(photoPath: PhotoPath, updateGallery: Boolean = false) {
        val selectedLayer = styleLayout.selected
        val path = photoPath.uri ?: ContentUriUtils.getOrInsertMediaUri(activity, photoPath.path!!, true).toString()

        if (selectedLayer is PhotoLayer) {
            activity.lifecycleScope.launch {
                loadingListener?.onCancel()
                val isAvailableByUri = withContext(Dispatchers.IO) { isAvailableByUri(path) }
                if (isAvailableByUri) {
                    (selectedLayer.animation as? PhotoAnimation)?.animationPhotos?.add(path)
                    post {
                        if (updateGallery) {
                            refreshGallery()
                        }
                        playSelectedAnimation()
                    }
                } else {
                    loadingListener?.onConfirm()
                    Toast.makeText(activity, R.string.cant_open_file, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Resolves the path the same way as onPhotoAdded, frees its cached bitmap and removes every
     * matching entry, duplicates included. The preview replays even when the selected layer is not
     * a photo layer.
     */
    fun removePhoto(photoPath: PhotoPath) {
        val selectedLayer = styleLayout.selected
        val path = photoPath.uri ?: ContentUriUtils.getOrInsertMediaUri(activity, photoPath.path!!, true).toString()

        if (selectedLayer is PhotoLayer) {
            BitmapCache.release(path)
            (selectedLayer.animation as? PhotoAnimation)?.animationPhotos?.removeAll { it == path }
        }

        playSelectedAnimation()
    }

    fun updateMenuVisibility(menu: Menu) {
        menu.findItem(R.id.menu_action_order)?.isVisible = !photoBook
        menu.findItem(R.id.menu_action_refresh)?.isVisible = !photoBook
    }

    /**
     * Rebuilds the current page and restores the previous selection, which updateStylePage would
     * otherwise lose.
     */
    fun refreshLayout() {
        refreshLayoutListener()
        if (hasStyleLayout()) {
            val previousSelected = styleLayout.selected
            styleLayout.updateStylePage()
            styleLayout.setSelected(previousSelected)
        }
    }

    /**
     * Both keys are read back by loadStylePages on restore.
     */
    fun saveState(outState: Bundle) {
        outState.putBoolean("IS_SAVED", isSaved)
        outState.putInt("CUSTOM_STYLE_ID", customStyleId)
    }

    /**
     * Debounced to one call per 300 ms. It ends any running animation, stops video if the
     * previously selected layer played one, and starts video previews for a newly selected video
     * layer. Layers with nothing to configure (no selection, an empty photo layer without the
     * delegate, a video photo, a fill or a background) close the options and collapse the pager
     * height to 0. Any other layer updates the existing options fragment in place, or gets a new
     * one added to the back stack.
     */
    fun onLayerChanged(previous: StyleLayer<*, *>?) {
        if (System.currentTimeMillis() - lastLayerChangeTime < 300L) return
        lastLayerChangeTime = System.currentTimeMillis()

        if (!hasStyleLayout()) {
            showLayoutTransitions()
            return
        }

        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
        }

        // Both a file style and a background style can hold video, and each is checked through its
        // own field.
        if ((previous?.style as? StyleFile)?.isVideo() == true) {
            styleLayout.stopVideoPlayback()
        } else if ((previous?.style as? StyleBackground)?.isVideo == true) {
            styleLayout.stopVideoPlayback()
        }

        val fragmentManager = activity.supportFragmentManager
        val existing = fragmentManager.findFragmentById(R.id.fragment_layout)

        val selected = styleLayout.selected

        if (selected is PhotoLayer) {
            if (selected.isVideo) {
                selected.previewing = true
                styleLayout.setSelected(selected)
            } else {
                selected.previewing = false
            }
        } else if (selected is BackgroundLayer) {
            if (selected.isVideo) {
                styleLayout.setLayerVideoEnabled(true, selected)
                styleLayout.setSelected(selected)
            } else {
                styleLayout.setLayerVideoEnabled(false, selected)
            }
        }

        val groupLayer = selected ?: run {
            showLayoutTransitions()
            setPageHeight(0)
            return
        }

        if (groupLayer is PhotoLayer && !groupLayer.usesPhotoDelegate() && groupLayer.style.path.isEmpty() ||
            groupLayer is PhotoLayer && groupLayer.isVideo ||
            groupLayer is FillLayer ||
            groupLayer is BackgroundLayer
        ) {
            showLayoutTransitions()
            setPageHeight(0)
            return
        }

        val configuration = getConfiguration(groupLayer)
        val cookie = buildTypeOptions(groupLayer)
        val paths = getPhotoPaths(groupLayer)
        val duration = getAnimationDuration(groupLayer)

        // Reusing the shown fragment avoids a new back-stack entry on every selection change.
        if (existing is FragmentAnimationOptions) {
            setPageHeight(animationFragmentHeight + configurationComponentSize)
            existing.update(configuration)
            existing.updateType(cookie.first, cookie.second)
            existing.updatePathList(paths)
            existing.updateDuration(duration)
            existing.commitChanges()
            return
        }

        val fragment = FragmentAnimationOptions.newInstance(
            configuration,
            cookie.first,
            cookie.second,
            paths,
            duration,
        )
        fragment.setAnimationTypeListener(this)
        setPageHeight(animationFragmentHeight + configurationComponentSize)
        // commitAllowingStateLoss lets the fragment be shown even after the activity's state was
        // saved.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_layout, fragment, "FragmentAnimationOptions")
            .addToBackStack("FragmentAnimationOptions")
            .commitAllowingStateLoss()
    }

    fun resume() {
        if (hasStyleLayout()) {
            resumeStyleLayout()
        }
    }

    /**
     * Normal pages stop their video and redraw. Photo books pause the frame loop instead.
     */
    fun refreshOrPause() {
        if (hasStyleLayout()) {
            if (!photoBook) {
                styleLayout.stopVideoPlayback()
                styleLayout.invalidate()
                return
            }
            pausePlayback()
        }
    }

    /**
     * Called once each page fragment is laid out. In photo book mode, when the count reaches the
     * page count, it arms layoutListener and builds frames with or without sound. Otherwise, when
     * the first page reports, it arms the listener, starts editing and selects page 0. It then
     * hides the progress view after 250 ms and confirms loading 500 ms later. Finally it either
     * opens the music dialog on the next resume or autoplays the whole poster.
     */
    fun onStylePageLaidOut(stylePageId: Int) {
        val adapter = viewPager.adapter as StylePagerAdapter
        val fragment = adapter.getFragmentAt(0)
        val firstPageId = fragment?.styleLayout?.stylePage?.id
        val count = ++laidOutCount
        if (photoBook && count == style.pages.size) {
            if (!layoutListenerAdded) {
                viewPager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                layoutListenerAdded = true
            }
            if (style.audio != null && style.audio?.clipAudioType != ClipAudioType.NONE) {
                startFrameBuilder(true)
                return
            }
            startPhotoBookWithoutSound()
            return
        }
        if (!layoutListenerAdded && firstPageId != null && firstPageId == stylePageId) {
            viewPager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            layoutListenerAdded = true
            if (!photoBook) {
                startAnimationEditor()
                if ((viewPager.adapter?.itemCount ?: 0) > 0) {
                    onPageSelected(0)
                }
                activity.lifecycleScope.launch {
                    delay(250L)
                    progressLayout.visibility = View.GONE
                    delay(500L)
                    loadingListener?.onConfirm()
                    val intent = activity.intent
                    if (intent.getBooleanExtra("EXTRA_OPEN_MUSIC_DIALOG", false)) {
                        // Clearing the extra makes the music dialog open only once per intent.
                        intent.putExtra("EXTRA_OPEN_MUSIC_DIALOG", false)
                        activity.lifecycle.addObserver(
                            object : DefaultLifecycleObserver {
                                // The observer removes itself, so the dialog opens once.
                                // addObserver replays lifecycle events, so this fires at once if
                                // the activity is already resumed.
                                override fun onResume(owner: LifecycleOwner) {
                                    owner.lifecycle.removeObserver(this)
                                    openAudioSettings()
                                }
                            },
                        )
                    } else {
                        playAnimation(false)
                    }
                }
            }
        }
    }

    /**
     * Audio has begun: normal pages start animating with the page hold time, and photo books start
     * the frame loop.
     */
    override fun onPlayStarted() {
        if (!photoBook) {
            styleLayout.startAnimations(getTransitionDuration())
            return
        }
        startFrameLoop()
    }

    /**
     * Works as a toggle: a running animation is finished and nothing new starts. A whole-poster
     * play first clears the selection and the options, and on multi-page styles it resets every
     * page's animations. After 100 ms it plays either the selected layer alone or the audio and
     * page animations.
     */
    fun playAnimation(onlySelected: Boolean) {
        // Reset the selection before playing the whole page
        if (!onlySelected && styleLayout.selected != null) {
            stopAnimations()
        }

        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
            return
        }

        isAnimating = true
        val itemCount = getPagerAdapter()?.itemCount ?: 0
        if (itemCount > 1 && !onlySelected) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is StylePageFragment) {
                    val pageLayout = fragment.styleLayout as AnimationStylePageLayout?
                    pageLayout?.clearAnimations()
                    pageLayout?.invalidate()
                }
            }
        }

        postDelayed(100L) {
            if (onlySelected) {
                styleLayout.playSelectedAnimation()
            } else {
                updatePlayerAudio()
            }
        }
    }

    /**
     * Photo book toggle: pauses while the loop thread is alive, otherwise rebuilds frames, with
     * sound when the style has active audio.
     */
    fun togglePlayback() {
        if (playbackThread?.isAlive == true) {
            pausePlayback()
            return
        }
        loadingListener?.onCancel()
        if (style.audio != null && style.audio?.clipAudioType != ClipAudioType.NONE) {
            startFrameBuilder(true)
            return
        }
        startPhotoBookWithoutSound()
    }

    /**
     * Clears the selection, closes the options fragment and collapses the pager height to 0.
     */
    fun stopAnimations() {
        if (hasStyleLayout()) {
            styleLayout.clearSelection()
            showLayoutTransitions()
            setPageHeight(0)
        }
    }

    /**
     * On the first save, a style id that PosterPackManager recognises as biz is updated in place;
     * any other id gets a new custom style. Either result becomes customStyleId, and later saves
     * update that id.
     */
    fun createOrUpdateCustomStyle() {
        post {
            if (customStyleId == -1) {
                customStyleId =
                    if (PosterPackManager.isBizStyleId(styleId)) {
                        updateCustomStyle(styleId, true)
                    } else {
                        createCustomStyle()
                    }
            } else {
                updateCustomStyle(customStyleId, true)
            }
            showMessage(R.string.project_saved)
        }
    }

    /**
     * Points styleLayout at the selected page's layout, starting its animations if a run is in
     * progress and finishing them otherwise. While the fragment exists but its layout does not, it
     * retries every 50 ms. If no fragment exists, it simply returns.
     */
    override fun onPageSelected(position: Int) {
        updateNavigationVisibility()
        currentPage = position
        val fragment = getPagerAdapter()?.getFragmentAt(position) ?: return
        val pageLayout = fragment.styleLayout
        if (pageLayout != null) {
            styleLayout = pageLayout as AnimationStylePageLayout
            if (isAnimating) {
                styleLayout.startAnimations(getTransitionDuration())
                return
            }
            styleLayout.finishAnimations()
            return
        }
        postDelayed(50L) { onPageSelected(position) }
    }

    /**
     * Finishes any running animation. After 200 ms it randomises every page's animations and plays
     * the whole poster.
     */
    fun refreshAnimations() {
        if (styleLayout.isAnimating) {
            isAnimating = false
            styleLayout.finishPageAnimation()
        }

        postDelayed(200L) {
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is StylePageFragment) {
                    val pageLayout = fragment.styleLayout
                    pageLayout?.randomizeAnimations()
                    pageLayout?.invalidate()
                }
            }
            playAnimation(false)
        }
    }

    /**
     * Output size: saveParams win when present. Otherwise the base size is the first VideoQuality
     * for square pages, then the clip's resolution, then the VIDEO_QUALITY_V2 setting. The base
     * size becomes the longer side, and the shorter side is scaled and rounded down to an even
     * number. For example, ratio 0.5625 with 1920 gives 1080×1920, and ratio 1.5 with 1080 gives
     * 1080×720.
     */
    fun save(
        callback: ExportListener,
        saveAsGif: Boolean = false,
        optimize: Boolean = false,
        photoBook: Boolean = false,
    ) {
        stopPlayback()
        isSaving = true
        val ratio = styleLayout.measuredWidth.toFloat() / styleLayout.measuredHeight
        val width: Int
        val height: Int
        val saveParams = style.saveParams
        if (saveParams != null) {
            width = style.saveParams!!.width
            height = style.saveParams!!.height
        } else {
            val size =
                if (ratio == 1f) {
                    VideoQuality.values()[0].resolution
                } else if (style.clip != null) {
                    style.clip!!.resolution
                } else {
                    VideoQuality.values()[Core.getSettings().getInt("VIDEO_QUALITY_V2")].resolution
                }
            if (ratio > 1f) {
                height = (size / ratio).toInt() / 2 * 2
                width = size
            } else {
                width = (size * ratio).toInt() / 2 * 2
                height = size
            }
        }
        val pages = getPageCookies()
        val hasVideo = pages.any { it.isVideo }
        val hasUserVideo = pages.any { it.hasUserVideo() }
        val saveSource =
            if (photoBook) {
                "photo_book_video"
            } else if (hasUserVideo) {
                "animation_with_user_video"
            } else if (hasVideo) {
                "animation_with_video"
            } else {
                "animation"
            }
        Statistics.logSaveEvent(
            width, height, styleId, style.originalId, ratio,
            activity.intent.getStringExtra("GRID_FORMAT"), pages, saveSource, style.audio,
            Statistics.getFirstChoiceParam(activity.intent), statsSource, audioSettingsChanged,
        )
        val remoteConfig = Core.getPacksConfig().getConfig(true) as AppRemoteConfig
        Statistics.logFirstSave(remoteConfig.typeOfPopulars, remoteConfig.categoriesConfiguration)

        // The result path is obtained on the IO dispatcher, and a null path ends the save quietly.
        // isSaved is set right after the chosen builder is started, not when it finishes.
        activity.lifecycleScope.launch {
            val resultPhotoPath =
                withContext(Dispatchers.IO) { resultPhotoPath(callback, saveAsGif) } ?: return@launch
            if (hasStyleLayout()) {
                styleLayout.updateStylePage()
                styleLayout.stopVideoPlayback()
            }
            if (photoBook) {
                activity.lifecycleScope.launch {
                    buildAndStartVideo(pages, width, height, resultPhotoPath, callback, saveAsGif)
                }
            } else if (saveAsGif) {
                AnimatedPosterBuilder(
                    activity, pages, width, height, style.audio, resultPhotoPath, callback,
                    Clip.getDurationMillis(style.clip, 10000),
                ).start()
            } else {
                VideoPosterBuilder(
                    activity, pages, width, height, style.audio, resultPhotoPath, callback,
                    Clip.getDurationMillis(style.clip, 10000),
                ).start()
            }
            isSaved = true
        }
    }

    /**
     * Returns null while no page layout exists.
     */
    fun getStyleJsonCopy(): com.google.gson.JsonObject? {
        return if (hasStyleLayout()) {
            buildStyleJson(style, activity.supportFragmentManager.fragments, true, true)
        } else {
            null
        }
    }

    /**
     * Stores the new type on the selected layer's animation and replays that layer at once.
     */
    override fun onAnimationTypeChanged(animationType: AnimationType) {
        styleLayout.selected?.animation?.type = animationType
        playSelectedAnimation()
    }

    /**
     * Taps closer than 500 ms apart are ignored. Both arrows clear the selection and close the
     * options before turning the page.
     */
    fun onViewClick(view: View) {
        if (System.currentTimeMillis() - lastClickTime < 500L) return
        lastClickTime = System.currentTimeMillis()
        when (view.id) {
            R.id.next_page -> {
                stopAnimations()
                showLayoutTransitions()
                animatePagerTransition(true)
            }
            R.id.previous_page -> {
                stopAnimations()
                showLayoutTransitions()
                animatePagerTransition(false)
            }
        }
    }

    /**
     * Replaces the style's audio and prepares the new source; playback is not restarted here.
     */
    fun setAudioCookie(audioCookie: AudioCookie) {
        style.audio = audioCookie
        applyAudioSource()
    }

    /**
     * The new clip settings take effect on the next playback or save that reads style.clip.
     */
    fun setClipParams(durationValue: Int, resolutionValue: Int, speed: Float?, fps: Int?) {
        val clipParams = Clip(durationValue.toLong(), resolutionValue, speed, fps)
        style.clip = clipParams
    }

    /**
     * The page coming in from the right (position between 0 and 1) is shifted back by its own
     * offset and pushed behind, so it stays still while the current page slides off over it. For
     * example, at position 0.3 on a 1000 px page, translationX is -300.
     */
    override fun setupPager(fragmentArgsList: List<Bundle>) {
        super.setupPager(fragmentArgsList)
        viewPager.setPageTransformer { page, position ->
            if (position > 0f && position < 1f) {
                page.translationX = page.width * -position
                page.translationZ = -1f
            } else {
                page.translationX = 0f
                page.translationZ = 0f
            }
        }
    }

    /**
     * Besides enabling layout transitions, this closes any shown options fragment.
     */
    fun showLayoutTransitions() {
        updateLayoutTransitions(true)
    }

    fun setPhotoBook(photoBook: Boolean) {
        this.photoBook = photoBook
    }

    /**
     * Reads the style and its options from the intent and builds the page fragments' arguments: new
     * ones on a fresh start, from the live fragments on a restore, so that edits and page ids survive.
     */
    private suspend fun loadStylePages(savedInstanceState: Bundle?): List<Bundle> {
        delay(100)

        // Only a restored state carries "IS_SAVED".
        savedInstanceState?.let {
            // Everywhere else isSaved keeps its default of false.
            isSaved = it.getBoolean("IS_SAVED")
        }

        // The style is parsed from the JSON in the intent's STYLE extra on every call, including
        // restores.
        style = GsonProvider.getGson().fromJson(
            activity.intent.getStringExtra("STYLE"),
            Style::class.java
        )
        styleId = activity.intent.getIntExtra("STYLE_ID", 0)
        // Stays -1 when the extra is absent, unless a restored state carries an id.
        customStyleId = activity.intent.getIntExtra("EXTRA_SAVED_STYLE_ID", -1)
        savedInstanceState?.let {
            customStyleId = it.getInt("CUSTOM_STYLE_ID", customStyleId)
        }
        audioSettingsChanged = activity.intent.getBooleanExtra("EXTRA_IS_CHOOSE_MUSIC_OPTION_CLICKED", false)

        // A style with files, or whose original id is listed in the photobook category, plays as a
        // photo book. The options menu is rebuilt so updateMenuVisibility sees the new mode.
        photoBook = (!style.files.isNullOrEmpty()) || (App.getSettings().getCategory("photobook")?.hasId(style.originalId) == true)
        activity.invalidateOptionsMenu()

        // Every page uses the first page's fitted size. The last width argument is that width
        // multiplied by the page count.
        val sizePair = calculatePageSizeFor(style.pages[0])
        val argsList = ArrayList<Bundle>()

        if (savedInstanceState == null) {
            style.pages.forEach { page ->
                argsList.add(
                    StylePageFragment.createArguments(
                        nextId(), styleId, page, sizePair.first, sizePair.second, true, style.files,
                        sizePair.first * style.pages.size, originalId = style.originalId
                    )
                )
            }
        } else {
            // On restore, transitions are turned off and the options fragment is closed before the
            // pages are rebuilt.
            updateLayoutTransitions(false)

            val updatedPages = ArrayList<StylePage>()
            activity.supportFragmentManager.fragments
                .filterIsInstance<StylePageFragment>()
                .forEach {
                    // Each page is rebuilt from its live layout's JSON with its old id, so edits
                    // made before the restore are kept. style.pages is then replaced in the live
                    // fragment order.
                    val json = it.styleLayout!!.buildStyleJson(true, true)
                    json.addProperty("id", it.getPageId())
                    val stylePage = GsonProvider.getGson().fromJson(json, StylePage::class.java)!!
                    updatedPages.add(stylePage)
                    argsList.add(
                        StylePageFragment.createArguments(
                            it.getPageId(), styleId, stylePage, sizePair.first, sizePair.second, true, style.files,
                            sizePair.first * style.pages.size, originalId = style.originalId
                        )
                    )
                }
            style.pages = updatedPages
        }
        return argsList
    }

    /**
     * Shows loading, then loads pages, builds the pager and prepares audio in that order, because
     * applyAudioSource needs the parsed style.
     */
    fun init(savedInstanceState: Bundle?) {
        loadingListener?.onCancel()
        post {
            val fragmentArgsList = loadStylePages(savedInstanceState)
            setupPager(fragmentArgsList)
            applyAudioSource()
        }
    }

    /**
     * Restores the video player before redrawing the page.
     */
    fun resumeStyleLayout() {
        styleLayout.videoView?.restorePlayer()
        styleLayout.updateStylePage()
    }

    /**
     * Opens the audio dialog with the current audio settings. Applying them only marks
     * audioSettingsChanged; the new cookie comes back through setAudioCookie.
     */
    fun openAudioSettings() {
        val args = AudioCookie.putIntoBundle(Bundle(), style.audio)
        AudioSettingsDialogFragment
            .newInstance(args, R.style.FragmentDialogTheme, audioSettingsCallback)
            .show(activity.supportFragmentManager, AudioSettingsDialogFragment::class.java.simpleName)
    }
}
