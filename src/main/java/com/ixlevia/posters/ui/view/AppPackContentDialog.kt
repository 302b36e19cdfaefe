/*
 * Shows a full-screen dialog for one content pack, with its title, description, an eight-image
 * preview grid, an optional grid of recommended packs, an optional native ad, and download, buy,
 * close or uninstall buttons. The factory wraps the chosen pack in a PackDownloadRequest stored as
 * item. onViewCreated builds the views from item, and setupControls decides the button labels and
 * actions from whether the pack is installed, downloaded or locked. While resumed, EventBus
 * download events update the progress bar, the buttons and the recommended rows. popBackStack
 * removes the dialog, reports the pack id to popBackStackListener and clears item, which turns
 * later item-based actions into plain dismissals.
 */
package com.ixlevia.posters.ui.view

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingProvider
import app.context.StudioLib
import app.ui.decor.GridItemDecoration as GridSpacingDecoration
import events.DownloadEvent
import highlight.HighlightManager
import app.packs.install.PackInstallManager
import app.dalrotec.list.ImageListAdapter
import app.dalrotec.list.ItemListAdapter
import app.listeners.BillingListener
import app.listeners.PositionListener
import app.miniature.ListItemViewHolder
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.ListItem
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.components.AddOnsDirectAction
import com.ixlevia.photostudio.visual.components.AddOnsElement
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackProgressView
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.FontsLoadingActivity
import com.ixlevia.posters.utils.ShareHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

/**
 * Implements the add-on action, billing and install-status interfaces so that one instance serves
 * as the recommended grid's click and action handler and as an install listener of the pack
 * install manager.
 */
class AppPackContentDialog : PackContentDialog(), AddOnsDirectAction, BillingListener,
    PackInstallManager.InstallStatusListener {

    companion object {
        /**
         * Bundle keys written in onSaveInstanceState and read in onCreate when the fragment is
         * recreated without going through create.
         */
        private const val PACK_ID = "PACK_ID"
        private const val OPTIONS = "OPTIONS"
        private const val IS_DOWNLOADING = "IS_DOWNLOADING"

        /**
         * Fragment tag used by show when the dialog is added to the activity's fragment manager.
         */
        const val TAG: String = "PackContentDialog"

        /**
         * Marked JvmStatic so that Java callers can call it on the class, and it forwards
         * unchanged to create.
         */
        @JvmStatic
        fun newInstance(item: AddOnsElement, listener: PackInstallManager.PackDialogCallback?, descriptionResId: Int, showCheckbox: Boolean, showRecommended: Boolean): AppPackContentDialog {
            return create(item, listener, descriptionResId, showCheckbox, showRecommended)
        }

        /**
         * Runs setup on the new instance before it is attached, so item, listener and the display
         * flags are already set when onCreate and onViewCreated run. The element passed in must
         * have a non-null pack, because setup dereferences it.
         */
        fun create(
            item: AddOnsElement,
            listener: PackInstallManager.PackDialogCallback?,
            descriptionResId: Int,
            showCheckbox: Boolean,
            showRecommended: Boolean,
        ): AppPackContentDialog =
            AppPackContentDialog().apply {
                setup(
                    item,
                    listener,
                    descriptionResId,
                    showCheckbox,
                    showRecommended
                )
            }
    }

    /**
     * Set in onViewCreated from pack.isInstalled as it was when the view was built. setupControls
     * uses it together with isLocked to choose the "buy now" action.
     */
    private var isAlreadyInstalled = false
    private var previewRecyclerView: RecyclerView? = null
    private var packProgressView: PackProgressView? = null
    private var checkBox: CheckBox? = null
    private var negativeBtn: AppCompatButton? = null
    private var positiveBtn: AppCompatButton? = null
    private var recommendedTextView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var addOnsListAdapter: ItemListAdapter? = null
    /**
     * Filled by onAttach when the host activity implements PositionListener. It receives the pack
     * id whenever popBackStack runs with an item, and is cleared in onDestroyView.
     */
    var popBackStackListener: PositionListener? = null
    /**
     * Recomputed on every setupControls call as "the pack is not downloaded yet". The positive
     * button's click handler reads it.
     */
    private var isNeedToStartDownload = false
    private var packId = 0
    private var showCheckbox = false
    private var showRecommended = false
    private var descriptionResId = 0
    private var purchaseManager: PackInstallManager? = null
    private var listener: PackInstallManager.PackDialogCallback? = null
    /**
     * Created on the first addAdBanner call and released in onDestroyView. Once it exists, no
     * second ad is requested.
     */
    private var viewAdHolder: ListItemViewHolder<Any?>? = null
    /**
     * Bound to the main looper so that onUninstallFinished can post its adapter refresh onto the
     * UI thread.
     */
    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style must be set in onCreate, before the base class builds the dialog, for the
        // no-title theme to apply.
        setStyle(STYLE_NO_TITLE, StudioLib.getThemeId())

        handler = Handler(Looper.getMainLooper())
        purchaseManager = PackInstallManager.attachActivity(activity)

        // A fragment recreated by the system runs the no-argument constructor without setup, so
        // item is null. It is rebuilt from the saved id and options, so a saved id 12 with options
        // 2 becomes PackDownloadRequest(12, 2), with its downloading flag restored.
        if (item == null && savedInstanceState != null) {
            packId = savedInstanceState.getInt(PACK_ID)
            item = PackDownloadRequest(packId, savedInstanceState.getInt(OPTIONS)).apply {
                setDownloadingState(savedInstanceState.getBoolean(IS_DOWNLOADING))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with no parent, and the returned view becomes the fragment's
        // root.
        return View.inflate(activity, R.layout.pack_info_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The root view takes focus so that its key listener receives BACK. The dialog's own key
        // listener is routed to the same onKey, so BACK is handled whichever of the two receives
        // it.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this)
        view.setBackgroundColor(ResourceUtils.getThemeAttributeValue(context, R.attr.colorPrimary))

        dialog?.setOnKeyListener { _, keyCode, event ->
            onKey(view, keyCode, event)
        }

        val iAddOnsElement =  item
        // All view setup runs only when item and its pack are non-null. Otherwise the layout stays
        // as inflated, with no button handlers.
        iAddOnsElement?.pack?.let { pack ->
            isAlreadyInstalled = pack.isInstalled
            packId = pack.packId

            val youtubeUrl = StudioLib.getPacksStore().getPackFolder(pack.packId)
            // When the store returns a non-null folder value for this pack, the video view is
            // shown and tapping it opens that value through ShareHelper.
            if (youtubeUrl != null) {
                val youtubeView = view.findViewById<View>(R.id.youtube_view)
                youtubeView.visibility = View.VISIBLE
                youtubeView.setOnClickListener {
                    ShareHelper.openYouTubeVideo(requireContext(), youtubeUrl)
                }
            }

            // The back arrow pops only if callPopBackStackOnCloseAction allows it, but it always
            // reports the dismissal to the callback.
            view.findViewById<View>(R.id.back_btn).setOnClickListener {
                popBackStackIfAllowed(false)
                listener?.onDialogDismissed(this)
            }
            var packName = pack.title
            // In the pro build the title is prefixed with the pack id, so pack 42 titled "Retro"
            // is shown as "42 Retro".
            if (AppConstants.isProVersion) {
                packName = "${pack.packId} $packName"
            }
            val packBanner = view.findViewById<ImageView>(R.id.pack_banner)
            val packDescription = view.findViewById<TextView>(R.id.pack_description)
            previewRecyclerView = view.findViewById(R.id.pack_preview_list_top)
            packProgressView = view.findViewById(R.id.pack_progress)
            checkBox = view.findViewById(R.id.check_box_view)
            negativeBtn = view.findViewById(R.id.negative_btn)
            positiveBtn = view.findViewById(R.id.positive_btn)
            recommendedTextView = view.findViewById(R.id.recommended_text_view)
            // The views found here are dereferenced with !! in setupPreviewList, setupControls and
            // the download handlers, so they must be looked up before those run.
            previewRecyclerView!!.visibility = View.VISIBLE
            val packNameToolbar = view.findViewById<TextView>(R.id.pack_name_toolbar)
            packNameToolbar.text = packName

            // The toolbar-style title is used, so the inline name container and the banner image
            // are hidden.
            view.findViewById<View>(R.id.pack_name_toolbar_container).visibility = View.VISIBLE
            view.findViewById<View>(R.id.pack_name_container).visibility = View.GONE
            packBanner.visibility = View.GONE

            val configLayout = view.findViewById<ConstraintLayout>(R.id.config3_layout)
            configLayout.visibility = View.VISIBLE

            // An ad is offered only for packs that are not installed. The params fill the width,
            // wrap the height, pin the top to the parent (0 is ConstraintLayout's PARENT_ID) and
            // leave the decorator spacing as bottom margin.
            if (!pack.isInstalled) {
                val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                )

                resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)
                params.topMargin = 0
                params.topToTop = 0
                params.bottomMargin = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)

                addAdBanner(view, configLayout.id, params)
            }

            if (showRecommended) {
                setupRecommendedList(view)
            }

            // A positive resource id given to the factory replaces the pack's own description, and
            // 0 falls back to pack.description.
            if (descriptionResId > 0) {
                packDescription.setText(descriptionResId)
            } else {
                packDescription.text = pack.description
            }

            // The buttons are wired before the preview grid, because tapping a preview image
            // triggers positiveBtn's click handler.
            setupControls()

            setupPreviewList(view, pack)

            // Dismisses any highlight targeted at this pack, because the user has now opened it.
            HighlightManager.getInstance().dismissByTargetId(packId)
        }
    }

    /**
     * Premium users get no ad, and an existing holder blocks a repeat request, so each dialog
     * instance loads at most one ad.
     */
    private fun addAdBanner(view: View, containerId: Int, layoutParams: ViewGroup.LayoutParams) {
        if (!StudioLib.isPremium() && viewAdHolder == null) {
            viewAdHolder = ActivityTracker.createAdHolder(requireContext())

            // The ad can arrive after the fragment has lost its context or the activity has gone.
            // That is why the listener checks both before it touches the view hierarchy.
            ActivityTracker.loadNativeAd(requireActivity(), 1, object: AbstractAdNetwork.NativeAdListener {
                override fun onNativeAdLoaded(ad: Any?) {
                    if (StudioLib.getRemoteConfig().isFeatureEnabled("NATIVE_ADS_STATS")) {
                        StudioLib.logEventPairs("NativeAd", arrayOf("result", "pack_loaded"))
                    }

                    if (context == null || StudioLib.isActivityGone(activity)) return
                    // The container is looked up again by id on the captured root view, and the
                    // bound ad view is added with the params the caller prepared.
                    view.findViewById<ViewGroup>(containerId)?.let {
                        viewAdHolder?.let { adHolder ->
                            adHolder.bind(ad)
                            it.addView(adHolder.itemView, layoutParams)
                        }
                    }
                }

                override fun onNativeAdFailedToLoad() {
                    if (StudioLib.getRemoteConfig().isFeatureEnabled("NATIVE_ADS_STATS")) {
                        StudioLib.logEventPairs("NativeAd", arrayOf("result", "pack_failed"))
                    }
                }
            })
        }
    }

    /**
     * Builds a 4-column grid whose cell size is a quarter of the root view's width, so on a 1080
     * px wide view each cell is 270 px. The width is valid only after layout, so the grid is built
     * at once when layout is complete and otherwise deferred to the next layout pass.
     */
    private fun setupPreviewList(contentView: View, contentItem: ContentItem<*>?) {
        if (contentView.isLaidOut && !contentView.isLayoutRequested) {
            // Removes an earlier spacing decoration so that repeated calls don't stack extra gaps
            // between cells.
            if (previewRecyclerView!!.itemDecorationCount > 0) {
                previewRecyclerView!!.removeItemDecorationAt(0)
            }

            val spacing = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)
            val itemSize = contentView.width / 4
            previewRecyclerView!!.layoutManager = GridLayoutManager(context, 4)
            previewRecyclerView!!.addItemDecoration(GridSpacingDecoration(spacing))
            val items = ArrayList<String>()
            // Preview URLs are the API base URL, then the pack sku, a slash and the numbers 1 to 8
            // with ".jpg". For sku "abc" that gives "abc/1.jpg" through "abc/8.jpg" under the
            // base.
            val imageUri = StudioLib.getApiClient().baseUrl + contentItem!!.sku + "/"

            for (i in 1..8) {
                items.add("$imageUri$i.jpg")
            }

            val adapter = ImageListAdapter<String>(context, itemSize)
            adapter.setGroupId(packId)
            // Item touch handling is turned off, but the item listener still forwards any click to
            // the positive button and returns false.
            adapter.disableTouch()
            adapter.setItems(items)
            adapter.setListener { _, _, _, _ ->
                positiveBtn?.performClick()
                false
            }
            previewRecyclerView!!.adapter = adapter

            // Scrolls the outer scroll view back to the top, since filling the grid can move the
            // scroll position.
            contentView.findViewById<ScrollView>(R.id.scroll_view)?.smoothScrollTo(0, 0)
        } else {
            // The listener removes itself first, so the deferred build runs on exactly one layout
            // change.
            contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    if (previewRecyclerView!!.itemDecorationCount > 0) {
                        previewRecyclerView!!.removeItemDecorationAt(0)
                    }

                    val spacing = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)
                    val itemSize = contentView.width / 4
                    previewRecyclerView!!.layoutManager = GridLayoutManager(context, 4)
                    previewRecyclerView!!.addItemDecoration(GridSpacingDecoration(spacing))
                    val items = ArrayList<String>()
                    val imageUri = StudioLib.getApiClient().baseUrl + contentItem!!.sku + "/"

                    for (i in 1..8) {
                        items.add("$imageUri$i.jpg")
                    }

                    val adapter = ImageListAdapter<String>(context, itemSize)
                    adapter.setGroupId(packId)
                    adapter.disableTouch()
                    adapter.setItems(items)
                    adapter.setListener { _, _, _, _ ->
                        positiveBtn?.performClick()
                        false
                    }
                    previewRecyclerView!!.adapter = adapter

                    contentView.findViewById<ScrollView>(R.id.scroll_view)?.smoothScrollTo(0, 0)
                }
            })
        }
    }

    /**
     * Uses the packs the store lists as extras for this pack id. When there are none, the label
     * and the grid stay hidden and no install listener is registered.
     */
    private fun setupRecommendedList(v: View) {
        val packList = StudioLib.getPacksStore().getExtraPacks(packId)
        if (!packList.isNullOrEmpty()) {
            val spacing = resources.getDimensionPixelSize(R.dimen.recycler_view_decorator_space)
            val text = "${resources.getString(R.string.recommended)}:"
            recommendedTextView!!.visibility = View.VISIBLE
            recommendedTextView!!.text = text
            recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view).apply {
                visibility = View.VISIBLE
            }

            // Tablets use 4 columns in landscape and 3 in portrait, while phones read the column
            // count from a resource.
            val gridCount = if (StudioLib.isTablet()) {
                if (StudioLib.isLandscape()) 4 else 3
            } else {
                resources.getInteger(R.integer.add_ons_screen_columns)
            }

            // Vertical scrolling is turned off so that the grid lays out all its rows inside the
            // outer scroll view instead of scrolling on its own.
            recyclerView!!.layoutManager = object : GridLayoutManager(context, gridCount) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            recyclerView!!.addItemDecoration(
                GridSpacingDecoration(spacing, 0, false)
            )
            // This dialog is both the adapter's action handler and its click listener, so
            // download, buy, remove and open requests come back to the overrides below.
            addOnsListAdapter = ItemListAdapter(this)
            addOnsListAdapter!!.submitPacks(packList.toList())
            addOnsListAdapter!!.setClickListener(this)
            recyclerView!!.adapter = addOnsListAdapter
            // Registered only when the recommended grid exists, so that uninstall callbacks can
            // refresh it. onDestroyView removes the listener.
            purchaseManager?.addInstallListener(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with EventBus.getDefault().unregister(this) in onPause, so the two calls stay balanced across resume and
        // pause.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)

        super.onPause()
    }

    /**
     * After this point item is null, so later popBackStack calls skip the notification and the
     * control handlers treat the pack as gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        purchaseManager?.removeInstallListener(this)
        viewAdHolder?.let {
            ActivityTracker.releaseAdHolder(it)
        }
        item = null
        popBackStackListener = null
    }

    /**
     * Delivered on the main thread, so the views can be touched directly. The recommended row for
     * any pack id is updated first, then types 2, 3 and 4 go to the progress, stopped and error
     * handlers, and other types only update the row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        updateListPackageState(event.packId, event.value)
        when (event.type) {
            2 -> onDownloadProgress(event)
            3 -> onDownloadStopped(event)
            4 -> onDownloadError(event)
            else -> Unit
        }
    }

    override fun onInstallFinished(curr: AddOnsElement) {
    }

    /**
     * Posts to the main-looper handler before refreshing every recommended row, so the adapter is
     * touched on the UI thread whichever thread reports the uninstall.
     */
    override fun onUninstallFinished(curr: AddOnsElement) {
        handler!!.post {
            addOnsListAdapter?.notifyItemRangeChanged(0, addOnsListAdapter!!.itemCount)
        }
    }

    override fun onError(curr: AddOnsElement) {
    }

    /**
     * IS_DOWNLOADING and OPTIONS are written only while item exists. After a pop or view
     * destruction only PACK_ID is saved, so onCreate would restore options 0 and a false flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(PACK_ID, packId)
        item?.let {
            outState.putBoolean(IS_DOWNLOADING, PackDownloadFacade.getInstance().isPackDownloaded(packId))
            outState.putInt(OPTIONS, it.options)
        }
    }

    override fun getIAddOnsElement(): AddOnsElement? = item

    /**
     * Sets the base class flag that popBackStackIfAllowed checks before any close action pops the
     * dialog.
     */
    override fun callPopBackStackOnCloseAction(callPopDialogOnCloseAction: Boolean) {
        callPopBackStackOnCloseAction = callPopDialogOnCloseAction
    }

    /**
     * Makes BACK pop only this entry instead of the whole back stack.
     */
    override fun doNotClearAllBackStackOnBack() {
        clearAllBackStack = false
    }

    /**
     * The host activity becomes the pop listener only if it implements PositionListener. Otherwise
     * any listener set earlier is kept.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is PositionListener) {
            popBackStackListener = context
        }
    }

    /**
     * Keeps only the pack id and options of the given element in a new PackDownloadRequest, and
     * throws if the element's pack is null.
     */
    private fun setup(
        item: AddOnsElement,
        listener: PackInstallManager.PackDialogCallback?,
        descriptionResId: Int,
        showCheckbox: Boolean,
        showRecommended: Boolean
    ) {
        this.item = PackDownloadRequest(item.pack!!.packId, item.options)
        this.listener = listener
        this.descriptionResId = descriptionResId
        this.showCheckbox = showCheckbox
        this.showRecommended = showRecommended
    }

    /**
     * Error codes -100, 1006 and 1008 map to the connection, storage and generic messages. Any
     * other code goes to onPackEvent as a string along with the raw value and message. This
     * handler doesn't compare pack ids, so any pack's error resets this dialog's progress and
     * button.
     */
    private fun onDownloadError(event: DownloadEvent) {
        when (event.value) {
            -100 -> purchaseManager?.onPackStateChanged(R.string.connection_error)
            1006 -> purchaseManager?.onPackStateChanged(R.string.not_enough_space_error)
            1008 -> purchaseManager?.onPackStateChanged(R.string.some_download_error)
            else -> {
                val errorMessage = event.message
                purchaseManager?.onPackEvent(event.value.toString(), packId, event.value, errorMessage)
            }
        }
        // reset progress and downloading state
        packProgressView?.let {
            // The progress view is updated only while it still has a parent in the view hierarchy.
            if (it.parent != null) {
                it.setProgress(0)
            }
        }
        positiveBtn!!.setText(R.string.download)
        item?.setDownloadingState(false)
    }

    /**
     * Only events for this dialog's pack move the bar, and the event value is used as the progress
     * directly.
     */
    private fun onDownloadProgress(event: DownloadEvent) {
        if (packId == event.packId) {
            packProgressView?.let {
                if (it.parent != null) {
                    it.setProgress(event.value)
                }
            }
        }
    }

    /**
     * When the stopped pack is available in the store and the dialog is set to close on success,
     * the callback is told and the dialog pops. Otherwise setupControls recalculates the labels
     * and handlers.
     */
    private fun onDownloadStopped(event: DownloadEvent) {
        if (packId == event.packId) {
            packProgressView?.let {
                if (it.parent != null) {
                    if (StudioLib.getPacksStore().isPackAvailable(event.packId) && dismissOnSuccessfulDownload) {
                        listener?.onDialogShown(this)
                        popBackStack(false)
                    } else {
                        setupControls()
                    }
                }
            }
        }
    }

    /**
     * Reacts only on ACTION_UP, so one BACK press triggers one pop and not two. The event is
     * consumed, and the whole stack is cleared unless doNotClearAllBackStackOnBack was called.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            popBackStackIfAllowed(clearAllBackStack)
            listener?.onDialogDismissed(this)
            return true
        }
        return false
    }

    /**
     * Every close path goes through this gate, so with callPopBackStackOnCloseAction false the
     * buttons and BACK only notify the callback.
     */
    private fun popBackStackIfAllowed(clearAllBackStack: Boolean) {
        if (callPopBackStackOnCloseAction) {
            popBackStack(clearAllBackStack)
        }
    }

    /**
     * The isAdded and isRemoving check turns repeated calls into no-ops. Popping after state is
     * saved throws IllegalStateException, which is printed. Clearing item after the notification
     * keeps the listener from being told twice.
     */
    override fun popBackStack(clearAllBackStack: Boolean) {
        if (isAdded && !isRemoving) {
            try {
                if (clearAllBackStack) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the parent
                    // manager's back stack, not just this dialog.
                    parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } else {
                    parentFragmentManager.popBackStack()
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }

            item?.let { it ->
                notifyPopBackStackCalled(it.pack!!.packId)
                item = null
            }
        }
    }

    private fun notifyPopBackStackCalled(packId: Int) {
        popBackStackListener?.onPositionChanged(packId)
    }

    /**
     * Adds the fragment under TAG as a back-stack entry and commits even after state is saved. Any
     * exception, including a host that is not an AppCompatActivity, is swallowed, and the same
     * instance is returned either way.
     */
    override fun show(activity: Activity): AppPackContentDialog {
        try {
            val fm = (activity as AppCompatActivity).supportFragmentManager
            val ft = fm.beginTransaction()
            ft.add(this, TAG)
            ft.addToBackStack(null)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }

        return this
    }

    /**
     * Resets the progress bar and then picks one of two button sets. For a pack that is not
     * installed, the buttons are "download" or "downloading" and "close". For an installed pack
     * they are "buy now" or "ok" and "uninstall".
     */
    override fun setupControls() {
        val iAddOnsElement = item
        iAddOnsElement?.pack?.let {pack ->
            packProgressView!!.setProgress(0)
            isNeedToStartDownload = !PackDownloadFacade.getInstance().isPackDownloaded(pack.packId)
            negativeBtn!!.setText(R.string.close)

            if (!pack.isInstalled) {
                // The opt-in checkbox appears only when a custom description resource was given
                // and the caller asked for it, and each toggle is sent to onDialogResult.
                if (descriptionResId > 0 && showCheckbox) {
                    checkBox!!.visibility = View.VISIBLE
                    checkBox!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                        listener?.onDialogResult(isChecked)
                    }
                }
                val stringResId = if (isNeedToStartDownload) R.string.download else R.string.pack_downloading

                positiveBtn!!.setText(stringResId)
                // If item has been cleared, the click just dismisses. While a download is still
                // needed, a true result from purchaseManager.isPackInstalled(item) switches the
                // label to "downloading" and notifies onDialogShown. If the pack is installed, the
                // dialog closes.
                positiveBtn!!.setOnClickListener {
                    if (item == null) {
                        popBackStack(false)
                        return@setOnClickListener
                    }

                    val isDownloaded = PackDownloadFacade.getInstance().isPackDownloaded(pack.packId)

                    if (isNeedToStartDownload && !pack.isInstalled && !isDownloaded) {
                        if (purchaseManager != null && purchaseManager!!.isPackInstalled(item!!)) {
                            positiveBtn!!.setText(R.string.pack_downloading)
                            listener?.onDialogShown(this)
                        }
                        return@setOnClickListener
                    }

                    if (pack.isInstalled) {
                        popBackStack(false)
                    }
                }
                // Closing reports onDialogDismissed only for packs that are not installed.
                negativeBtn!!.setOnClickListener {
                    popBackStackIfAllowed(false)
                    if (listener != null && !pack.isInstalled) {
                        listener?.onDialogDismissed(this)
                    }
                }

            } else {
                // "Buy now" is shown only for a locked pack that was already installed when the
                // view was built, and any other installed pack shows "ok".
                val stringResId2 = if (pack.isLocked && isAlreadyInstalled) R.string.buy_now else R.string.ok
                positiveBtn!!.setText(stringResId2)
                negativeBtn!!.setText(R.string.uninstall)

                positiveBtn!!.setOnClickListener {
                    if (pack.isLocked && isAlreadyInstalled) {
                        buySku(pack.sku)
                        return@setOnClickListener
                    }
                    // When the host is the fonts loading activity, confirming finishes that
                    // activity instead of only popping the dialog.
                    if (activity is FontsLoadingActivity) {
                        requireActivity().finish()
                    } else {
                        popBackStack(false)
                    }
                }

                // This button hands the current item to purchaseManager.startPackDownload, or pops
                // if item has already been cleared.
                negativeBtn!!.setOnClickListener {
                    val iAddOnsElement = item
                    if (iAddOnsElement != null) {
                        purchaseManager?.startPackDownload(iAddOnsElement)
                    } else {
                        popBackStackIfAllowed(false)
                    }
                }
            }
        }
    }


    /**
     * A position of -1 means the pack is not in the recommended grid, so there is nothing to
     * update.
     */
    private fun updateListPackageState(packId: Int, state: Int) {
        addOnsListAdapter?.let {
            val position = it.findPositionOfId(packId)
            if (position != -1) {
                // When recyclerView.findViewHolderForAdapterPosition(position) returns null, a holder is created and bound for
                // that position before the payload notify.
                if (recyclerView!!.findViewHolderForAdapterPosition(position) == null) {
                    // The holder is created with view type 1 and bound off-screen, and
                    // createViewHolder doesn't attach it to the RecyclerView.
                    val holder = it.createViewHolder(recyclerView!!, 1)
                    it.bindViewHolder(holder, position)
                }
                // The Pair of pack id and state is passed as a payload so that the adapter can
                // apply a partial update instead of a full rebind.
                it.notifyItemChanged(position, Pair.create(packId, state))
            }
        }

    }

    override fun removeAction(item: AddOnsElement) {
        purchaseManager?.removeAction(item)
    }

    /**
     * Only pack rows open anything: a new pack dialog is requested through the manager with
     * options 2.
     */
    override fun onClick(item: ListItem) {
        if (item is ListItem.PackItem) {
            purchaseManager?.showPackDialog(PackDownloadRequest(item.pack, 2))
        }
    }

    override fun downloadOrBuyAction(item: AddOnsElement) {
        purchaseManager?.downloadOrBuyAction(item)
    }

    /**
     * Starts a purchase only when the IAP feature is enabled, the store knows the sku, and the
     * activity provides a non-null billing manager. It returns true once the connection listener
     * is set and false otherwise.
     */
    private fun buySku(sku: String): Boolean {
        if (StudioLib.getRemoteConfig().isFeatureEnabled("USE_IAP") &&
            StudioLib.getPacksStore().containsPackName(sku) && activity is BillingProvider
        ) {
            val billingProvider = activity as BillingProvider
            val buyHelper = billingProvider.billingManager
            if (buyHelper != null) {
                buyHelper.setConnectionListener(object : BillingManager.ConnectionListener {
                    override fun onConnected() {
                        // The purchase listener removes itself on onStarted or onComplete, so it
                        // fires at most once per purchase.
                        val packListener: BillingManager.PurchaseListener = object : BillingManager.PurchaseListener {
                            override fun onComplete(purchasedSkuList: List<String>, isPurchased: Boolean) {
                                buyHelper.removePurchaseListener(this)
                                if (isPurchased && purchasedSkuList.isNotEmpty()) {
                                    // Only the first purchased sku is checked. When that pack is
                                    // installed, the positive label is reset to "buy now" or "ok"
                                    // according to its locked state.
                                    val localPack = StudioLib.getPacksStore().getPackByName(purchasedSkuList[0])
                                    if (localPack != null && localPack.isInstalled) {
                                        val stringResId = if (localPack.isLocked) R.string.buy_now else R.string.ok
                                        positiveBtn!!.setText(stringResId)
                                    }
                                }
                            }

                            override fun onStarted() {
                                buyHelper.removePurchaseListener(this)
                            }
                        }
                        buyHelper.addPurchaseListener(packListener)
                        buyHelper.purchaseItem(sku)
                    }

                    override fun onDisconnected() {

                    }
                })
                return true
            }
        }
        return false
    }

}
