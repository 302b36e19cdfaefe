/*
 * Lets the user choose the font of the selected PhotoTextComponent from a grid. The grid shows one
 * of four lists: the main list with control entries and add-on packs, the fonts of one pack, the
 * favorites, or the fonts the user added from files. Two FastAdapters drive the grid: one built
 * from three stacked item adapters for app fonts, and one for user fonts with its own
 * multi-selection for removal. showAppFontPackContent and showUserFontPackContent switch the
 * RecyclerView between them and rebuild their rows, while every font choice goes through
 * onFontSelected, which updates the component, newState and the favorites button. EventBus
 * download events update the add-on rows, and the bottom bar switches between size, favorite and
 * apply controls and a delete bar. onViewCreated sets up both adapters and the grid before the
 * first onNewComponentSelected and registers with EventBus, which onDestroyView undoes.
 */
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
import app.listeners.ApplyPressedListener
import app.listener.SizeListener
import app.listeners.TextScaleListener
import app.miniature.FontItem
import app.miniature.IconItem
import app.packs.install.PackInstallManager
import app.ui.decor.GridItemDecoration
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.ContentUriUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.ScopedStorageUtils
import com.ixlevia.photostudio.visual.adapters.indexOfFirstMatching
import com.ixlevia.photostudio.visual.adapters.viewholders.AddonAdapterItem
import com.ixlevia.photostudio.visual.adapters.viewholders.DownloadSimplePackageAdapterItem
import app.miniature.TintedIconItem
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PhotoTextComponent
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import app.context.StudioLib as PhotoStudioLib
import java.io.File
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.select.getSelectExtension
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Font picker for the selected PhotoTextComponent. packId records the list on screen: 0 is the
 * main list, -17 is favorites, FontCatalog.userCategoryId is the user-font list, and any other
 * value is a single pack. onBackPressed and the event handlers branch on it.
 */
class TextFontsListFragment : BaseOptionsFragmentWithRecyclerView<PhotoTextComponent>(), TextScaleListener {
    /**
     * Written only by showAppFontPackContent and showUserFontPackContent; it starts at 0, the main
     * list, until one of them runs.
     */
    private var packId = 0
    /**
     * Assigned in onViewCreated before notifyViewSizeChanged reads its width or height.
     */
    private lateinit var recyclerViewContainer: View
    /**
     * Snapshot of the component's cookie taken when the component is selected; font and size edits
     * do not change it, and it goes into and comes back from the saved instance state with
     * newState.
     */
    private val oldState = TextCookie()
    /**
     * Holds the edits: onFontSelected sets fontId, onTextScaleChanged sets scaleFactor and
     * onValueChanged sets fontSize, and showAppFontPackContent picks the row to select from its
     * fontId.
     */
    private val newState = TextCookie()

    private val addonsItemAdapter = ItemAdapter<AddonAdapterItem>()
    private val controlsItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val fontsItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Global positions run through controls first, then add-on rows, then font rows, so getItem,
     * getPosition and the span lookup all count across the three adapters in that order.
     */
    private val fontsFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(
        listOf<ItemAdapter<out IItem<out RecyclerView.ViewHolder>>>(controlsItemAdapter, addonsItemAdapter, fontsItemAdapter)
    )

    private val userFontsControlItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val userFontsItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Kept apart from fontsFastAdapter so that the user-font list has its own select extension,
     * whose multi-select mode drives removal without touching the app-font grid.
     */
    private val userFontsFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(
        listOf(userFontsControlItemAdapter, userFontsItemAdapter)
    )

    /**
     * Set while a pack dialog opened by downloadOrOpenPack is on screen; onDownloadStopped checks
     * showDownloadedContent to close the dialog and open the finished pack.
     */
    private var downloadPackDialog: PackContentDialog? = null
    private var showDownloadedContent = false

    /**
     * Replaced each time fillBottomBar rebuilds the bar, and onTextScaleChanged moves its value
     * when the component's scale changes.
     */
    private var scrollBarContainer: CustomScrollBarGroup? = null
    private var favoriteBtn: View? = null
    /**
     * Both listeners are taken from the host context in onAttach only when it implements the
     * interface, and cleared in onDestroyView; when the accessor is present, scroll bar values go
     * to it instead of straight to the component.
     */
    private var customScrollChangeListener: FloatValueAccessor? = null
    private var fontChangeListener: OnIntValueListener? = null
    /**
     * The listener the component had before this fragment installed itself in
     * onNewComponentSelected; onDestroyView puts it back.
     */
    private var prevOnTextScaleChangeListener: TextScaleListener? = null
    /**
     * Receives the panel's extent from notifyViewSizeChanged, and (0, 0) once the view is
     * destroyed.
     */
    var onViewSizeChangedCallback: SizeListener? = null

    /**
     * Used on return from the add-ons screen: when newState's font id no longer resolves, the
     * FontCatalog.defaultLimit font is selected in its place.
     */
    private fun checkFontExistsOrSetDefault() {
        if (PhotoStudioLib.getShareHelper().getFontById(newState.fontId) == null) {
            onFontSelected(FontCatalog.defaultLimit)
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

        // Fetched once, and both the remote list and the downloaded list are filtered from it.
        val allPacks = taskQueue.getPacksOfType(type)
        val libraryOrderedPacks = allPacks.filter { it.isInstalled }
        // Packs that are not downloaded follow the store's order for the type.
        val remotePacks = PackageListUtils.sortPacks(allPacks.filter { !it.isInstalled }, taskQueue.getExtraIds(type))

        val result = mutableListOf<AddonAdapterItem>()
        // take(3) keeps at most the first three after sorting, and fewer when fewer packs are not
        // installed.
        result += remotePacks.take(3).map { AddonAdapterItem(it) }

        if (libraryOrderedPacks.isNotEmpty()) {
            // Downloaded packs keep the order getPacksOfType returned; they are not sorted.
            result += allPacks.asSequence().filter { it.isInstalled }.map { AddonAdapterItem(it) }
        }
        return result
    }

    /**
     * Builds the font rows for packId: the favorites group by id lookup, and the main list or a
     * single pack through getFontsExcluding, with a full-width download row appended when the pack
     * is restricted.
     */
    private fun createFontAdapterItemList(packId: Int): List<IItem<out RecyclerView.ViewHolder>> {
        val itemList = mutableListOf<IItem<out RecyclerView.ViewHolder>>()

        // The id list holds the favorite ids only when the component restricts its font list;
        // otherwise it is empty, and the same list is passed to every branch below.
        val list = if (component!!.isFontListRestricted) {
            PhotoStudioLib.getShareHelper().favoriteIds
        } else {
            listOf()
        }
        val fonts = when (packId) {
            // -17 is the favorites group
            -17 -> {
                PhotoStudioLib.getShareHelper().getFontsByIds(list)
            }
            0 -> {
                PhotoStudioLib.getShareHelper().getFontsExcluding(0, list)
            }
            else -> {
                // Scroll state is saved only when a single pack is opened, before its rows replace
                // the current ones.
                saveRecyclerViewScrollState()

                PhotoStudioLib.getShareHelper().getFontsExcluding(packId, list)
            }
        }

        // Every row renders the component's own text template as its preview.
        val textTemplate = component!!.textTemplate

        val fontAdapterItems = fonts.map { font ->
            FontItem(font, textTemplate)
        }

        itemList.addAll(fontAdapterItems)

        // getPack is also looked up for 0 and -17; the download row is added only when a pack
        // comes back and is restricted.
        val pack = PhotoStudioLib.getTaskQueue().getPack(packId)

        if (pack != null && pack.isRestricted) {
            val adapterItem = DownloadSimplePackageAdapterItem(packId)
            itemList.add(adapterItem)
        }
        return itemList
    }

    private fun createMainControlItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        val itemsList = mutableListOf<IItem<out RecyclerView.ViewHolder>>()
        val backgroundRes = R.drawable.default_item_background

        // The identifiers come from FontControlIds, and the click listener in setupFontAdapter
        // compares against the same values.
        itemsList.add(IconItem(FontControlIds.addOns, R.drawable.ic_addons, R.string.add_ons, backgroundRes))
        itemsList.add(IconItem(FontControlIds.myFonts, R.drawable.ic_my_fonts, R.string.my_fonts, backgroundRes))
        // The favorites entry exists only while hasFonts is true, which is why
        // onFavoriteFontChanged rebuilds these rows when that can change.
        if (PhotoStudioLib.getShareHelper().hasFonts()) {
            itemsList.add(IconItem(FontControlIds.favorites, R.drawable.ic_favorite, R.string.favorites, backgroundRes))
        }
        return itemsList
    }

    private fun createPackControlItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        // A single back row; a TintedIconItem click in either adapter returns to the main list, or
        // first ends multi-select in the user list.
        val backButton = TintedIconItem(R.id.back_button, R.drawable.ic_back_button)
        return mutableListOf<IItem<out RecyclerView.ViewHolder>>(backButton)
    }

    private fun disableMultiSelection(selectExtension: SelectExtension<IItem<out RecyclerView.ViewHolder>>, identifiers: Set<Long>) {
        // Leaves multi-select: the given rows are deselected, then the component's current font is
        // selected again so that single-select mode always marks it. Font rows use the font id as
        // identifier, which getPosition relies on.
        selectExtension.deselectByIdentifiers(identifiers)
        selectExtension.multiSelect = false

        val selectedFontId = component!!.fontId.toLong()
        val selectedFont = userFontsFastAdapter.getPosition(selectedFontId)

        selectExtension.select(selectedFont)

        onMultiSelectModeChanged(false)
    }

    private fun downloadOrOpenPack(pack: ContentItem<*>) {
        val packId = pack.packId
        val taskQueue = PhotoStudioLib.getTaskQueue()

        // Only a pack that is both purchased and available opens directly; any other pack goes
        // through the pack dialog.
        if (taskQueue.isPurchased(packId) && taskQueue.isPackAvailable(packId)) {
            taskQueue.onSelectionChanged(packId)

            showAppFontPackContent(packId)
        } else {
            // The dialog callbacks record the dialog, so that a download ending while it is up can
            // close it and open the pack in onDownloadStopped.
            baseActivity?.contentManager?.showPackDialog(PackDownloadRequest(pack, 2), 0, object : PackInstallManager.EmptyPackDialogCallback() {
                override fun onDialogShown(dialog: PackContentDialog) {
                    showDownloadedContent = true
                    downloadPackDialog = dialog
                }

                override fun onDialogDismissed(dialog: PackContentDialog) {
                    showDownloadedContent = false
                    downloadPackDialog = null
                }
            })
        }
    }

    private fun enableMultiSelection(selectExtension: SelectExtension<IItem<out RecyclerView.ViewHolder>>, identifier: Long) {
        // The current font is deselected first, so the multi-selection starts with only the
        // long-pressed font; the bottom bar then switches to the cross and delete buttons.
        val selectedFontId = component!!.fontId.toLong()

        selectExtension.deselect(userFontsFastAdapter.getPosition(selectedFontId))
        selectExtension.multiSelect = true

        selectExtension.select(userFontsFastAdapter.getPosition(identifier))

        onMultiSelectModeChanged(true)
    }

    private fun fillBottomBar(textSize: Float, isFavorite: Boolean) {
        // Rebuilt from scratch in this order: add, favorite, text-size scroll bar, apply. The
        // scroll bar gets R.id.menu_text_size, the id onTextScaleChanged checks before moving it.
        bottomBar.removeAllViews()

        bottomBar.addAddButtonDefault()

        favoriteBtn = bottomBar.addFavoritesButton(isFavorite)

        scrollBarContainer = bottomBar.addScrollBar(50, R.id.menu_text_size, textSize)

        bottomBar.addApplyButton()
    }

    private fun fillBottomBarWithDeleteButton() {
        // Shown while the user-font list is in multi-select, in place of the size and favorite
        // controls.
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addDeleteButton()
    }

    /**
     * Reports one extent. In landscape it is the container width, passed as the first value; in
     * portrait it is the container height plus the bottom bar height, passed as the second. For
     * example, portrait with a 600 px container and a 120 px bar gives onSizeChanged(0, 720).
     */
    private fun notifyViewSizeChanged() {
        val view = requireView()
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {

            val width = when {
                PhotoStudioLib.isLandscape() -> recyclerViewContainer.width
                else -> recyclerViewContainer.height + bottomBar.height
            }

            onViewSizeChangedCallback?.onSizeChanged(
                if (PhotoStudioLib.isLandscape()) width else 0,
                if (PhotoStudioLib.isLandscape()) 0 else width
            )
        } else {
            // Before layout the sizes are not final, so the report waits for the next layout pass,
            // and the listener removes itself after one call.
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
        // clipData is present when several files were picked; otherwise the single choice arrives
        // in intent.data.
        if (intent.clipData != null) {
            val clipData = intent.clipData!!
            val count = clipData.itemCount
            val uris = mutableListOf<CustomFont?>()
            for (i in 0 until count) {
                val contentUri = clipData.getItemAt(i).uri
                // The persistable permission is taken before the font is resolved, so the uri
                // stays readable after this result is handled.
                FileIOTools.takePersistableUriPermission(requireContext(), contentUri)
                val font = PhotoStudioLib.getShareHelper().getFontByUri(contentUri)
                uris.add(font)
            }
            // Only the last font that resolved is selected. For example, with three files picked
            // and the second unreadable, the third is selected and a toast reports the failure.
            uris.lastOrNull { it != null }?.let {
                onCustomFontAdded(it)
            }
            if (uris.filterNotNull().size != count) {
                AppToast.showAnchoredFromResource(bottomBar, R.string.cant_open_file)
            }
        } else {
            intent.data?.let {
                FileIOTools.takePersistableUriPermission(requireContext(), it)
                val font = PhotoStudioLib.getShareHelper().getFontByUri(it)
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
                // Only paths ending in .ttf or .otf are kept; endsWith compares case-sensitively,
                // so upper-case extensions are dropped.
                if (path != null && (path.endsWith(TTF_EXT) || path.endsWith(OTF_EXT))) {
                    files.add(File(path))
                }
            }
            onFileSelected(files)
            // A toast appears when any item was dropped. For example, four picked items with one
            // .zip among them leave three files and show the toast.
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
        // Selects the new font, stores its id under TEXT_EDITOR_FONT_ID and switches to the
        // user-font list, where it now appears.
        onFontSelected(font.id)

        PhotoStudioLib.getLibraryConfig().putInt("TEXT_EDITOR_FONT_ID", font.id)
        showUserFontPackContent()
    }

    private fun onDownloadProgress(event: DownloadEvent) {
        val packId = event.packId
        // Looks for the add-on row of the event's pack; -1 means the pack has no row yet.
        val index = addonsItemAdapter.indexOfFirstMatching { it.pack.packId == packId }

        // A font pack that has no add-on row yet gets one. It goes before the first downloaded
        // entry, or at addonsItemAdapter.adapterItemCount when there is none, so packs that are not downloaded
        // stay ahead of downloaded ones, as in createAddonItemList.
        if (index == -1) {
            val pack = PhotoStudioLib.getTaskQueue().getPack(packId)!!
            if (!PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8)) {
                return
            }

            val addonItems = addonsItemAdapter.itemList.items

            val insertionIndex = addonItems
                .indexOfFirst { it.pack.isInstalled }
                .takeIf { it != -1 }
                ?: addonsItemAdapter.adapterItemCount

            addonsItemAdapter.add(insertionIndex, AddonAdapterItem(pack))

            return
        }

        // For an existing row the event goes along as the change payload, so the row can redraw
        // its progress without a full rebind.
        fontsFastAdapter.notifyAdapterItemChanged(index, event)
    }

    private fun onDownloadStopped(event: DownloadEvent) {
        // The row is updated first. If a pack dialog was open, it is closed and the pack opens
        // when it is installed and of type 8; with no dialog, the add-on rows are rebuilt once the
        // pack is available, which moves it among the downloaded ones.
        onDownloadProgress(event)

        val packId = event.packId
        if (showDownloadedContent) {
            downloadPackDialog?.dismiss()
            downloadPackDialog = null
            showDownloadedContent = false

            val pack = PhotoStudioLib.getTaskQueue().getPack(packId)!!

            if (pack.isInstalled && PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8)) {
                showAppFontPackContent(packId)
            }
        } else {
            if (PhotoStudioLib.getTaskQueue().isPackAvailable(packId)) {
                addonsItemAdapter.set(createAddonItemList())
            }
        }

    }

    private fun onFavoriteFontChanged(fontId: Int) {
        val font = PhotoStudioLib.getShareHelper().getFontById(fontId) ?: return
        if (!font.isFavorite) {
            font.addToFavorite()
            // Adding the first favorite can make the favorites entry appear on the main list, and
            // on the favorites list the rows are rebuilt to include the font.
            if (PhotoStudioLib.getShareHelper().hasFonts() && packId == 0) {
                controlsItemAdapter.set(createMainControlItemList())
            } else if (packId == -17) {
                showAppFontPackContent(packId)
            }
            setFavoriteBtnState(true)
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_added_favorites, duration = AppToast.Duration.SHORT)
        } else {
            font.removeFromFavorite()
            setFavoriteBtnState(false)
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_removed_favorites, duration = AppToast.Duration.SHORT)

            // Removing the last favorite leaves the favorites list empty, so it returns to the
            // main list; on the main list the favorites entry is dropped.
            if (!PhotoStudioLib.getShareHelper().hasFonts()) {
                if (packId == -17) {
                    showAppFontPackContent(0)
                } else if (packId == 0) {
                    controlsItemAdapter.set(createMainControlItemList())
                }
            } else if (packId == -17) {
                showAppFontPackContent(packId)
            }
        }
    }

    private fun onFontSelected(fontId: Int) {
        val font = PhotoStudioLib.getShareHelper().getFontById(fontId)

        // The pack (0 when the font is unknown) and the font id go to the overlay helper together
        // with a block that makes the change. The block dereferences font, so the id must resolve
        // when it runs.
        PhotoStudioLib.getOverlayHelper().onActivityAction(
            baseActivity,
            font?.pack ?: 0,
            fontId
        ) {
            // onStartChange and onStopChange bracket the edit. In between, the component, the host
            // listener, the favorites button, the stored TEXT_EDITOR_FONT_ID and newState all get
            // the new font.
            onStartChange()
            component?.setFont(font!!.typeface, fontId)
            fontChangeListener?.onIntValueChanged(fontId)
            setFavoriteBtnState(font!!.isFavorite)
            PhotoStudioLib.getLibraryConfig().putString("TEXT_EDITOR_FONT_ID", fontId.toString())
            newState.fontId = fontId
            onStopChange()
        }
    }

    private fun onMultiSelectModeChanged(enabled: Boolean) {
        if (enabled) {
            fillBottomBarWithDeleteButton()
        } else {
            val component = this.component!!
            // Without the host accessor, the scale comes from the component and is truncated
            // toward zero, e.g. 72.6 becomes 72.0.
            val currentScale = customScrollChangeListener?.getValue() ?: component.scaleValue.toInt().toFloat()
            val selectedFont = PhotoStudioLib.getShareHelper().getFontById(component.fontId)
            fillBottomBar(currentScale, selectedFont?.isFavorite ?: false)
        }
    }

    private fun removeUserFonts() {
        val selectExtension = userFontsFastAdapter.getSelectExtension()
        // multiSelect is turned off before deletion. Each selected identifier is taken as a font
        // id, removed from favorites and set inactive, and then the selected rows are deleted.
        selectExtension.multiSelect = false

        val selections = selectExtension.selectedItems
        selections.forEach {
            val fontId = it.identifier.toInt()
            PhotoStudioLib.getShareHelper().getFontById(fontId)?.removeFromFavorite()
            PhotoStudioLib.getShareHelper().setFontInactive(fontId)
        }
        selectExtension.deleteAllSelectedItems()

        // When the component's font was among the removed ones, it falls back to the
        // FontCatalog.defaultLimit font.
        component?.let {
            if (PhotoStudioLib.getShareHelper().getFontById(it.fontId) == null) {
                onFontSelected(FontCatalog.defaultLimit)
            }
        }

        // With no user fonts left, the grid goes back to the main list, scrolled to the start.
        if (PhotoStudioLib.getShareHelper().getFontsForCategory(USER_FONTS_ID).isEmpty()) {
            showAppFontPackContent(0, true)
        }
    }

    private fun setFavoriteBtnState(selected: Boolean) {
        favoriteBtn?.isSelected = selected
    }

    private fun setupFontAdapter() {
        val selectExtension = fontsFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        // With deselection off, a tap on the selected row cannot clear it; that tap reaches
        // onPreClickListener, which applies the font instead.
        selectExtension.allowDeselection = false

        // A tap on the font that is already selected applies it.
        fontsFastAdapter.onPreClickListener = { _, _, item, _ ->
            if (item is FontItem) {
                if (item.isSelected) {
                    onApplyPressed()
                    // Returning true consumes the click, so onClickListener does not run for it.
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }

        fontsFastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> {
                    showAppFontPackContent(0, true)
                }
                is IconItem -> {
                    val id = item.identifier.toInt()
                    if (id == FontControlIds.addOns) {
                        // Request code 500 is handled in onActivityResult, and the int array
                        // limits the add-ons screen to pack type 8.
                        baseActivity?.startAddOnsActivity(500, intArrayOf(8))
                    } else if (id == FontControlIds.myFonts) {
                        // With no user fonts yet, the file picker opens directly instead of an
                        // empty list.
                        if (PhotoStudioLib.getShareHelper().getFontsForCategory(USER_FONTS_ID).isEmpty()) {
                            showAddFontDialog()
                        } else {
                            showUserFontPackContent(true)
                        }
                    } else if (id == FontControlIds.favorites) {
                        showAppFontPackContent(-17, true)
                    }
                }
                is AddonAdapterItem -> {
                    // Pack rows are deselected right away, so the selection stays on font rows.
                    fontsFastAdapter.getSelectExtension().deselect(item)
                    downloadOrOpenPack(item.pack)
                }
                is FontItem -> {
                    onFontSelected(item.font.id)
                }
                is DownloadSimplePackageAdapterItem -> {
                    // A download starts only when the current pack is not already downloading; the
                    // != true check also lets a null pack start one.
                    if (PhotoStudioLib.getTaskQueue().getPack(packId)?.isDownloading != true) {
                        baseActivity?.let {
                            it.contentManager.startPackDownload(PackDownloadRequest(packId))
                            it.showProgressDialog()
                        }
                    }

                    // The download row never stays selected: the current font is selected again.
                    fontsFastAdapter.getSelectExtension().selectByIdentifier(component!!.fontId.toLong(), false, false)
                }
            }
            false
        }
    }

    private fun setupRecyclerView() {
        val screenWidthPx = if (PhotoStudioLib.isLandscape()) {
            resources.getDimensionPixelSize(R.dimen.font_list_land_width)
        } else resources.displayMetrics.widthPixels
        // Integer division drops the remainder. For example, 1080 px over a 150 px miniature plus
        // 30 px of spare space gives 6 columns.
        columnsNum = screenWidthPx / (resources.getDimensionPixelSize(R.dimen.miniature_size) + PhotoStudioLib.getSpareDimen())

        val recyclerView = recyclerView
        val layoutManager = GridLayoutManager(recyclerView.context, columnsNum)
        layoutManager.isUsingSpansToEstimateScrollbarDimensions = true
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (packId != 0 && fontsFastAdapter.getItem(position) is DownloadSimplePackageAdapterItem) {
                    columnsNum
                } else {
                    1
                }
        }

        recyclerView.layoutManager = layoutManager

        // Spacing between the cells only, none along the list's edges.
        val spacing = recyclerView.resources.getDimensionPixelSize(R.dimen.miniature_spacing)
        val decoration = GridItemDecoration(spacing, spacing, true)

        recyclerView.addItemDecoration(decoration)
        // Rows are replaced often through set calls; with the animator removed, these changes
        // appear without item animations.
        recyclerView.itemAnimator = null

        if (!PhotoStudioLib.isLandscape()) {
            // In portrait the grid height is fixed to a third of the screen height; in landscape
            // the layout's own height stays.
            recyclerView.layoutParams.height = recyclerView.resources.displayMetrics.heightPixels / 3
        }
    }

    private fun setupUserFontAdapter() {
        val selectExtension = userFontsFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.allowDeselection = false

        // A long press starts or ends the multi-selection used to remove user fonts.
        userFontsFastAdapter.onLongClickListener = { _, _, item, _ ->
            if (item is FontItem) {
                val s = userFontsFastAdapter.getSelectExtension()
                // In single-select mode the current font is the one selected item, so a long press
                // enters multi-select. In multi-select with one item left, a long press ends it;
                // with more than one, it adds the pressed font.
                if (s.selectedItems.isEmpty() && !s.multiSelect) {
                    enableMultiSelection(s, item.identifier)
                } else if (s.selectedItems.size == 1) {
                    if (s.multiSelect) {
                        disableMultiSelection(s, setOf(item.identifier))
                    } else {
                        enableMultiSelection(s, item.identifier)
                    }
                } else {
                    if (s.multiSelect) {
                        s.select(userFontsFastAdapter.getPosition(item.identifier))
                    }
                }
                true
            } else {
                false
            }
        }

        // In multi-select a tap toggles the font, and deselecting the last one leaves
        // multi-select; outside it, a tap on the selected font applies it. Returning true keeps
        // the click from reaching onClickListener, so toggling never selects a font for the
        // component.
        userFontsFastAdapter.onPreClickListener = { _, _, item, _ ->
            var handled = false
            if (item is FontItem) {
                val s = userFontsFastAdapter.getSelectExtension()
                if (s.multiSelect) {
                    if (item.isSelected) {
                        if (s.selectedItems.size == 1) {
                            disableMultiSelection(s, setOf(item.identifier))
                        } else {
                            s.deselect(userFontsFastAdapter.getPosition(item.identifier))
                        }
                    } else {
                        s.select(userFontsFastAdapter.getPosition(item.identifier))
                    }
                    handled = true
                } else if (item.isSelected) {
                    onApplyPressed()
                    handled = true
                }
            }

            handled
        }

        userFontsFastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> {
                    val s = userFontsFastAdapter.getSelectExtension()
                    if (s.multiSelect) {
                        // In multi-select the back row first ends the multi-selection; only a
                        // second press returns to the main list.
                        disableMultiSelection(s, s.selectedItems.map { it.identifier }.toSet())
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
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.add_font)), RC_ADD_CUSTOM_FONT)
    }

    private fun showAppFontPackContent(packId: Int, scrollToStart: Boolean = false) {
        if (recyclerView.adapter != fontsFastAdapter) {
            recyclerView.adapter = fontsFastAdapter
        }

        // Set before the rows are built, because the span lookup and the event handlers read this
        // field.
        this.packId = packId

        val itemForSelection: Long
        if (packId == 0) {
            controlsItemAdapter.set(createMainControlItemList())
            addonsItemAdapter.set(createAddonItemList())
        } else {
            controlsItemAdapter.set(createPackControlItemList())
            // Add-on rows appear only on the main list, so onDownloadEvent ignores events while a
            // pack or favorites list is shown.
            addonsItemAdapter.clear()
        }

        fontsItemAdapter.set(createFontAdapterItemList(packId))

        if (packId == 0) {
            // All selections are cleared first, because on the main list the target may be a pack
            // row instead of a font row.
            fontsFastAdapter.getSelectExtension().deselect()

            val groupOfFont = PhotoStudioLib.getShareHelper().getCategoryOfFont(newState.fontId)
            // For example, a font in category 12 selects the add-on row whose pack id is 12, or -1
            // when no such row is listed; a font in category 0 selects its own font row.
            itemForSelection = if (groupOfFont > 0) {
                addonsItemAdapter.itemList.items
                    .find { it.pack.packId == groupOfFont }?.identifier ?: -1L
            } else {
                newState.fontId.toLong()
            }
        } else {
            itemForSelection = newState.fontId.toLong()
        }

        fontsFastAdapter.getSelectExtension().selectByIdentifier(itemForSelection, false, false)

        // The grid scrolls either to the start or to the row that was just selected.
        val scrollToPosition = if (scrollToStart) 0 else fontsFastAdapter.getPosition(itemForSelection)

        scrollToPosition(scrollToPosition)

        // The favorites button reflects the selected identifier read as a font id.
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
                // Whether the dialog is confirmed or not, dismissing it leaves multi-select and
                // restores the regular bottom bar.
                val selectExtension = userFontsFastAdapter.getSelectExtension()
                disableMultiSelection(selectExtension, selectExtension.selectedItems.map { it.identifier }.toSet())
            }
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    removeUserFonts()
                    onMultiSelectModeChanged(false)
                }
            }).show(requireActivity())
    }

    private fun showUserFontPackContent(scrollToStart: Boolean = false) {
        // The adapter is always assigned here, and packId becomes USER_FONTS_ID, which
        // onBackPressed tests.
        recyclerView.adapter = userFontsFastAdapter

        packId = USER_FONTS_ID

        userFontsControlItemAdapter.set(createPackControlItemList())
        userFontsItemAdapter.set(createFontAdapterItemList(packId))

        val fontId = component!!.fontId
        // The selection follows the component's current font rather than newState.
        userFontsFastAdapter.getSelectExtension().selectByIdentifier(fontId.toLong(), false, false)

        val scrollToPosition = if (scrollToStart) 0 else userFontsFastAdapter.getPosition(fontId.toLong())

        scrollToPosition(scrollToPosition)

        val font = PhotoStudioLib.getShareHelper().getFontById(fontId)
        setFavoriteBtnState(font?.isFavorite ?: false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            RC_ADD_CUSTOM_FONT -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The scoped-storage path keeps content uris with persistable permissions, and
                    // the other path turns uris into file paths.
                    if (ScopedStorageUtils.isScopedStorage()) {
                        onAddCustomFontResult(intent)
                    } else {
                        onAddCustomFontResultPreOreo(intent)
                    }
                }
            }
            // Return from the add-ons screen started with request code 500 in setupFontAdapter.
            500 -> {
                checkFontExistsOrSetDefault()

                if (component == null) {
                    onNewComponentSelected()
                }

                val groupId = PhotoStudioLib.getShareHelper().getCategoryOfFont(newState.fontId)
                // True only when the current font belongs to a category above 0 whose pack is
                // available.
                val hasFonts = groupId > 0 && PhotoStudioLib.getTaskQueue().isPackAvailable(groupId)

                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.extras != null) {
                        // Defaults to 0 when the extra is missing. A positive font pack that is
                        // available opens directly; for example, id 42 shows pack 42.
                        val packId = intent.extras!!.getInt("LAST_DOWNLOADED_PACK_ID", 0)

                        if (packId > 0 && PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8) &&
                            PhotoStudioLib.getTaskQueue().isPackAvailable(packId)) {
                            showAppFontPackContent(packId)
                        } else if (hasFonts) {
                            // -1 returns to the top of the main list even though the current
                            // font's pack is available.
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
                    // Without RESULT_OK the grid returns to the current font's pack when it is
                    // available, or else to the main list.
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
        // Changes are applied to the component first; the activity is told only when
        // notifyParentFragmentOnApplyPressed returns false.
        component?.applyChanges()
        if (!notifyParentFragmentOnApplyPressed()) {
            (activity as? ApplyPressedListener)?.onApplyPressed()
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
        // Returns true only from the main list, after applying. From a pack or the favorites list
        // it goes back to the main list; in the user list it first leaves multi-select. Both of
        // those cases return false.
        if (packId != USER_FONTS_ID) {
            if (packId == 0) {
                component?.applyChanges()
                return true
            } else {
                showAppFontPackContent(0, true)
            }
        } else {
            val selectExtension = userFontsFastAdapter.getSelectExtension()
            if (selectExtension.multiSelect) {
                val selections = selectExtension.selectedItems.map { it.identifier }.toSet()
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
            // Toggles the favorite state of the component's current font.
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
        // Undoes the registration made at the end of onViewCreated, reports a zero size and gives
        // the component back the text-scale listener it had before.
        EventBus.getDefault().unregister(this)
        onViewSizeChangedCallback?.onSizeChanged(0, 0)
        onViewSizeChangedCallback = null
        customScrollChangeListener = null
        fontChangeListener = null
        component?.setTextScaleListener(prevOnTextScaleChangeListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        val packId = event.packId

        // With no add-on rows on screen, events are ignored, and only packs of type 8 go further.
        if (addonsItemAdapter.adapterItems.isEmpty()) {
            return
        }
        if (!PhotoStudioLib.getTaskQueue().isPackOfType(packId, 8)) {
            return
        }

        // State 2 goes to onDownloadProgress and state 3 to onDownloadStopped; other states are
        // ignored.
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
        // Opens the pack named by the event, replacing whatever list is shown.
        showAppFontPackContent(event.packId)
    }

    private fun onFileSelected(files: ArrayList<File>) {
        // font holds the lookup for the last existing file, so with two files the second one's
        // result wins, even when it is null.
        var font: CustomFont? = null
        for (file in files) {
            if (file.exists()) {
                font = PhotoStudioLib.getShareHelper().getFontByName(file.path)
            }
        }

        if (font != null) {
            onCustomFontAdded(font)
        }
    }

    fun onPackagePurchased() {}

    override fun onNewComponentSelected() {
        val item = selectedComponentProvider?.selectedComponent as? PhotoTextComponent

        if (item != null) {
            // After a restore, the saved states are kept instead of copying the cookie; the flag
            // is then cleared so that the next selection copies again.
            if (!isStateRestored) {
                val copy = item.cookie
                oldState.copyFrom(copy)
                newState.copyFrom(copy)
            }
            isStateRestored = false
            // Stores the component's own listener before installing this fragment, so
            // onDestroyView can restore it.
            prevOnTextScaleChangeListener = item.textScaleListener
            item.setTextScaleListener(this)
        }
        component = item

        component?.let { c ->

            val currentFont: CustomFont?
            if (PhotoStudioLib.getShareHelper().isFontInstalled(c.fontId)) {
                currentFont = PhotoStudioLib.getShareHelper().getFontById(c.fontId)
            } else {
                currentFont = PhotoStudioLib.getShareHelper().getFontById(FontCatalog.defaultLimit)
                c.setFont(currentFont.typeface, currentFont.id)
            }

            currentFont?.let { font ->
                if (PhotoStudioLib.getShareHelper().getCategoryOfFont(font.id) == USER_FONTS_ID) {
                    showUserFontPackContent()
                } else {
                    val fontOfGroup = PhotoStudioLib.getShareHelper().getCategoryOfFont(font.id)
                    showAppFontPackContent(fontOfGroup)
                }

                // The bottom bar is built after the list, with the host accessor's scale when
                // there is one and otherwise the component's scale.
                val scale = customScrollChangeListener?.getValue()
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
        // onStartChange runs before the base class handles the touch, and onStopChange after it,
        // so the whole drag counts as one change.
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onTextScaleChanged(scale: Float, progress: Float) {
        newState.scaleFactor = scale
        // The scroll bar is moved only while the bottom bar holds the text-size bar.
        if (scrollBarContainer?.id == R.id.menu_text_size) {
            scrollBarContainer?.setValueByIndex(progress)
        }
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        if (customScrollChangeListener != null) {
            // The scale is progress plus 50, e.g. progress 30 gives 80, and with a host accessor
            // it goes only to the host.
            customScrollChangeListener!!.setValue(scrollBar.progressFloat + 50)
        } else {
            val component = this.component

            if (component != null) {
                val scale = scrollBar.progressFloat + 50
                // Equal values are skipped. fontSize is stored as currentScale over baseScale,
                // e.g. 48 over 24 gives 2.
                if (scale != component.scaleValue) {
                    component.scaleValue = scale
                    newState.fontSize = component.currentScale / component.baseScale
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState == null) {
            // The flag is read only on a fresh start and counts as false when missing; newInstance
            // writes true by default. The alignment waits for layout when the view is not laid out
            // yet.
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
            // Marks the state as restored so that onNewComponentSelected keeps these values
            // instead of the component's cookie.
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
        }

        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)

        // Both adapters and the grid must be ready before onNewComponentSelected, which swaps
        // adapters and fills the bottom bar. EventBus is registered last.
        setupFontAdapter()
        setupUserFontAdapter()
        setupRecyclerView()
        onNewComponentSelected()
        notifyViewSizeChanged()
        EventBus.getDefault().register(this)
    }

    companion object {
        const val TAG = "TextFontsListFragment"

        private const val ARG_PACK_ID = "ARG_PACK_ID"
        private const val ARG_MOVE_TEXT_ON_LAYOUT_CHANGE = "ARG_MOVE_TEXT_ON_LAYOUT_CHANGE"
        private const val TTF_EXT = ".ttf"
        private const val OTF_EXT = ".otf"

        /**
         * Request code shared by showAddFontDialog and onActivityResult.
         */
        private const val RC_ADD_CUSTOM_FONT = 99

        /**
         * Category of the fonts the user added from files: the font catalog files them under
         * FontCatalog.favoriteCategoryId.
         */
        private val USER_FONTS_ID get() = FontCatalog.favoriteCategoryId

        /**
         * Both arguments go into the bundle; onViewCreated reads only
         * ARG_MOVE_TEXT_ON_LAYOUT_CHANGE.
         */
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

/** Ids of the entries that lead the main font list: add-ons, my fonts and favorites. */
private object FontControlIds {
    /**
     * generateViewId gives each entry a distinct value once, when the object is first used.
     */
    val addOns = View.generateViewId()
    val myFonts = View.generateViewId()
    val favorites = View.generateViewId()
}
