/*
 * Lets the user pick a fill for a poster layer from tabbed pages: recent styles, simple styles or
 * photos, video backgrounds and a Pixabay gallery. The newInstance factories copy the layer's
 * color, texture, path, uri and cookie into arguments, and prepareArgs turns them into fields and
 * a derived selectedId. Each pick goes through onBackgroundSelected and is either applied at once
 * through the value-change wrapper or downloaded first, with the result arriving in
 * onDownloadEvent over EventBus. selectedId and pixabaySelectedId are the shared selection state,
 * pushed to every child page after each change. On back, if anything changed, the stored values
 * are re-sent in a fixed priority and the style is applied.
 */
package com.ixlevia.posters.ui.fragment

import androidx.core.content.ContextCompat
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.net.toUri
import androidx.core.util.Pair
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import app.ui.adapters.TabPagerAdapter as FragmentTabAdapter
import app.ui.callbacks.DialogListener
import app.ui.callbacks.RefreshListener
import app.ui.callbacks.StyleListener
import app.ui.callbacks.ValueChangeListener

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.ImageSelectType
import com.ixlevia.pixabay.PixabayEventListener
import com.ixlevia.pixabay.PixabayGalleryFragment
import com.ixlevia.pixabay.PxbEvent
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.StyleBase
import app.binding.MainPagerBinding as FragmentSimpleStyleCoreBinding
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.ColorUtils
import com.ixlevia.posters.utils.PackAvailability
import com.ixlevia.posters.utils.PosterConstants
import com.ixlevia.posters.utils.PosterPackManager

import events.DownloadEvent

import java.io.File

import app.context.StudioLib

import viewutil.getScreenSize
import viewutil.viewBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The host activity supplies results by implementing ValueChangeListener, StyleListener,
 * RefreshListener and DialogListener; any it does not implement stays null, and calls to it are
 * skipped through the safe calls.
 */
class SimpleStylesCoreFragment :
    FragmentWithTopAdBanner(R.layout.fragment_simple_style_core),
    View.OnKeyListener,
    PixabayEventListener {
    /**
     * Assigned only in setupAdapter, which runs from onViewCreated; currentFragment, onBackPressed
     * and the page, tab and download handlers all read it, so none of them may run before the view
     * is created.
     */
    private lateinit var adapter: FragmentTabAdapter

    private val binding: FragmentSimpleStyleCoreBinding by viewBinding(FragmentSimpleStyleCoreBinding::bind)

    /**
     * The host as DialogListener: onCancel is called just before a pack download starts, and
     * onConfirm when a finished download reports an error.
     */
    private var loadingListener: DialogListener? = null

    /**
     * A wrapper built in onAttach that sets valueChanged before forwarding each call to the host,
     * so any value sent through it marks the screen as changed.
     */
    private var onValueChangedListener: ValueChangeListener? = null

    /**
     * Receives onStyleApplied with the cookie when the screen closes after a change.
     */
    private var onDiscardChangesListener: StyleListener? = null

    /**
     * Refreshed whenever the Pixabay gallery reports a tag search.
     */
    private var onStylePageSizeChangeListener: RefreshListener? = null

    /**
     * Sum of the measured tab widths from initTabsLayout; it stays 0 until the tabs are laid out,
     * so tabChangeListener does no restyling before that.
     */
    private var tabsLayoutWidth = 0

    /**
     * Set only by the onValueChangedListener wrapper; onBackPressed re-sends values and calls
     * onStyleApplied only when this is true.
     */
    private var valueChanged = false

    /**
     * Records that a BACK key-down reached this view, so a lone key-up that started elsewhere does
     * not close the screen.
     */
    private var backDownPressed = false

    private var color = -1

    /**
     * Combined with color through ColorUtils.withAlpha only in the colour fallback of
     * onBackPressed.
     */
    private var colorAlpha = 255

    /**
     * -1 means no texture; prepareArgs and onBackPressed both branch on that value, and every
     * factory stores it explicitly.
     */
    private var textureId = -1

    /**
     * These four flags decide which tabs exist; createViewPagerAdapter and preselectStyle must
     * walk them in the same order for the page indexes to match.
     */
    private var allowRecentTexture = false

    private var allowRecent = false

    private var showAddVideoBackgroundCategory = false

    private var showPixabayBackgroundCategory = false

    /**
     * Filled from ARG_STYLE_ID, which the factories set to layer.layerIndex; a value above 0 takes
     * first priority when onBackPressed re-sends values.
     */
    private var styleId = -1

    /**
     * Empty when absent; a path containing the "biz_style_v9_" prefix is parsed for a style id in
     * prepareArgs.
     */
    private var path = ""

    /**
     * A non-empty uri blocks the style-id parsing of path and takes priority over path on back.
     */
    private var uri = ""

    /**
     * -1 when the argument is missing, as it is for fill and photo layers; a pack with this id can
     * be applied even when it is not installed.
     */
    private var originalId = -1

    /**
     * Read from the arguments and passed along with every value re-sent on back.
     */
    private var cookie: StyleBase? = null

    /**
     * Id of the chosen Pixabay image, or -1 for none; used as the gallery's initial and refreshed
     * selection.
     */
    private var pixabaySelectedId = -1

    // selecting a style clears the Pixabay selection
    private var selectedId = -1
        set(value) {
            // Assigning -1 leaves the Pixabay id untouched, so clearing a style selection does not
            // also wipe a chosen image.
            if (value != -1) {
                pixabaySelectedId = -1
            }

            field = value
        }

    /**
     * Category key used both to build the content pages and to look up the category's ids in
     * preselectStyle.
     */
    private val simpleStyles = "simple_style"

    /**
     * Used by the main and video pages; picks from them pass recentTab = false, so video or
     * photobook packs first show a preview dialog.
     */
    private val backgroundSelectedListener =
        object : BackgroundSelectionListener {
            override fun onCloseRequested() {
                activity?.onBackPressed()
            }

            override fun onBackgroundPicked(id: Int) {
                onBackgroundSelected(id, recentTab = false)
            }

            override fun onSelectionCleared() {
                selectedId = -1
            }
        }

    /**
     * Used only by the recent page; recentTab = true skips the preview dialog for every pick made
     * there.
     */
    private val recentBackgroundSelectedListener =
        object : BackgroundSelectionListener {
            override fun onCloseRequested() {
                activity?.onBackPressed()
            }

            override fun onBackgroundPicked(id: Int) {
                onBackgroundSelected(id, recentTab = true)
            }

            override fun onSelectionCleared() {
                selectedId = -1
            }
        }

    /**
     * Delegates to the adapter, so reading it before setupAdapter throws
     * UninitializedPropertyAccessException.
     */
    val currentFragment: Fragment?
        get() = adapter.currentFragment

    /**
     * The tab title comes from a string resource looked up by the name RECENT; when getResourceId
     * returns 0 the tab gets an empty title instead of failing.
     */
    private fun addRecentTab(): Pair<String, Fragment> {
        val fragment =
            SimpleStyleContentFragment.newInstance(simpleStyles, RECENT, selectedId).apply {
                setOnClickListener(recentBackgroundSelectedListener)
            }

        val resId = CommonUtils.getResourceId(RECENT, STRING_RES_TYPE)
        return Pair(if (resId != 0) getString(resId) else "", fragment)
    }

    /**
     * Tabs are added in a fixed order: recent (only if the profile has styles and allowRecent is
     * set), then photo or simple style, then video, then Pixabay, so the second slot always
     * exists.
     */
    private fun createViewPagerAdapter(): FragmentTabAdapter {
        val fragments: MutableList<Pair<String, Fragment>> = ArrayList()

        if (App.profileStore.styles.isNotEmpty() && allowRecent) {
            fragments.add(addRecentTab())
        }

        // When a video or photobook pack is selected, the photo page is given -1 so nothing is
        // highlighted there; the current textureId is passed as well.
        if (allowRecentTexture) {
            val fragment =
                PhotosWithSimpleStylesFragment
                    .newInstance(
                        simpleStyles,
                        null,
                        if (PackAvailability.isVideoOrPhotobookPack(selectedId)) -1 else selectedId,
                        textureId,
                    ).apply { setOnClickListener(backgroundSelectedListener) }

            // Reads the custom-video flag straight from the arguments, because prepareArgs keeps
            // no field for it; with the flag the title becomes "photo/video".
            val tabTitle =
                if (requireArguments().getBoolean(ARG_SHOW_ADD_CUSTOM_VIDEO)) {
                    getString(R.string.photo) + "/" + getString(R.string.video)
                } else {
                    getString(R.string.photo)
                }

            fragments.add(Pair(tabTitle, fragment))
        } else {
            val fragment =
                SimpleStyleContentFragment.newInstance(simpleStyles, null, selectedId).apply {
                    setOnClickListener(backgroundSelectedListener)
                }

            fragments.add(Pair(getString(R.string.simple_style), fragment))
        }

        if (showAddVideoBackgroundCategory) {
            val fragment =
                SimpleStyleContentFragment.newInstance("video_backgrounds", null, selectedId).apply {
                    setOnClickListener(backgroundSelectedListener)
                }

            fragments.add(Pair(getString(R.string.video), fragment))
        }

        // The gallery starts with pixabaySelectedId highlighted, so an image chosen earlier is
        // shown as selected.
        if (showPixabayBackgroundCategory) {
            val fragment =
                PixabayGalleryFragment.newInstance(
                    apiKey = "YOUR_PIXABAY_API_KEY",
                    columnCount = 4,
                    backResId = R.drawable.ic_back_black,
                    placeholderResId = R.drawable.ic_ps_placeholder,
                    applyResId = R.drawable.ic_apply,
                    tintColor = ContextCompat.getColor(requireContext(), R.color.pixabay_icons_color),
                    selectedImageId = pixabaySelectedId,
                    themeId = R.style.AppTheme,
                    backgroundColor = R.color.backgroundColor,
                    tagsTheme = R.style.PXChipTheme,
                    selectType = ImageSelectType.CHECK_ICON_SELECT,
                )

            fragments.add(Pair(getString(R.string.photo_library), fragment))

            // The tags are built off the main thread and the removable ones are stripped before
            // they reach the gallery; the coroutine runs in the fragment's lifecycleScope, so it
            // is cancelled when the fragment is destroyed.
            lifecycleScope.launch {
                fragment.addPredefinedTags(
                    getTags().apply { PosterConstants.REMOVABLE_PIXABAY_TAGS.forEach { remove(it) } },
                )
            }
        }

        return FragmentTabAdapter(requireContext(), fragments, childFragmentManager)
    }

    /**
     * Maps each pack id to its display name on the Default dispatcher; since the result is a
     * HashMap, a repeated id keeps its last name.
     */
    private suspend fun getTags() =
        withContext(Dispatchers.Default) {
            HashMap<String, String>().apply {
                PackRepository.getInstance().items.forEach {
                    put(it.id, it.displayName)
                }
            }
        }

    /**
     * Chooses between fixed and scrollable tabs. When the summed tab widths exceed the screen
     * width, each tab gets a custom view one third of the screen wide, and the text alignment
     * depends on the selected tab. For example, with 5 tabs and tab 0 selected, tabs 0 to 2 are
     * centred and tabs 3 and 4 align END; with tab 2 selected, only tab 2 is centred, tabs 0 and 1
     * align START, and 3 and 4 align END.
     */
    private fun initTabsLayout() {
        // One third of the screen width, so about three custom tabs fill the visible strip.
        val maxEquallyTabLayoutWidth = requireContext().getScreenSize().first / 3

        binding.coreTabLayout.apply {
            // Tab widths are only meaningful after layout; otherwise the same measurement is
            // deferred to the next layout change.
            if (isLaidOut && !isLayoutRequested) {
                // Reset before summing, so running the measurement again does not add to an
                // earlier total.
                tabsLayoutWidth = 0
                for (i in 0 until tabCount) {
                    tabsLayoutWidth += getTabAt(i)?.view?.width ?: 0
                }

                // Calculate the total width of the tab contents, update TabLayout values accordingly
                if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                    tabMode = TabLayout.MODE_SCROLLABLE
                    tabGravity = TabLayout.GRAVITY_CENTER

                    // Captured before the custom views replace the default ones, so the selection
                    // and count stay fixed for the whole loop.
                    val selectedPosition = selectedTabPosition
                    val tabCount = tabCount
                    for (i in 0 until tabCount) {
                        val tab = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tab, this, false)
                        tab.layoutParams.width = maxEquallyTabLayoutWidth
                        (tab as? TextView)?.text = adapter.getPageTitle(i)
                        getTabAt(i)?.customView = tab
                        // The selected tab and its two neighbours at either end of the strip are
                        // centred; this keeps the edge tabs readable while the others are clipped
                        // toward the side they lie on.
                        getTabAt(i)?.customView?.isSelected = selectedPosition == i
                        (getTabAt(i)!!.customView as? TextView)?.gravity =
                            if (selectedPosition == i ||
                                (selectedPosition == 0 && (i == 1 || i == 2)) ||
                                (selectedPosition == tabCount - 1 && (i == tabCount - 2 || i == tabCount - 3))
                            ) {
                                // center position among the clipped started and ended elements
                                Gravity.CENTER
                            } else if (selectedTabPosition > i) {
                                // clip start position
                                Gravity.START or Gravity.CENTER_VERTICAL
                            } else {
                                // clip end position
                                Gravity.END or Gravity.CENTER_VERTICAL
                            }
                    }

                    // Scrolling to the selection must wait until the new custom widths are laid
                    // out; the listener does it on the next global layout and then removes itself.
                    val observer = viewTreeObserver
                    val globalLayoutListener = TabLayoutScrollListener(this, observer, this, selectedPosition)
                    observer.addOnGlobalLayoutListener(globalLayoutListener)
                } else {
                    tabMode = TabLayout.MODE_FIXED
                    tabGravity = TabLayout.GRAVITY_FILL
                }
            } else {
                // If TabLayout is not laid out yet, we'll wait for it and recalculate the size information
                addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            removeOnLayoutChangeListener(this)
                            tabsLayoutWidth = 0
                            for (i in 0 until tabCount) {
                                tabsLayoutWidth += getTabAt(i)?.view?.width ?: 0
                            }

                            // Calculate the total width of the tab contents, update TabLayout values accordingly
                            if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                                tabMode = TabLayout.MODE_SCROLLABLE
                                tabGravity = TabLayout.GRAVITY_CENTER

                                val selectedPosition = selectedTabPosition
                                val tabCount = tabCount
                                for (i in 0 until tabCount) {
                                    val tab =
                                        LayoutInflater
                                            .from(requireContext())
                                            .inflate(R.layout.custom_tab, this@apply, false)
                                    tab.layoutParams.width = maxEquallyTabLayoutWidth
                                    (tab as? TextView)?.text = adapter.getPageTitle(i)
                                    getTabAt(i)?.customView = tab
                                    getTabAt(i)?.customView?.isSelected = selectedPosition == i
                                    (getTabAt(i)!!.customView as? TextView)?.gravity =
                                        if (selectedPosition == i ||
                                            (selectedPosition == 0 && (i == 1 || i == 2)) ||
                                            (selectedPosition == tabCount - 1 && (i == tabCount - 2 || i == tabCount - 3))
                                        ) {
                                            // center position among the clipped started and ended elements
                                            Gravity.CENTER
                                        } else if (selectedTabPosition > i) {
                                            // clip start position
                                            Gravity.START or Gravity.CENTER_VERTICAL
                                        } else {
                                            // clip end position
                                            Gravity.END or Gravity.CENTER_VERTICAL
                                        }
                                }

                                val observer = viewTreeObserver
                                val globalLayoutListener =
                                    TabLayoutScrollListener(this@apply, observer, this@apply, selectedPosition)
                                observer.addOnGlobalLayoutListener(globalLayoutListener)
                            } else {
                                tabMode = TabLayout.MODE_FIXED
                                tabGravity = TabLayout.GRAVITY_FILL
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * When the current page is the Pixabay gallery, the gallery's own onBackPressed is asked
     * first, and this screen closes only if it returns true. closeImmediately skips that check. If
     * a value changed, one value set is re-sent in priority order: styleId above 0, then uri, then
     * path together with originalId, then textureId, and otherwise the colour with its alpha. For
     * example, with styleId 0, an empty uri and path "a/b.png", ORIGINAL_ID and BACKGROUND_PATH
     * are sent.
     */
    private fun onBackPressed(closeImmediately: Boolean = false) {
        var fragment: PixabayGalleryFragment? = null

        // Guards the adapter lookup against an empty adapter or a pager index outside it.
        if (adapter.count > 0 && (binding.corePager.currentItem < adapter.count)) {
            adapter.getItem(binding.corePager.currentItem).let {
                if (it is PixabayGalleryFragment) {
                    fragment = it
                }
            }
        }

        if (closeImmediately || !showPixabayBackgroundCategory || fragment == null || fragment?.onBackPressed() == true) {
            if (valueChanged) {
                when {
                    styleId > 0 -> onValueChangedListener?.onIntValueChanged(styleId, ValueType.STYLE, cookie)
                    uri.isNotEmpty() -> onValueChangedListener?.onTextValueChanged(uri, ValueType.URI, cookie)
                    path.isNotEmpty() -> {
                        onValueChangedListener?.onIntValueChanged(originalId, ValueType.ORIGINAL_ID, cookie)
                        onValueChangedListener?.onTextValueChanged(path, ValueType.BACKGROUND_PATH, cookie)
                    }
                    textureId != -1 -> {
                        onValueChangedListener?.onIntValueChanged(textureId, ValueType.TEXTURE, cookie)
                    }
                    else -> {
                        onValueChangedListener?.onIntValueChanged(
                            ColorUtils.withAlpha(color, colorAlpha),
                            ValueType.BACKGROUND_COLOR,
                            cookie,
                        )
                    }
                }

                // onStyleApplied is called only when the arguments carried a cookie.
                cookie?.let { onDiscardChangesListener?.onStyleApplied(it) }
            }

            activity?.onBackPressed()
        }
    }

    /**
     * The preview dialog appears only for a video or photobook pack picked outside the recent tab
     * that is not already selected; the dialog's callback continues with the same internal
     * selection.
     */
    private fun onBackgroundSelected(
        styleSimpleId: Int,
        recentTab: Boolean,
    ) {
        if (PackAvailability.isVideoOrPhotobookPack(styleSimpleId) && !recentTab && styleSimpleId != selectedId) {
            StylePreviewDialogFragment.newInstance(styleSimpleId, null) {
                onBackgroundSelectedInternal(styleSimpleId)
            }.show(requireActivity().supportFragmentManager, StylePreviewDialogFragment.TAG)
        } else {
            onBackgroundSelectedInternal(styleSimpleId)
        }
    }

    /**
     * An installed pack, or the layer's original id, is applied, unless it is already selected, in
     * which case the screen closes. Otherwise, with a connection, a download starts if the pack is
     * not yet downloaded, and the result comes back through onDownloadEvent. Without a connection,
     * only an error dialog is shown.
     */
    private fun onBackgroundSelectedInternal(id: Int) {
        val pack = StudioLib.getPacksStore().getPack(id)

        if (pack.isInstalled || originalId == id) {
            if (pack.packId != selectedId) {
                onStyleSelected(pack!!)
            } else {
                activity?.onBackPressed()
            }
        } else {
            if (CommonUtils.isInternetAvailable(activity)) {
                val packDownloadFacade = PackDownloadFacade.getInstance()

                if (!packDownloadFacade.isPackDownloaded(pack.packId)) {
                    loadingListener?.onCancel()
                    packDownloadFacade.download(pack!!)
                }
            } else {
                AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity)
            }
        }
    }

    /**
     * The STYLE value goes through the wrapper, which marks valueChanged. Setting selectedId also
     * clears pixabaySelectedId, so after the loop the gallery shows no selection and the style
     * pages highlight the new pack.
     */
    private fun onStyleSelected(pack: ContentItem<*>) {
        onValueChangedListener?.onIntValueChanged(pack.packId, ValueType.STYLE)
        selectedId = pack.packId

        for (i in 0 until adapter.count) {
            when (val currentFragment = adapter.getItem(i)) {
                is SimpleStyleContentFragment -> currentFragment.setSelectedItem(selectedId)
                is PixabayGalleryFragment -> currentFragment.setSelectionItem(pixabaySelectedId)
            }
        }
    }

    /**
     * Missing integer keys read as 0, except originalId, styleId and the Pixabay id, which read as
     * -1; strings fall back to empty.
     */
    private fun prepareArgs() {
        arguments?.let { args ->
            color = args.getInt(ARG_COLOR)
            colorAlpha = args.getInt(ARG_COLOR_ALPHA)
            textureId = args.getInt(ARG_TEXTURE)
            originalId = args.getInt(ARG_ORIGINAL_ID, -1)
            styleId = args.getInt(ARG_STYLE_ID, -1)
            path = args.getString(ARG_PATH) ?: ""
            uri = args.getString(ARG_URI) ?: ""
            allowRecent = args.getBoolean(ARG_APPLY_RECENT)
            allowRecentTexture = args.getBoolean(ARG_SHOW_RECENT_TEXTURE)
            showAddVideoBackgroundCategory = args.getBoolean(ARG_SHOW_ADD_VIDEO_BACKGROUND)
            showPixabayBackgroundCategory = args.getBoolean(ARG_SHOW_PIXABAY_BACKGROUND)
            cookie = args.getParcelable(ARG_COOKIE)
            pixabaySelectedId = args.getInt(ARG_PIXABAY_TEXTURE_ID, -1)
        }

        // take the style id from a simple style path
        val i = path.indexOf("biz_style_v9_")
        // Example: for ".../biz_style_v9_12/bg.png" the rest after the prefix is "12/bg.png", the
        // part before the first separator is "12", and 12 becomes selectedId unless
        // isBizStyleId(12) is true. A non-numeric part leaves selectedId as it is.
        if (i != -1 && uri.isEmpty()) {
            val path = path.substring(i + "biz_style_v9_".length)
            try {
                val id = path.substring(0, path.indexOf(File.separator)).toInt()
                if (!PosterPackManager.isBizStyleId(id)) {
                    selectedId = id
                }
            } catch (ignored: NumberFormatException) {
            }
        }

        // without a texture, fall back to the original or the style id
        if (originalId > 2 || styleId > 1) {
            // This fallback runs only when no texture was given, so an existing texture keeps the
            // selection parsed from the path.
            if (textureId == -1) {
                // originalId is used when nothing was selected or the selection is a biz style id;
                // otherwise a qualifying styleId is used.
                if (originalId > 2 && (PosterPackManager.isBizStyleId(selectedId) || selectedId == -1)) {
                    selectedId = originalId
                } else if (styleId > 1) {
                    selectedId = styleId
                }
            }
        }
    }

    /**
     * Walks the tab positions in the order createViewPagerAdapter adds them, with selectedPos
     * counting the tabs passed. A later match overrides an earlier setCurrentItem, and a video
     * match returns at once. For example, with the recent tab present and selectedId found both
     * among the recent styles and in the simple_style category, the pager first goes to 0 and then
     * ends on 1.
     */
    private fun preselectStyle() {
        var selectedPos = 0

        // preselect recent style
        if (App.profileStore.styles.isNotEmpty() && allowRecent) {
            // The scan sets page 0 for every match, but the position counter advances once whether
            // or not anything matched, because the recent tab exists either way.
            for (style in App.profileStore.styles) {
                if (style.styleId == selectedId) {
                    binding.corePager.setCurrentItem(0, true)
                }
            }

            selectedPos++
        }

        // preselect simple style category
        if (App.getSettings().getCategory(simpleStyles)?.ids?.contains(selectedId) == true) {
            // The second tab is checked against the simple_style category even when it holds the
            // photo page.
            binding.corePager.setCurrentItem(selectedPos, true)
        }

        selectedPos++

        // preselect video category
        if (showAddVideoBackgroundCategory) {
            // When the video category is missing or holds no match, selectedPos still advances
            // past the video tab.
            App.getSettings().getCategory("video_backgrounds")?.ids?.let {
                if (it.any { id -> selectedId == id }) {
                    binding.corePager.setCurrentItem(selectedPos, true)
                    return
                }
            }

            selectedPos++
        }

        // preselect pixabay
        if (showPixabayBackgroundCategory && pixabaySelectedId != -1) {
            // The Pixabay page is chosen only when an image was preselected; the logo is shown
            // here because it is only shown while the gallery page is current.
            binding.corePager.setCurrentItem(selectedPos, true)
            binding.pixabayLogo.isVisible = true
        }
    }

    /**
     * The root view must be focusable in touch mode and hold focus, or it never receives the key
     * events that onKey turns into onBackPressed.
     */
    private fun setBackListener() {
        requireView().run {
            isFocusableInTouchMode = true
            requestFocus()
            setOnKeyListener(this@SimpleStylesCoreFragment)
        }
    }

    /**
     * Opens the Pixabay site through an ACTION_VIEW intent when the logo is tapped.
     */
    private fun setPixabayIconClickListener() {
        binding.pixabayLogo.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = "https://pixabay.com".toUri()
            startActivity(intent)
        }
    }

    /**
     * When a page becomes current, it receives the latest selectedId or pixabaySelectedId, since
     * either may have changed while it was off screen; the logo is visible only on the gallery
     * page.
     */
    private var pageChangedListener =
        object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                when (val currentFragment = adapter.getItem(position)) {
                    is SimpleStyleContentFragment -> currentFragment.setSelectedItem(selectedId)
                    is PixabayGalleryFragment -> currentFragment.setSelectionItem(pixabaySelectedId)
                }

                binding.pixabayLogo.isVisible = (adapter.getItem(position) is PixabayGalleryFragment)
            }
        }

    /**
     * Restyles the tabs only when initTabsLayout switched to scrollable custom tabs; it uses the
     * same selection and gravity rule as the rebuild.
     */
    private val tabChangeListener =
        object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tabsLayoutWidth > requireContext().getScreenSize().first) {
                    binding.coreTabLayout.run {
                        val currentPosition = selectedTabPosition
                        val count = tabCount
                        for (i in 0 until count) {
                            getTabAt(i)?.customView?.isSelected = currentPosition == i
                            (getTabAt(i)!!.customView as? TextView)?.gravity =
                                if (currentPosition == i ||
                                    (currentPosition == 0 && (i == 1 || i == 2)) ||
                                    (currentPosition == count - 1 && (i == count - 2 || i == count - 3))
                                ) {
                                    // center position among the clipped started and ended elements
                                    Gravity.CENTER
                                } else if (selectedTabPosition > i) {
                                    // clip start position
                                    Gravity.START or Gravity.CENTER_VERTICAL
                                } else {
                                    // clip end position
                                    Gravity.END or Gravity.CENTER_VERTICAL
                                }
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        }

    /**
     * The pager must have its adapter before setupWithViewPager, because the tabs and their titles
     * are created from it.
     */
    private fun setupAdapter() {
        adapter = createViewPagerAdapter()

        binding.run {
            corePager.run {
                adapter = this@SimpleStylesCoreFragment.adapter
            }

            corePager.addOnPageChangeListener(pageChangedListener)
            coreTabLayout.setupWithViewPager(corePager)
            coreTabLayout.addOnTabSelectedListener(tabChangeListener)
        }

        // Tied to the view lifecycle, so the page and tab listeners are detached when this view is
        // destroyed and not kept on the pager.
        viewLifecycleOwner.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    binding.run {
                        corePager.removeOnPageChangeListener(pageChangedListener)
                        coreTabLayout.removeOnTabSelectedListener(tabChangeListener)
                    }
                }
            },
        )
    }

    /**
     * Apply only forwards back to the activity; the cross button calls onBackPressed(true), which
     * skips the gallery check and re-sends the values read from the arguments if anything changed.
     */
    private fun setupBottomBar(view: View) {
        (view.findViewById<BottomBar>(R.id.bottom_bar)).run {
            setOnClickListener { v ->
                when (v.id) {
                    R.id.bottom_bar_apply_button -> activity?.onBackPressed()
                    R.id.bottom_bar_cross_button -> onBackPressed(true)
                }
            }

            addImageButton(R.id.bottom_bar_cross_button, R.drawable.ic_discard)
            addEmptyLayout()
            addApplyButton()
        }
    }

    /**
     * Only ValueChangeListener is wrapped, so every change made through it sets valueChanged; the
     * other roles are the context itself or stay null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ValueChangeListener) {
            onValueChangedListener =
                object : ValueChangeListener {
                    override fun onIntValueChanged(
                        value: Int,
                        valueType: ValueType,
                        cookie: StyleBase?,
                        addToHistory: Boolean,
                    ) {
                        valueChanged = true
                        context.onIntValueChanged(value, valueType, cookie, addToHistory)
                    }

                    override fun onTextValueChanged(
                        value: String,
                        valueType: ValueType,
                        cookie: StyleBase?,
                    ) {
                        valueChanged = true
                        context.onTextValueChanged(value, valueType, cookie)
                    }
                }
        }

        if (context is StyleListener) {
            onDiscardChangesListener = context
        }

        if (context is RefreshListener) {
            onStylePageSizeChangeListener = context
        }

        if (context is DialogListener) {
            loadingListener = context
        }
    }

    /**
     * Pairs with the registration in onViewCreated and drops every host reference, so late events
     * or callbacks reach no detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
        onValueChangedListener = null
        onDiscardChangesListener = null
        onStylePageSizeChangeListener = null
        loadingListener = null
    }

    /**
     * Delivered on the main thread. For type 4 with an attached activity, the loading state is
     * dismissed and a dialog is chosen by error code: -100 and 1006 get their own messages, 1008
     * gets the generic one, and any other code shows the detailed error with its code and message.
     * Type 3 looks up the pack and selects it as if picked. All other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        val type = event.type
        val error = event.errorCode
        val id = event.packId
        if (type == 4 && activity != null) {
            loadingListener?.onConfirm()
            when {
                error == -100 -> {
                    AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity)
                }
                error == 1006 -> {
                    AddOnDownloadController.showDefaultErrorDialog(R.string.not_enough_space_error, activity)
                }
                error != 1008 -> {
                    AddOnDownloadController.showDownloadError(error.toString(), id, error, event.message, activity)
                }
                else -> {
                    AddOnDownloadController.showDefaultErrorDialog(R.string.some_download_error, activity)
                }
            }
        } else if (type == 3) {
            val pack = StudioLib.getPacksStore().getPack(id)
            onStyleSelected(pack!!)
        }
    }

    /**
     * Event types are compared by their string names; only a tag search triggers the refresh.
     */
    override fun onEvent(event: PxbEvent) {
        if (event.typeName == PxbEvent.EventType.PIXABAY_TAG_SEARCH.toString()) {
            onStylePageSizeChangeListener?.onRefresh()
        }
    }

    /**
     * The gallery's tag open and close callbacks need no handling here.
     */
    override fun onTagOpen() = Unit

    override fun onTagClose() = Unit

    /**
     * Tapping the image that is already selected closes the screen. Otherwise, the bitmap is
     * loaded with Glide, saved as "<id>.jpg" in the Pixabay directory and registered as a texture
     * under a remote id. It is reported as CUSTOM_BACKGROUND for a BackgroundCookie or as TEXTURE
     * for a PhotoCookie, and then becomes the only selection on every page.
     */
    override fun onImageSelect(
        imageTag: String,
        imageItem: ImageItem,
    ) {
        if (pixabaySelectedId != imageItem.id) {
            (requireActivity() as? DialogListener)?.onCancel()
            // onCancel on the host marks the start of loading; onConfirm is only called on the
            // failure path below.
            Glide
                .with(requireContext())
                .asBitmap()
                .load(imageItem.imageUrl)
                .listener(
                    object : RequestListener<Bitmap> {
                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean,
                        ): Boolean = false

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean,
                        ): Boolean {
                            (requireActivity() as? DialogListener)?.onConfirm()

                            // A connection error dialog is shown only when the device is offline;
                            // other load failures only dismiss the loading state.
                            if (!CommonUtils.isInternetAvailable(activity)) {
                                AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, activity)
                            }

                            return false
                        }
                    },
                ).into(
                    object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?,
                        ) {
                            // The saved file's location is wrapped as a PhotoPath, whose path and
                            // uri both go to the texture repository.
                            val photoPath =
                                PhotoPath.ofPath(
                                    FileIOTools.save2file(
                                        resource,
                                        TextureRepository.getPixabayDirectory(requireContext()),
                                        "${imageItem.id}.jpg",
                                    ),
                                )

                            val textureId =
                                TextureRepository.getInstance().restoreTexture(
                                    photoPath.path,
                                    photoPath.uri,
                                    TextureRepository.toRemoteTextureId(imageItem.id),
                                )

                            // Any other cookie type, or none at all, reports no value, yet the
                            // image still becomes the selection below.
                            when (requireArguments().getParcelable<Parcelable>(ARG_COOKIE)) {
                                is BackgroundCookie -> {
                                    onValueChangedListener?.onIntValueChanged(textureId, ValueType.CUSTOM_BACKGROUND)
                                }
                                is PhotoCookie -> {
                                    onValueChangedListener?.onIntValueChanged(textureId, ValueType.TEXTURE)
                                }
                            }

                            // Clearing selectedId first does not touch the Pixabay id, because the
                            // setter keeps it for -1; the new id is then set explicitly.
                            selectedId = -1
                            pixabaySelectedId = imageItem.id

                            for (i in 0 until adapter.count) {
                                when (val currentFragment = adapter.getItem(i)) {
                                    is SimpleStyleContentFragment -> currentFragment.setSelectedItem(selectedId)
                                    is PixabayGalleryFragment -> currentFragment.setSelectionItem(pixabaySelectedId)
                                }
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    },
                )
        } else {
            requireActivity().onBackPressed()
        }
    }

    /**
     * The order matters: arguments must be read before the adapter is built from them, the adapter
     * must exist before preselection and tab sizing, and preselection comes before initTabsLayout
     * so the scroll target is the chosen tab.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        prepareArgs()
        // The check keeps a recreated view from registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        setupAdapter()
        setupBottomBar(view)
        preselectStyle()
        initTabsLayout()
        setBackListener()
        setPixabayIconClickListener()
    }

    /**
     * Only a BACK key-up that follows this view's own key-down is consumed and closes the screen;
     * every other key returns false and passes on.
     */
    override fun onKey(
        v: View?,
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
            backDownPressed = true
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP && backDownPressed) {
            backDownPressed = false
            onBackPressed()
            return true
        }

        return false
    }

    companion object {
        const val TAG: String = "SimpleStylesCoreFragment"

        const val RECENT = "recent"

        const val STRING_RES_TYPE = "string"

        private const val ARG_COLOR = "ARG_COLOR"
        private const val ARG_COLOR_ALPHA = "ARG_COLOR_ALPHA"
        private const val ARG_TEXTURE = "ARG_TEXTURE"
        private const val ARG_PATH = "ARG_PATH"
        private const val ARG_SHOW_RECENT_TEXTURE = "ARG_SHOW_RECENT_TEXTURE"
        private const val ARG_SHOW_ADD_VIDEO_BACKGROUND = "ARG_SHOW_ADD_VIDEO_BACKGROUND"
        private const val ARG_SHOW_PIXABAY_BACKGROUND = "ARG_SHOW_PIXABAY_BACKGROUND"
        private const val ARG_SHOW_ADD_CUSTOM_VIDEO = "ARG_SHOW_ADD_CUSTOM_VIDEO"
        private const val ARG_URI = "ARG_URI"
        private const val ARG_COOKIE = "ARG_COOKIE"
        private const val ARG_STYLE_ID = "ARG_STYLE_ID"
        private const val ARG_APPLY_RECENT = "ARG_APPLY_RECENT"
        private const val ARG_ORIGINAL_ID = "ARG_ORIGINAL_ID"
        private const val ARG_PIXABAY_TEXTURE_ID = "ARG_PIXABAY_TEXTURE_ID"

        /**
         * For a fill layer, alpha is fixed at 0xff and no texture is set. The path is empty for
         * ".svg" styles, and there is no original id, so prepareArgs gets -1.
         */
        @JvmStatic
        fun newInstance(
            layer: FillLayer,
            allowRecent: Boolean,
            showAddVideo: Boolean,
            showPixabay: Boolean = false,
            showRecentTexture: Boolean = false,
            showAdBanner: Boolean = true,
        ): SimpleStylesCoreFragment =
            SimpleStylesCoreFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt(ARG_COLOR, layer.fillColor())
                        putInt(ARG_COLOR_ALPHA, 0xff)
                        putInt(ARG_TEXTURE, -1)
                        putInt(ARG_STYLE_ID, layer.layerIndex)
                        putString(ARG_PATH, if (layer.style.name.endsWith(".svg")) "" else layer.style.path + layer.style.name)
                        putString(ARG_URI, layer.style.uri)
                        putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                        putBoolean(ARG_APPLY_RECENT, allowRecent)
                        putBoolean(ARG_SHOW_ADD_VIDEO_BACKGROUND, showAddVideo)
                        putBoolean(ARG_SHOW_PIXABAY_BACKGROUND, showPixabay)
                        putParcelable(ARG_COOKIE, layer.getCookie() as Parcelable)
                        putBoolean(ARG_SHOW_RECENT_TEXTURE, showRecentTexture)
                    }
            }

        /**
         * originalId defaults to 1. The Pixabay id is stored only when Pixabay is enabled and the
         * texture id, or the simple style id when there is no texture, is a remote id.
         */
        @JvmStatic
        fun newInstance(
            layer: BackgroundLayer,
            originalId: Int = 1,
            allowRecent: Boolean,
            showAddVideo: Boolean,
            showPixabay: Boolean = false,
            showRecentTexture: Boolean = false,
            showAddCustomVideo: Boolean = false,
            showAdBanner: Boolean = true,
        ): SimpleStylesCoreFragment =
            SimpleStylesCoreFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt(ARG_COLOR, layer.backgroundComponent.fillColor)
                        putInt(ARG_COLOR_ALPHA, layer.backgroundComponent.alpha)
                        putInt(ARG_TEXTURE, layer.backgroundComponent.textureId)
                        putInt(ARG_ORIGINAL_ID, originalId)
                        putString(ARG_PATH, layer.backgroundComponent.path)
                        putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                        putBoolean(ARG_APPLY_RECENT, allowRecent)
                        putBoolean(ARG_SHOW_ADD_VIDEO_BACKGROUND, showAddVideo)
                        putBoolean(ARG_SHOW_PIXABAY_BACKGROUND, showPixabay)
                        putParcelable(ARG_COOKIE, layer.getCookie() as Parcelable)
                        putBoolean(ARG_SHOW_RECENT_TEXTURE, showRecentTexture)
                        putBoolean(ARG_SHOW_ADD_CUSTOM_VIDEO, showAddCustomVideo)
                        putInt(ARG_STYLE_ID, layer.layerIndex)

                        // Example: with textureId -1 the check falls back to
                        // layer.style.simpleStyleId.
                        val styleId = if (layer.backgroundComponent.textureId != -1) layer.backgroundComponent.textureId else layer.style.simpleStyleId
                        if (showPixabay && TextureRepository.isRemoteId(styleId)) {
                            putInt(ARG_PIXABAY_TEXTURE_ID, TextureRepository.fromRemoteTextureId(styleId))
                        }
                    }
            }

        /**
         * A photo layer passes colour and alpha as 0, so the colour fallback on back sends 0 when
         * no other value qualifies.
         */
        @JvmStatic
        fun newInstance(
            layer: PhotoLayer,
            allowRecent: Boolean,
            showAddVideo: Boolean,
            showPixabay: Boolean = false,
            showRecentTexture: Boolean = false,
            showAddCustomVideo: Boolean = false,
            showAdBanner: Boolean = true,
        ): SimpleStylesCoreFragment =
            SimpleStylesCoreFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt(ARG_COLOR, 0)
                        putInt(ARG_COLOR_ALPHA, 0)
                        putInt(ARG_TEXTURE, layer.style.textureId)
                        putInt(ARG_STYLE_ID, layer.layerIndex)
                        putString(ARG_PATH, layer.style.path + layer.style.name)
                        putString(ARG_URI, layer.style.uri)
                        putBoolean("ARG_SHOW_AD_BANNER", showAdBanner)
                        putBoolean(ARG_APPLY_RECENT, allowRecent)
                        putBoolean(ARG_SHOW_ADD_VIDEO_BACKGROUND, showAddVideo)
                        putBoolean(ARG_SHOW_PIXABAY_BACKGROUND, showPixabay)
                        putParcelable(ARG_COOKIE, layer.getCookie() as Parcelable)
                        putBoolean(ARG_SHOW_RECENT_TEXTURE, showRecentTexture)
                        putBoolean(ARG_SHOW_ADD_CUSTOM_VIDEO, showAddCustomVideo)

                        if (showPixabay && TextureRepository.isRemoteId(layer.style.textureId)) {
                            putInt(ARG_PIXABAY_TEXTURE_ID, TextureRepository.fromRemoteTextureId(layer.style.textureId))
                        }
                    }
            }
    }

    /**
     * The contract between this fragment and its content pages: a close request, a picked id and a
     * cleared selection.
     */
    interface BackgroundSelectionListener {
        fun onCloseRequested()

        fun onBackgroundPicked(styleSimpleId: Int)

        fun onSelectionCleared()
    }

    /**
     * A one-shot listener: on the first global layout it scrolls to and selects the given tab,
     * then removes itself from the observer captured when it was registered.
     */
    class TabLayoutScrollListener(
        private val view: View,
        private val observer: ViewTreeObserver,
        private val tabLayout: TabLayout,
        private val position: Int,
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressLint("ObsoleteSdkInt")
        override fun onGlobalLayout() {
            // The scroll comes first so the strip shows the tab, and the selection then moves the
            // indicator onto it.
            tabLayout.setScrollPosition(position, 0f, true, true)
            tabLayout.selectTab(tabLayout.getTabAt(position), true)
            observer.removeOnGlobalLayoutListener(this)
        }
    }
}
