package com.ixlevia.photostudio.visual.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.DownloadEvent
import events.PackDownloadEvent
import app.listeners.ApplyPressedListener as ApplyListener
import app.ui.callbacks.SizeListener
import app.listeners.TextScaleListener
import app.packcontent.PackContentManager
import app.packcrypt.PackDownloadNotifier
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.Pack
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.FontCatalog as FontManager
import com.ixlevia.photostudio.utils.ItemComparator
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils as RecyclerLayouts
import com.ixlevia.photostudio.utils.ScopedStorageUtils
import com.ixlevia.photostudio.visual.adapters.indexOfFirstMatching
import com.ixlevia.photostudio.visual.adapters.viewholders.AddonAdapterItem
import com.ixlevia.photostudio.visual.adapters.viewholders.DownloadSimplePackageAdapterItem
import com.ixlevia.photostudio.visual.adapters.viewholders.FontItem
import app.miniature.TintedIconItem as ImageItem2
import com.ixlevia.photostudio.visual.adapters.viewholders.ImageTextItem
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.DefaultPackItem
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PhotoTextComponent
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup as ScrollBarGroup
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import app.context.StudioLib as PhotoStudioLib
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Font picker for the selected PhotoTextComponent. packId records the list on screen: 0 is the
 * main list, -17 is favorites, FontManager.userCategoryId is the user-font list, and any other
 * value is a single pack. onBackPressed and the event handlers branch on it.
 */
class TextFontsListFragment : BaseOptionsFragmentWithRecyclerView<PhotoTextComponent>(), TextScaleListener {
    private var packId = 0
    private lateinit var recyclerViewContainer: View
    /**
     * Both states survive recreation through onSaveInstanceState and onViewCreated.
     */
    private val oldState = TextCookie()
    private val newState = TextCookie()

    private val addonsItemAdapter = nc.a_2<AddonAdapterItem>()
    private val controlsItemAdapter = nc.a_2<mc.k_2<out RecyclerView.ViewHolder>>()
    private val fontsItemAdapter = nc.a_2<mc.k_2<out RecyclerView.ViewHolder>>()
    /**
     * The list shows three sections in this order: controls, add-ons, then fonts.
     */
    private val fontsFastAdapter = mc.b_2.g(listOf(controlsItemAdapter, addonsItemAdapter, fontsItemAdapter))

    private val userFontsControlItemAdapter = nc.a_2<mc.k_2<out RecyclerView.ViewHolder>>()
    private val userFontsItemAdapter = nc.a_2<mc.k_2<out RecyclerView.ViewHolder>>()
    /**
     * The user-font list has controls followed by fonts.
     */
    private val userFontsFastAdapter = mc.b_2.g(listOf(userFontsControlItemAdapter, userFontsItemAdapter))

    private var downloadPackDialog: PackContentDialog? = null
    private var showDownloadedContent = false

    private var scrollBarContainer: ScrollBarGroup? = null
    private var favoriteBtn: View? = null
    private var customScrollChangeListener: FloatValueAccessor? = null
    private var fontChangeListener: OnIntValueListener? = null
    private var prevOnTextScaleChangeListener: TextScaleListener? = null
    var onViewSizeChangedCallback: SizeListener? = null

    private fun checkFontExistsOrSetDefault() {
        if (PhotoStudioLib.getShareHelper().getFontById(newState.fontId) == null) {
            onFontSelected(FontManager.defaultLimit)
        }
    }

    /**
     * Creates the list of add-on items: up to three packs that are not downloaded yet,
     * sorted by the pack order, followed by the downloaded packs if there are any.
     *
     * @return a list of [AddonAdapterItem] representing available and downloaded add-ons.
     */
    private fun createAddonItemList(): List<AddonAdapterItem> {
        val taskQueue = PhotoStudioLib.getTaskQueue()

        // pack type of the font add-ons
        val type = 8

        val allPacks = taskQueue.getPacks(type)
        val libraryOrderedPacks = allPacks.filter { it.isDownloaded }
        val remotePacks = allPacks.filterTo(mutableListOf()) { !it.isDownloaded }

        val order = taskQueue.getPackOrder(type)

        remotePacks.sortWith(ItemComparator(order))

        val result = mutableListOf<AddonAdapterItem>()
        // At most three packs that are not downloaded are listed. For example, 5 remote and 2
        // downloaded packs give 3 + 2 = 5 rows.
        result += remotePacks.take(3).map { AddonAdapterItem(it) }

        if (libraryOrderedPacks.isNotEmpty()) {
            // Downloaded packs keep the order returned by getPacks; only the remote ones are
            // sorted by the pack order.
            result += allPacks.asSequence().filter { it.isDownloaded }.map { AddonAdapterItem(it) }
        }
        return result
    }

    private fun createFontAdapterItemList(packId: Int): List<mc.k_2<out RecyclerView.ViewHolder>> {
        val itemList = mutableListOf<mc.k_2<out RecyclerView.ViewHolder>>()

        val list = if (component!!.isFontListRestricted) {
            PhotoStudioLib.getShareHelper().fontIds
        } else {
            listOf()
        }
        val fonts = when (packId) {
            // -17 is the favorites group
            -17 -> {
                PhotoStudioLib.getShareHelper().getFavoriteFonts(list)
            }
            0 -> {
                PhotoStudioLib.getShareHelper().getFontsByGroupAndIds(0, list)
            }
            else -> {
                // Only single-pack screens save the scroll state before the list is replaced; the
                // main list and favorites do not.
                saveRecyclerViewScrollState()

                PhotoStudioLib.getShareHelper().getFontsByGroupAndIds(packId, list)
            }
        }

        val textTemplate = component!!.textTemplate

        val fontAdapterItems = fonts.map { font ->
            FontItem(font, textTemplate)
        }

        itemList.addAll(fontAdapterItems)

        val pack = PhotoStudioLib.getTaskQueue().getPack(packId)

        // A download row follows the fonts only when the pack reports remaining content.
        if (pack != null && pack.hasContent()) {
            val adapterItem = DownloadSimplePackageAdapterItem(packId)
            itemList.add(adapterItem)
        }
        return itemList
    }

    private fun createMainControlItemList(): List<mc.k_2<out RecyclerView.ViewHolder>> {
        val itemsList = mutableListOf<mc.k_2<out RecyclerView.ViewHolder>>()
        val backgroundRes = R.drawable.default_item_background

        itemsList.add(ImageTextItem(getFirstValue(), R.drawable.ic_addons, R.string.add_ons, backgroundRes))
        itemsList.add(ImageTextItem(getSecondValue(), R.drawable.ic_my_fonts, R.string.my_fonts, backgroundRes))
        // Favorites appears only when hasCustomFonts returns true. onFavoriteFontChanged rebuilds
        // these controls when that may change.
        if (PhotoStudioLib.getShareHelper().hasCustomFonts()) {
            itemsList.add(ImageTextItem(getThirdValue(), R.drawable.ic_favorite, R.string.favorites, backgroundRes))
        }
        return itemsList
    }

    private fun createPackControlItemList(): List<mc.k_2<out RecyclerView.ViewHolder>> {
        val backButton = ImageItem2(R.id.back_button, R.drawable.ic_back_button)
        return mutableListOf(backButton)
    }

    private fun disableMultiSelection(selectExtension: gb.a_2<mc.k_2<out RecyclerView.ViewHolder>>, identifiers: Set<Long>) {
        selectExtension.q(identifiers)
        selectExtension.C(false)

        val selectedFontId = component!!.fontId.toLong()
        val selectedFont = userFontsFastAdapter.a0(selectedFontId)

        selectExtension.x(selectedFont)

        onMultiSelectModeChanged(false)
    }

    private fun downloadOrOpenPack(pack: Pack<*>) {
        val packId = pack.id
        val taskQueue = PhotoStudioLib.getTaskQueue()

        // The pack opens directly only when it is both downloaded and available. Otherwise the
        // content dialog is shown, and its callbacks record it so onDownloadStopped can close it.
        if (taskQueue.isPackDownloaded(packId) && taskQueue.isPackAvailable(packId)) {
            taskQueue.activatePack(packId)

            showAppFontPackContent(packId)
        } else {
            baseActivity?.packContentManager?.showPackContentDialog(DefaultPackItem(pack, 2), 0, object : PackContentManager.PackContentListener {
                override fun onContentShown(dialog: PackContentDialog) {
                    // These fields are read by onDownloadStopped.
                    showDownloadedContent = true
                    downloadPackDialog = dialog
                }

                override fun onContentDismissed(dialog: PackContentDialog) {
                    showDownloadedContent = false
                    downloadPackDialog = null
                }
            })
        }
    }

    private fun enableMultiSelection(selectExtension: gb.a_2<mc.k_2<out RecyclerView.ViewHolder>>, identifier: Long) {
        val selectedFontId = component!!.fontId.toLong()

        selectExtension.n(userFontsFastAdapter.a0(selectedFontId))
        selectExtension.C(true)

        selectExtension.x(userFontsFastAdapter.a0(identifier))

        onMultiSelectModeChanged(true)
    }

    private fun fillBottomBar(textSize: Float, isFavorite: Boolean) {
        bottomBar.removeAllViews()

        bottomBar.addAddButtonDefault()

        favoriteBtn = bottomBar.addFavoritesButton(isFavorite)

        scrollBarContainer = bottomBar.addScrollBar(50, R.id.menu_text_size, textSize)

        bottomBar.addApplyButton()
    }

    private fun fillBottomBarWithDeleteButton() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addDeleteButton()
    }

    private fun notifyViewSizeChanged() {
        val view = requireView()
        // Sizes are valid only after layout. If layout is still pending, the same calculation runs
        // on the next layout pass, and the listener removes itself so it fires once.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {

            // In landscape the reported size is (container width, 0). In portrait it is (0,
            // container height + bottom bar height), e.g. 400 + 120 gives (0, 520).
            val width = when {
                PhotoStudioLib.isLandscape() -> recyclerViewContainer.width
                else -> recyclerViewContainer.height + bottomBar.height
            }

            onViewSizeChangedCallback?.onSizeChanged(
                if (PhotoStudioLib.isLandscape()) width else 0,
                if (PhotoStudioLib.isLandscape()) 0 else width
            )
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view?.removeOnLayoutChangeListener(this)
                    val width = when {
                        PhotoStudioLib.isLandscape() -> recyclerViewContainer.width
                        else -> recyclerViewContainer.height + bottomBar.height
                    }

                    onViewSizeChangedCallback?.onSizeChanged(
                        if (PhotoStudioLib.isLandscape()) width else 0,
                        if (PhotoStudioLib.isLandscape()) 0 else width
                    )

                }
            })
        }
    }

    private fun onAddCustomFontResult(intent: Intent) {
        if (intent.clipData != null) {
            val clipData = intent.clipData!!
            val count = clipData.itemCount
            val uris = mutableListOf<CustomFont?>()
            for (i in 0 until count) {
                val contentUri = clipData.getItemAt(i).uri
                // A persistable permission is taken for each URI so the font stays readable after
                // the app restarts.
                FileIOTools.takePersistableUriPermission(requireContext(), contentUri)
                val font = PhotoStudioLib.getShareHelper().findFontByUri(contentUri)
                uris.add(font)
            }
            // Only the last font that resolved is selected. A toast appears if any pick failed;
            // for example, 3 picks with 1 unresolved select the last resolved font and show the
            // toast.
            uris.lastOrNull { it != null }?.let {
                onCustomFontAdded(it)
            }
            if (uris.filterNotNull().size != count) {
                AppToast.showAnchoredFromResource(bottomBar, R.string.cant_open_file)
            }
        } else {
            intent.data?.let {
                FileIOTools.takePersistableUriPermission(requireContext(), it)
                val font = PhotoStudioLib.getShareHelper().findFontByUri(it)
                if (font == null) {
                    AppToast.showAnchoredFromResource(bottomBar, R.string.cant_open_file)
                } else {
                    onCustomFontAdded(font)
                }

            }
        }
    }

    private fun onAddCustomFontResultPreOreo(intent: Intent) {
        if (intent.clipData != null) {
            val clipData = intent.clipData!!
            val count = clipData.itemCount
            val files = ArrayList<File>()
            for (i in 0 until count) {
                val path = FileIOTools.getRealPath(clipData.getItemAt(i).uri)
                // Only paths ending in .ttf or .otf are accepted. endsWith is case-sensitive, so
                // ".TTF" is rejected.
                if (path != null && (path.endsWith(TTF_EXT) || path.endsWith(OTF_EXT))) {
                    files.add(File(path))
                }
            }
            onFileSelected(files)
            if (files.size != count) {
                AppToast.showAnchoredFromResource(bottomBar, R.string.cant_open_file)
            }
        } else {
            val path = FileIOTools.getRealPath(intent.data)
            if (path != null && (path.endsWith(TTF_EXT) || path.endsWith(OTF_EXT))) {
                onFileSelected(arrayListOf(File(path)))
            } else {
                AppToast.showAnchoredFromResource(bottomBar, R.string.cant_open_file)
            }
        }
    }

    private fun onCustomFontAdded(font: CustomFont) {
        onFontSelected(font.id)

        PhotoStudioLib.getLibraryConfig().putInt("TEXT_EDITOR_FONT_ID", font.id)
        showUserFontPackContent()
    }

    private fun onDownloadProgress(event: DownloadEvent) {
        val packId = event.packId
        val index = indexOfFirstMatching(addonsItemAdapter) { it.pack.id == packId }

        // A font pack that has no add-on row yet gets one. It goes before the first downloaded
        // entry, or at addonsItemAdapter.d() when there is none, so packs that are not downloaded
        // stay ahead of downloaded ones, as in createAddonItemList.
        if (index == -1) {
            // Every pack id that reaches this point must resolve to a pack; an unknown id throws
            // here.
            val pack = PhotoStudioLib.getTaskQueue().getPack(packId)!!
            if (pack.type != 8) {
                return
            }

            val addonItems = addonsItemAdapter.t().h()

            val insertionIndex = addonItems
                .indexOfFirst { it.pack.isDownloaded }
                .takeIf { it != -1 }
                ?: addonsItemAdapter.d()

            addonsItemAdapter.j(insertionIndex, AddonAdapterItem(pack))

            return
        }

        fontsFastAdapter.k0(index, event)
    }

    private fun onDownloadStopped(event: DownloadEvent) {
        // The row is updated through the progress path first, so it shows the final state before
        // the dialog is closed or the list is rebuilt.
        onDownloadProgress(event)

        val packId = event.packId
        // While the pack content dialog opened by downloadOrOpenPack is showing, a finished
        // download closes it and opens the pack directly if it is a downloaded font pack.
        // Otherwise the add-on rows are rebuilt once the pack is downloaded.
        if (showDownloadedContent) {
            downloadPackDialog?.dismiss()
            downloadPackDialog = null
            showDownloadedContent = false

            val pack = PhotoStudioLib.getTaskQueue().getPack(packId)!!

            if (pack.isDownloaded && pack.type == 8) {
                showAppFontPackContent(packId)
            }
        } else {
            if (PhotoStudioLib.getTaskQueue().isPackAvailable(packId)) {
                addonsItemAdapter.x(createAddonItemList())
            }
        }

    }

    private fun onFavoriteFontChanged(fontId: Int) {
        val font = PhotoStudioLib.getShareHelper().getFontById(fontId) ?: return
        if (!font.isFavorite) {
            font.addToFavorites()
            if (PhotoStudioLib.getShareHelper().hasCustomFonts() && packId == 0) {
                controlsItemAdapter.x(createMainControlItemList())
            } else if (packId == -17) {
                showAppFontPackContent(packId)
            }
            setFavoriteBtnState(true)
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_added_favorites, duration = AppToast.Duration.SHORT)
        } else {
            font.removeFromFavorites()
            setFavoriteBtnState(false)
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_removed_favorites, duration = AppToast.Duration.SHORT)

            if (!PhotoStudioLib.getShareHelper().hasCustomFonts()) {
                if (packId == -17) {
                    showAppFontPackContent(0)
                } else if (packId == 0) {
                    controlsItemAdapter.x(createMainControlItemList())
                }
            } else if (packId == -17) {
                showAppFontPackContent(packId)
            }
        }
    }

    private fun onFontSelected(fontId: Int) {
        val font = PhotoStudioLib.getShareHelper().getFontById(fontId)

        // The font is applied only inside the launchInActivity callback, so nothing changes until
        // that callback runs. An unknown font id passes order 0.
        PhotoStudioLib.getOverlayHelper().launchInActivity(
            baseActivity,
            font?.order ?: 0,
            fontId
        ) {
            onStartChange()
            component?.setFont(font!!.typeface, fontId)
            fontChangeListener?.onIntValueChanged(fontId)
            setFavoriteBtnState(font!!.isFavorite)
            PhotoStudioLib.getLibraryConfig().putString("TEXT_EDITOR_FONT_ID", fontId.toString())
            // newState.fontId drives the selection in showAppFontPackContent and the existence
            // check in checkFontExistsOrSetDefault.
            newState.fontId = fontId
            onStopChange()
        }
    }

    private fun onMultiSelectModeChanged(enabled: Boolean) {
        if (enabled) {
            fillBottomBarWithDeleteButton()
        } else {
            val component = this.component!!
            // The scale prefers the value held by the host activity. Otherwise it uses the
            // component's scale truncated to a whole number, e.g. 72.6 becomes 72.0.
            val currentScale = customScrollChangeListener?.value ?: component.scaleValue.toInt().toFloat()
            val selectedFont = PhotoStudioLib.getShareHelper().getFontById(component.fontId)
            fillBottomBar(currentScale, selectedFont?.isFavorite ?: false)
        }
    }

    private fun removeUserFonts() {
        val selectExtension = gb.c_2.a(userFontsFastAdapter)
        selectExtension.C(false)

        val selections = selectExtension.t()
        selections.forEach {
            val fontId = it.d().toInt()
            PhotoStudioLib.getShareHelper().getFontById(fontId).removeFromFavorites()
            PhotoStudioLib.getShareHelper().unloadFont(fontId)
        }
        selectExtension.j()

        component?.let {
            // If the current font was among those removed, the DEFAULT_LIMIT font is selected
            // instead.
            if (PhotoStudioLib.getShareHelper().getFontById(it.fontId) == null) {
                val font = PhotoStudioLib.getShareHelper().getFontById(FontManager.defaultLimit)
                onFontSelected(font.id)
            }
        }

        // When no fonts remain, the view returns to the main list scrolled to the top.
        if (!PhotoStudioLib.getShareHelper().hasFonts()) {
            showAppFontPackContent(0, true)
        }
    }

    private fun setFavoriteBtnState(selected: Boolean) {
        favoriteBtn?.isSelected = selected
    }

    private fun setupFontAdapter() {
        val selectExtension = gb.c_2.a(fontsFastAdapter)
        selectExtension.D(true)
        selectExtension.B(false)

        fontsFastAdapter.x0 { _, _, item, _ ->
            if (item is FontItem) {
                if (item.a()) {
                    onApplyPressed()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        fontsFastAdapter.v0 { _, _, item, _ ->
            when (item) {
                is ImageItem2 -> {
                    showAppFontPackContent(0, true)
                }
                is ImageTextItem -> {
                    val id = item.d().toInt()
                    // These ids must match the ones used in createMainControlItemList, because
                    // each branch is chosen by comparing against them.
                    if (id == getFirstValue()) {
                        // Request code 500 comes back through the 500 branch of onActivityResult.
                        baseActivity?.let { it.openAddOnsTab(500) }
                    } else if (id == getSecondValue()) {
                        // When the SYSTEM_FONT_ID group is empty, "My fonts" opens the file picker
                        // instead of an empty list.
                        if (PhotoStudioLib.getShareHelper().getFontsByGroup(FontManager.userCategoryId).isEmpty()) {
                            showAddFontDialog()
                        } else {
                            showUserFontPackContent(true)
                        }
                    } else if (id == getThirdValue()) {
                        showAppFontPackContent(-17, true)
                    }
                }
                is AddonAdapterItem -> {
                    gb.c_2.a(fontsFastAdapter).o(item)
                    downloadOrOpenPack(item.pack)
                }
                is FontItem -> {
                    onFontSelected(item.font.id)
                }
                is DownloadSimplePackageAdapterItem -> {
                    // A download starts only if this pack is not already loading, and the progress
                    // dialog appears only when startDownload accepts the request.
                    if (!PackDownloadNotifier.getInstance().isPackLoading(packId)) {
                        baseActivity?.let {
                            if (it.packContentManager.startDownload(DefaultPackItem(packId))) {
                                it.showProgressDialog()
                            }
                        }
                    }

                    rc.c_2.a(fontsFastAdapter).u(component!!.fontId.toLong(), false, false)
                }
            }
            false
        }
    }

    private fun setupRecyclerView() {
        val screenWidthPx = if (PhotoStudioLib.isLandscape()) {
            resources.getDimensionPixelSize(R.dimen.font_list_land_width)
        } else resources.displayMetrics.widthPixels
        // Column count is the list width divided by one cell (miniature plus spacing), using
        // integer division. For example, 1080 / (100 + 8) gives 10 columns.
        setColumnsNum(screenWidthPx / (resources.getDimensionPixelSize(R.dimen.miniature_size) + PhotoStudioLib.getSpareDimen()))

        val recyclerView = recyclerView
        val layoutManager = GridLayoutManager(recyclerView.context, columnsNum)
        layoutManager.F2(true)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (packId != 0 && fontsFastAdapter.S(position) is DownloadSimplePackageAdapterItem) {
                    columnsNum
                } else {
                    1
                }
        }

        recyclerView.layoutManager = layoutManager

        val decoration = RecyclerLayouts.createSpacingDecoration(recyclerView.resources.getDimensionPixelSize(R.dimen.miniature_spacing))
        decoration.setIncludeEdge(false)

        recyclerView.addItemDecoration(decoration)
        recyclerView.itemAnimator = null

        if (!PhotoStudioLib.isLandscape()) {
            // In portrait the list height is fixed at one third of the screen height, for example
            // 1920 / 3 = 640 px.
            recyclerView.layoutParams.height = recyclerView.resources.displayMetrics.heightPixels / 3
        }
    }

    private fun setupUserFontAdapter() {
        val selectExtension = gb.c_2.a(userFontsFastAdapter)
        selectExtension.D(true)
        selectExtension.B(false)

        userFontsFastAdapter.w0 { _, _, item, _ ->
            if (item is FontItem) {
                val s = gb.c_2.a(userFontsFastAdapter)
                if (s.t().isEmpty() && !s.s()) {
                    enableMultiSelection(s, item.d())
                } else if (s.t().size == 1) {
                    if (s.s()) {
                        disableMultiSelection(s, setOf(item.d()))
                    } else {
                        enableMultiSelection(s, item.d())
                    }
                } else {
                    if (s.s()) {
                        s.x(userFontsFastAdapter.a0(item.d()))
                    }
                }
                true
            } else {
                false
            }
        }

        userFontsFastAdapter.x0 { _, _, item, _ ->
            var handled = false
            if (item is FontItem) {
                val s = gb.c_2.a(userFontsFastAdapter)
                if (s.s()) {
                    if (item.a()) {
                        if (s.t().size == 1) {
                            disableMultiSelection(s, setOf(item.d()))
                        } else {
                            s.n(userFontsFastAdapter.a0(item.d()))
                        }
                    } else {
                        s.x(userFontsFastAdapter.a0(item.d()))
                    }
                    handled = true
                } else if (item.a()) {
                    onApplyPressed()
                    handled = true
                }
            }

            handled
        }

        userFontsFastAdapter.v0 { _, _, item, _ ->
            when (item) {
                is ImageItem2 -> {
                    val s = gb.c_2.a(userFontsFastAdapter)
                    if (s.s()) {
                        disableMultiSelection(s, s.t().map { it.d() }.toSet())
                    } else {
                        showAppFontPackContent(0, true)
                    }
                }
                is FontItem -> {
                    onFontSelected(item.font.id)
                }
            }
            false
        }
    }

    private fun showAddFontDialog() {
        val mimeTypes = arrayOf(
            "application/octet-stream",
            "application/x-font-ttf",
            "application/x-font-otf",
            "application/font-sfnt",
            "font/ttf",
            "font/otf"
        )
        // The picked files return through onActivityResult with RC_ADD_CUSTOM_FONT.
        ContentUriUtils.openDocumentPicker(
            requireActivity(),
            getString(R.string.add_font),
            mimeTypes,
            true,
            RC_ADD_CUSTOM_FONT
        )
    }

    private fun showAppFontPackContent(packId: Int, scrollToStart: Boolean = false) {
        // The adapter is set only when it differs, because setting a RecyclerView adapter rebinds
        // all views.
        if (recyclerView.adapter != fontsFastAdapter) {
            recyclerView.adapter = fontsFastAdapter
        }

        this.packId = packId

        val itemForSelection: Long
        if (packId == 0) {
            controlsItemAdapter.x(createMainControlItemList())
            addonsItemAdapter.x(createAddonItemList())
        } else {
            controlsItemAdapter.x(createPackControlItemList())
            addonsItemAdapter.o()
        }

        fontsItemAdapter.x(createFontAdapterItemList(packId))

        if (packId == 0) {
            val font = gb.c_2.a(fontsFastAdapter)
            font.r(font.t())

            val groupOfFont = PhotoStudioLib.getShareHelper().getGroupOfFont(newState.fontId)
            // On the main list, a font that belongs to a pack (group > 0) selects that pack's
            // add-on row instead of the font. The value is -1 when that pack has no row.
            itemForSelection = if (groupOfFont > 0) {
                addonsItemAdapter.t().h()
                    .find { it.pack.id == groupOfFont }?.d() ?: -1L
            } else {
                newState.fontId.toLong()
            }
        } else {
            itemForSelection = newState.fontId.toLong()
        }

        gb.c_2.a(fontsFastAdapter).y(itemForSelection, false, false)

        // Scroll goes to the top when scrollToStart is set; otherwise it goes to the position of
        // the selected item.
        val scrollToPosition = if (scrollToStart) 0 else fontsFastAdapter.a0(itemForSelection).toInt()

        scrollToPosition(scrollToPosition)

        val font = PhotoStudioLib.getShareHelper().getFontById(itemForSelection.toInt())
        setFavoriteBtnState(font?.isFavorite ?: false)
    }

    private fun showRemoveUserFontsDialog() {
        SimpleDialog.newBuilder()
            .setTitle(R.string.warning)
            .setMessage(R.string.remove_all_items_confirmation)
            .setPositiveButton(R.string.remove)
            .setNegativeButton(R.string.cancel)
            .build()
            .setDismissListener {
                val selectExtension = gb.c_2.a(userFontsFastAdapter)
                disableMultiSelection(selectExtension, selectExtension.t().map { it.d() }.toSet())
            }
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositiveClick() {
                    removeUserFonts()
                    onMultiSelectModeChanged(false)
                }
            }).show(requireActivity())
    }

    private fun showUserFontPackContent(scrollToStart: Boolean = false) {
        // Setting packId to SYSTEM_FONT_ID is what lets onBackPressed and onClick treat this
        // screen as the user-font list.
        recyclerView.adapter = userFontsFastAdapter

        packId = FontManager.userCategoryId

        userFontsControlItemAdapter.x(createPackControlItemList())
        userFontsItemAdapter.x(createFontAdapterItemList(packId))

        val fontId = component!!.fontId
        gb.c_2.a(userFontsFastAdapter).y(fontId.toLong(), false, false)

        val scrollToPosition = if (scrollToStart) 0 else userFontsFastAdapter.a0(fontId.toLong()).toInt()

        scrollToPosition(scrollToPosition)

        val font = PhotoStudioLib.getShareHelper().getFontById(fontId)
        setFavoriteBtnState(font?.isFavorite ?: false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            RC_ADD_CUSTOM_FONT -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // With scoped storage, fonts are read through content URIs. Otherwise the real
                    // file path and its extension are checked.
                    if (ScopedStorageUtils.isScopedStorage()) {
                        onAddCustomFontResult(intent)
                    } else {
                        onAddCustomFontResultPreOreo(intent)
                    }
                }
            }
            500 -> {
                // On return from the add-ons screen, a font that no longer exists is replaced by
                // the default, and a missing component is selected again.
                checkFontExistsOrSetDefault()

                if (component == null) {
                    onNewComponentSelected()
                }

                val groupId = PhotoStudioLib.getShareHelper().getGroupOfFont(newState.fontId)
                // hasFonts is true only when the current font's group is a downloaded pack.
                val hasFonts = groupId > 0 && PhotoStudioLib.getTaskQueue().isPackAvailable(groupId)

                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK but no extras, the list is left as it is.
                    if (intent != null && intent.extras != null) {
                        // The pack id defaults to 0 when the extra is missing; -1 leads to the
                        // main list scrolled to the top.
                        val packId = intent.extras!!.getInt("LAST_DOWNLOADED_PACK_ID", 0)

                        // A freshly downloaded font pack takes priority over returning to the
                        // current font's group.
                        if (packId > 0 && PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8) &&
                            PhotoStudioLib.getTaskQueue().isPackAvailable(packId)) {
                            showAppFontPackContent(packId)
                        } else if (hasFonts) {
                            if (packId == -1) {
                                showAppFontPackContent(0, true)
                            } else {
                                showAppFontPackContent(groupId)
                            }
                        } else {
                            showAppFontPackContent(0, true)
                        }
                    }
                } else {
                    if (hasFonts) {
                        showAppFontPackContent(groupId)
                    } else {
                        showAppFontPackContent(0)
                    }
                }
            }
        }
    }

    override fun onApplyPressed() {
        component?.applyChanges()
        // The activity is notified only when the parent fragment did not handle the apply.
        if (!notifyParentFragmentOnApplyPressed()) {
            (activity as? ApplyListener)?.onApplyPressed()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FloatValueAccessor) {
            customScrollChangeListener = context
        }
        if (context is OnIntValueListener) {
            fontChangeListener = context
        }
    }

    override fun onBackPressed(): Boolean {
        // Back from the user-font list first leaves multi-select mode if it is on, and otherwise
        // returns to the main list. Back from a pack or favorites also returns to the main list.
        // Only on the main list does back apply the changes and return true; every other path
        // returns false.
        if (packId != FontManager.userCategoryId) {
            if (packId == 0) {
                component?.applyChanges()
                return true
            } else {
                showAppFontPackContent(0, true)
            }
        } else {
            val selectExtension = gb.c_2.a(userFontsFastAdapter)
            if (selectExtension.s()) {
                val selections = selectExtension.t().map { it.d() }.toSet()
                disableMultiSelection(selectExtension, selections)
            } else {
                showAppFontPackContent(0, true)
            }
        }

        return false
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.bottom_bar_apply_button -> onApplyPressed()
            R.id.bottom_bar_favorite_button -> onFavoriteFontChanged(component!!.fontId)
            R.id.bottom_bar_add_button -> showAddFontDialog()
            R.id.bottom_bar_delete_button -> showRemoveUserFontsDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.text_fonts_list_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        // Reporting (0, 0) tells the listener the panel is gone before the callback is dropped.
        onViewSizeChangedCallback?.onSizeChanged(0, 0)
        onViewSizeChangedCallback = null
        customScrollChangeListener = null
        fontChangeListener = null
        // Gives the text scale listener back to whoever held it before onNewComponentSelected.
        component?.setTextScaleListener(prevOnTextScaleChangeListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        val packId = event.packId

        if (addonsItemAdapter.t().isEmpty()) {
            return
        }
        // Only font pack events (type 8) are handled. State 2 goes to the progress handler and 3
        // to the stopped handler; any other state is ignored.
        if (!PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8)) {
            return
        }

        when (event.state) {
            2 -> {
                onDownloadProgress(event)
            }
            3 -> {
                onDownloadStopped(event)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFullAddonEvent(event: PackDownloadEvent) {
        // A full add-on download opens that pack directly.
        showAppFontPackContent(event.packId)
    }

    override fun onFileSelected(files: ArrayList<File>) {
        var font: CustomFont? = null
        // When several existing files are given, the font of the last one is the one used.
        for (file in files) {
            if (file.exists()) {
                font = PhotoStudioLib.getShareHelper().findFontByName(file.path)
            }
        }

        if (font != null) {
            onCustomFontAdded(font)
        }
    }

    override fun cancelFileSelection() {}

    fun onPackagePurchased() {}

    override fun onNewComponentSelected() {
        val item = selectedComponentProvider?.selectedComponent as? PhotoTextComponent

        if (item != null) {
            // Both states are copied from the component only on a fresh start. After a restore,
            // the saved states are kept.
            if (!isStateRestored) {
                val copy = item.cookie
                oldState.copyFrom(copy)
                newState.copyFrom(copy)
                isStateRestored = false
            }
            // The previous scale listener is kept so onDestroyView can restore it.
            prevOnTextScaleChangeListener = item.textScaleListener
            item.setTextScaleListener(this)
        }
        component = item

        component?.let { c ->

            val currentFont: CustomFont?
            if (PhotoStudioLib.getShareHelper().isFontInstalled(c.fontId)) {
                currentFont = PhotoStudioLib.getShareHelper().getFontById(c.fontId)
            } else {
                currentFont = PhotoStudioLib.getShareHelper().getFontById(FontManager.defaultLimit)
                c.setFont(currentFont.typeface, currentFont.id)
            }

            currentFont?.let { font ->
                if (PhotoStudioLib.getShareHelper().isFontLoaded(font.id)) {
                    showUserFontPackContent()
                } else {
                    val fontOfGroup = PhotoStudioLib.getShareHelper().getGroupOfFont(font.id)
                    showAppFontPackContent(fontOfGroup)
                }

                val scale = customScrollChangeListener?.value
                fillBottomBar(scale ?: c.scaleValue.toInt().toFloat(), font.isFavorite)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStopTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onTextScaleChanged(scale: Float, progress: Float) {
        // The scale is always recorded in newState. The slider is updated only while the visible
        // slider is the text-size one.
        newState.scaleFactor = scale
        if (scrollBarContainer?.id == R.id.menu_text_size) {
            scrollBarContainer?.setValueByIndex(progress)
        }
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        if (customScrollChangeListener != null) {
            // Slider progress is offset by 50 to give the scale, so progress 0 maps to 50 and
            // progress 25 maps to 75.
            customScrollChangeListener!!.value = (scrollBar.progressFloat + 50)
        } else {
            val component = this.component

            if (component != null) {
                val scale = scrollBar.progressFloat + 50
                if (scale != component.scaleValue) {
                    component.scaleValue = scale
                    // fontSize is stored as a ratio, e.g. a current scale of 60 over a base of 40
                    // gives 1.5.
                    newState.fontSize = component.currentScale / component.baseScale
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The text is aligned only on first creation, not after a restore. If layout is still
        // pending, alignment waits for one layout pass.
        if (savedInstanceState == null) {
            if (arguments?.get(ARG_MOVE_TEXT_ON_LAYOUT_CHANGE) as? Boolean ?: false) {
                if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                    alignComponentToImageOptionally(alignX = false)
                } else {
                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v?.removeOnLayoutChangeListener(this)
                            alignComponentToImageOptionally(alignX = false)
                        }
                    })
                }
            }
        } else {
            // This flag is read by onNewComponentSelected to keep the restored states.
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
        }

        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)

        // The adapters and layout must be ready before onNewComponentSelected fills the list.
        setupFontAdapter()
        setupUserFontAdapter()
        setupRecyclerView()
        onNewComponentSelected()
        notifyViewSizeChanged()
        // Registration comes last so no event arrives before the list exists. It is undone in
        // onDestroyView.
        EventBus.getDefault().register(this)
    }

    companion object {
        const val TAG = "TextFontsListFragment"

        private const val ARG_PACK_ID = "ARG_PACK_ID"
        private const val ARG_MOVE_TEXT_ON_LAYOUT_CHANGE = "ARG_MOVE_TEXT_ON_LAYOUT_CHANGE"
        private const val TTF_EXT = ".ttf"
        private const val OTF_EXT = ".otf"

        private const val RC_ADD_CUSTOM_FONT = 99

        @JvmStatic
        fun newInstance(packId: Int = 0, moveTextOnLayoutChange: Boolean = true): TextFontsListFragment {
            return TextFontsListFragment().apply {
                val args = Bundle()
                args.putInt(ARG_PACK_ID, packId)
                args.putBoolean(ARG_MOVE_TEXT_ON_LAYOUT_CHANGE, moveTextOnLayoutChange)
                arguments = args
            }
        }
    }
}
