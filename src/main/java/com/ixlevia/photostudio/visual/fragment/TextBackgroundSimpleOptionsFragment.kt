/*
 * Edits the background of the selected text component with three modes: a flat color with opacity,
 * a texture picked from a grid that can drill into texture packs, or a blur with a radius. Every
 * edit goes straight into newState and onto the component, and oldState keeps the last committed
 * snapshot. Apply copies newState into oldState, and back copies oldState into newState. The
 * texture grid is one FastAdapter built from a control row, a list of add-on packs and the
 * textures. EventBus download events and activity results refresh that list when packs are
 * downloaded.
 */
package com.ixlevia.photostudio.visual.fragment

import app.dalrotec.list.containsIdentifier
import app.dalrotec.list.positionOfFirst
import app.dalrotec.list.setItemsIfChanged
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.context.StudioLib
import events.DownloadEvent
import app.miniature.ContentPackItem
import app.miniature.PackItem
import app.miniature.SizedMiniatureItem
import app.miniature.TintedIconItem
import kotlinx.coroutines.launch
import app.listeners.ColorEditListener
import com.ixlevia.photostudio.visual.components.ColorPicker
import app.listeners.ColorActionHandler
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.packs.install.PackInstallManager
import com.ixlevia.posters.R

class TextBackgroundSimpleOptionsFragment :
    BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(),
    ColorEditListener,
    ColorSelectionListener,
    ScrollBarValueListener,
    ColorActionHandler,
    ColorPicker.ColorPickerListener,
    PaletteView.Listener {
    /**
     * True only while a pack dialog opened by downloadOrOpenPack is on screen, so a finished
     * download can close it and open the pack straight away.
     */
    private var showDownloadedContent = false

    /**
     * Last committed background values, copied back into newState when the edit is backed out.
     */
    private val oldState = TextCookie()
    /**
     * Working background values; each slider, color and texture change writes here and to the
     * component at the same time.
     */
    private val newState = TextCookie()

    private lateinit var categoryColor: View
    private lateinit var categoryTexture: View
    private lateinit var categoryBlur: View
    private lateinit var recyclerViewContainer: ViewGroup

    /**
     * Looked up in the activity, not in this fragment's view. The apply, cross and back handlers
     * unwrap it with !!, so they need onViewCreated to have found it.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    /**
     * Lazy because it needs requireView() and requireActivity(). It must not be touched before
     * onViewCreated.
     */
    private val colorPickerComponent by lazy {
        PaletteController(requireActivity(), getColorPickerParams(), this, requireView() as ViewGroup, false).apply {
            setPaletteBackground(
                CommonUtils.getThemeAttributeValue(requireActivity(), R.attr.paletteBackground)
            )
            setColorViewListener(this@TextBackgroundSimpleOptionsFragment)
        }
    }

    private lateinit var categoriesFillLayout: View
    private val purchaseManager by lazy { PackInstallManager.attachActivity(activity) }

    private var scrollBar: CustomScrollBar? = null

    /**
     * The three adapters are combined in the order control, addon, texture. Items therefore appear
     * as the control item first, then packs, then textures.
     */
    private val addonItemAdapter = ItemAdapter<PackItem>()
    private val controlItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val textureItemAdapter = ItemAdapter<SizedMiniatureItem>()
    private val textureFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(
        listOf<ItemAdapter<out IItem<out RecyclerView.ViewHolder>>>(controlItemAdapter, addonItemAdapter, textureItemAdapter)
    ).apply { setHasStableIds(false) }

    private var downloadPackDialog: PackContentDialog? = null

    /**
     * Marks exactly one category as selected. An id that matches none of them clears all three.
     */
    private fun changeCategorySelection(@IdRes id: Int) {
        categoryColor.isSelected = id == R.id.category_color
        categoryTexture.isSelected = id == R.id.category_texture
        categoryBlur.isSelected = id == R.id.category_blur
    }

    /**
     * Only the height is zeroed. In landscape expandRecyclerViewContainer sets the width instead,
     * so collapsing there leaves the width as it was.
     */
    private fun collapseRecyclerViewContainer() {
        recyclerViewContainer.layoutParams.height = 0
    }

    /**
     * Lists at most three packs of type 5 that are not installed, ordered by sortPacks with the
     * store's extra ids, followed by every installed pack. For example, five uninstalled and two
     * installed packs give 3 + 2 = 5 items.
     */
    private fun createAddonItemList(): List<PackItem> {
        val packs = StudioLib.getPacksStore()
        val (installed, notInstalled) = packs.getPacksOfType(5).partition { it.isInstalled }
        val newItems = mutableListOf<PackItem>()
        newItems += PackageListUtils.sortPacks(notInstalled, packs.getExtraIds(5))
            .take(3)
            .map { PackItem(it) }
        if (installed.isNotEmpty()) newItems += installed.map { PackItem(it) }
        return newItems
    }

    /**
     * A packId of 0 means the top-level texture list from getSortedTextures. Any other value lists
     * only that pack's textures.
     */
    private fun createTextureAdapterItemList(packId: Int): List<SizedMiniatureItem> {
        val textures = if (packId == 0) TextureManager.getInstance().getSortedTextures(true, false)
        else TextureManager.getInstance().getPackTextures(packId)

        return textures.map { SizedMiniatureItem(it) }
    }

    /**
     * Runs adjustTextPositionForOptions at once when the root view is laid out and no new layout
     * is pending. Otherwise it waits for the next layout, so the new container size is used. It
     * does nothing once the view is gone.
     */
    private fun doOnLayout() {
        val rootView = view ?: return
        if (rootView.isLaidOut && !rootView.isLayoutRequested) {
            adjustTextPositionForOptions()
        } else {
            rootView.doOnLayout { adjustTextPositionForOptions() }
        }
    }

    /**
     * Opens a pack that is both available and purchased. Otherwise it shows the pack dialog and
     * tracks it through showDownloadedContent and downloadPackDialog until it is dismissed.
     */
    private fun downloadOrOpenPack(pack: ContentItem<*>) {
        val packs = StudioLib.getPacksStore()
        val packId = pack.packId
        if (packs.isPackAvailable(packId) && packs.isPurchased(packId)) {
            packs.onSelectionChanged(packId)
            fillTexturesAdapter(packId)
        } else {
            purchaseManager.showPackDialog(PackDownloadRequest(pack, 1), 0, object : PackInstallManager.EmptyPackDialogCallback() {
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

    /**
     * Sizes the container to hold rowCount rows of miniatures with spacing around each row. For
     * example, miniatureSize 100, rowCount 2 and spacing 8 give 100*2 + 8*3 = 224 px. That value
     * becomes the width in landscape and the height in portrait.
     */
    private fun expandRecyclerViewContainer() {
        val itemSpacing = resources.getDimensionPixelSize(R.dimen.item_spacing)
        val sizeMetrics = miniatureSize
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = (sizeMetrics * rowCount) + (itemSpacing * (rowCount + 1))
        } else {
            layoutParams.height = (sizeMetrics * rowCount) + (itemSpacing * (rowCount + 1))
        }
    }

    private fun fillBottomBarWithCrossAndApply() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Rebuilds the bottom bar around one slider. The add and color picker buttons are included
     * only when showAddOption is true, and the new slider is kept in scrollBar for later
     * visibility changes.
     */
    private fun fillBottomBarWithScrollBar(@IdRes scrollBarId: Int, value: Int, showAddOption: Boolean = true) {
        bottomBar.removeAllViews()
        if (showAddOption) {
            bottomBar.addAddButton()
            bottomBar.addColorPickerButton()
        }
        bottomBar.addScrollBar(50, scrollBarId, value).scrollBar.also { scrollBar = it }
        bottomBar.addApplyButton()

        // Shows the slider only when it fits the component's current draw type: the blur slider
        // for BLUR, and the alpha slider for IMAGE, COLOR and SVG. For example, an alpha slider
        // over a BLUR background is made INVISIBLE, and any other draw type shows either slider.
        scrollBar?.visibility = when (component?.backgroundDrawType) {
            DrawFigureBgHelper.DrawType.BLUR -> if (scrollBarId == R.id.scroll_bar_blur) View.VISIBLE else View.INVISIBLE
            DrawFigureBgHelper.DrawType.IMAGE,
            DrawFigureBgHelper.DrawType.COLOR,
            DrawFigureBgHelper.DrawType.SVG -> if (scrollBarId == R.id.scroll_bar_alpha) View.VISIBLE else View.INVISIBLE
            else -> View.VISIBLE
        }
    }

    /**
     * Rebuilds the grid for one level. At packId 0 the control row is the add-ons menu item and
     * the pack list is filled. Inside a pack the control row is a back icon and the pack list is
     * cleared.
     */
    private fun fillTexturesAdapter(packId: Int) {
        if (packId == 0) {
            controlItemAdapter.set(listOf(ContentPackItem(ColorOptionsViewIds.addonsMenuId, 5)))
            addonItemAdapter.set(createAddonItemList())
        } else {
            controlItemAdapter.set(listOf(TintedIconItem(R.id.category_back, R.drawable.ic_colour_back)))
            addonItemAdapter.clear()
        }

        textureItemAdapter.set(createTextureAdapterItemList(packId))

        // Reattached every time because onApplyChanges sets the adapter to null.
        recyclerView.adapter = textureFastAdapter

        // At the top level, a texture that belongs to a pack selects that pack's item, or -1 when
        // the pack is not listed. Otherwise the texture's own id is selected. The selection is
        // cleared first because allowDeselection is off and the previous level's selection would
        // stay.
        val itemId = if (packId == 0) {
            textureFastAdapter.getSelectExtension().run {
                deselect()
                val texturePackId = getTexturePackId()
                if (texturePackId > 0) addonItemAdapter.adapterItems.firstOrNull {
                    it.pack.packId == texturePackId
                }?.identifier ?: -1
                else newState.backgroundTextureId.toLong()
            }
        } else newState.backgroundTextureId.toLong()

        selectItem(textureFastAdapter, itemId)
        // Scrolls to the chosen item's position; the position comes from the same id used for
        // selection.
        val position = textureFastAdapter.getPosition(itemId)
        recyclerView.scrollToPosition(position)

        recyclerView.visibility = View.VISIBLE
    }

    private fun getTexturePackId() = TextureManager.getInstance().findPackIdFor(newState.backgroundTextureId)

    /**
     * Runs only while the pack list is filled, which happens only at the top level of the texture
     * grid, and only for packs of type 5 while the texture category is selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        if (addonItemAdapter.adapterItems.isNotEmpty()) {
            val packId = event.packId
            val pack = StudioLib.getPacksStore().getPack(packId)
            if (categoryTexture.isSelected && pack.contentType == 5) {
                val i = addonItemAdapter.positionOfFirst { it.pack.packId == packId }
                // An unknown pack is inserted just before the first installed pack, or at the end
                // if none is installed. This keeps uninstalled packs ahead of installed ones. A
                // listed pack gets a change notification with the event as payload.
                if (i == -1) {
                    var newIndex = addonItemAdapter.adapterItems.indexOfFirst { it.pack.isInstalled }
                    if (newIndex == -1) newIndex = addonItemAdapter.adapterItemCount
                    addonItemAdapter.add(newIndex, PackItem(pack))
                } else textureFastAdapter.notifyAdapterItemChanged(i, event)

                // For eventType 3, a download started from this fragment's dialog closes the
                // dialog and opens the pack if it is installed. Otherwise the pack list is
                // refreshed, but only when the back item is absent, meaning the top level is
                // showing.
                if (event.eventType == 3) {
                    if (showDownloadedContent) {
                        downloadPackDialog?.dismiss()
                        downloadPackDialog = null
                        showDownloadedContent = false
                        if (pack.isInstalled) {
                            fillTexturesAdapter(packId)
                        }
                    } else if (StudioLib.getPacksStore().isPackAvailable(packId) && !controlItemAdapter.containsIdentifier(R.id.category_back.toLong())) {
                        refreshAddonsAdapter()
                    }
                }
            }
        }
    }

    /**
     * Handles three cases, checked in order. Preview mode is left first, then an open picker has
     * its color committed. Only when neither is active is the edit committed: newState is copied
     * into oldState, the grid adapter is detached and back is triggered.
     */
    private fun onApplyChanges() {
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.setPreviewMode(false)
            colorPickerComponent.hidePalette()
            colorPickerLayout!!.setPreviewEnabled(false)
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        } else if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.updateFromPicker()
            colorPickerComponent.clearSelection()
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        } else {
            // Copying before the back call means onBackPressed restores values identical to the
            // ones just applied. The null adapter also routes it to that branch.
            oldState.drawType = newState.drawType
            oldState.backgroundTextureId = newState.backgroundTextureId
            oldState.backgroundColor = newState.backgroundColor
            oldState.backgroundOpacity = newState.backgroundOpacity
            oldState.backgroundBlurRadius = newState.backgroundBlurRadius

            recyclerView.adapter = null
            component?.updateBackground()
            activity?.onBackPressed()
        }
    }

    /**
     * Only leaves preview mode; unlike apply, it does not rebuild the bottom bar.
     */
    private fun onCrossButtonClick() {
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.setPreviewMode(false)
            colorPickerComponent.hidePalette()
            colorPickerLayout!!.setPreviewEnabled(false)
        }
    }

    /**
     * setItemsIfChanged is used so that an unchanged list is not reset.
     */
    private fun refreshAddonsAdapter() {
        addonItemAdapter.setItemsIfChanged(createAddonItemList())
    }

    /**
     * Selects by identifier. Ids not in the list, such as -1, match nothing.
     */
    private fun selectItem(adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>, itemId: Long) {
        adapter.getSelectExtension().selectByIdentifier(itemId, false, false)
    }

    private fun setupRecyclerView() {
        RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.item_spacing))
        recyclerView.itemAnimator = null
        recyclerView.adapter = textureFastAdapter
    }

    /**
     * Single selection that can't be cleared by tapping. Only deselect calls clear it.
     */
    private fun setupTextureAdapter() {
        textureFastAdapter.getSelectExtension().apply {
            isSelectable = true
            allowDeselection = false
        }
        // Returning true here consumes the click, so the normal click listener does not run for
        // it.
        textureFastAdapter.apply {
            // A click on the already selected texture applies the changes
            onPreClickListener = { _, _, item, _ ->
                if (item is SizedMiniatureItem && item.isSelected) {
                    onApplyChanges()
                    true
                } else false
            }
            onClickListener = { _, _, item, i ->
                when (item) {
                    is ContentPackItem -> {
                        // Opens the add-ons screen with request code 300 for content type 5. The
                        // result comes back through onActivityResult.
                        if (ContentPackItem.deleteContent(item)) notifyItemChanged(i)
                        this@TextBackgroundSimpleOptionsFragment.baseActivity?.startAddOnsActivity(300, intArrayOf(5))
                    }
                    is TintedIconItem -> fillTexturesAdapter(0)
                    is PackItem -> {
                        textureFastAdapter.getSelectExtension().deselect(item)
                        downloadOrOpenPack(item.pack)
                    }
                    is SizedMiniatureItem -> {
                        val texturePackId = item.miniature.id
                        val texture = TextureManager.getInstance().getTexture(texturePackId)
                        // The texture is applied only inside the onActivityAction callback, which
                        // is given the texture's pack id and its own id. Until that callback runs,
                        // newState and the component stay unchanged.
                        StudioLib.getWorkspaceView().onActivityAction(this@TextBackgroundSimpleOptionsFragment.baseActivity, texture.packId, texturePackId) {
                            colorPickerComponent.colorPickerView.clearSelectedPalette()
                            newState.backgroundTextureId = texturePackId
                            newState.drawType = DrawFigureBgHelper.DrawType.IMAGE
                            component?.let {
                                it.setBackgroundDrawType(DrawFigureBgHelper.DrawType.IMAGE)
                                it.setBackgroundTextureId(texturePackId)
                                it.invalidate()
                            }
                            scrollBar?.visibility = View.VISIBLE
                        }
                    }
                }
                false
            }
        }
    }

    /**
     * Hides the grid and color picker, then switches the component to BLUR with no texture. The
     * blur slider starts at radius + 50 and has no add or color picker buttons.
     */
    private fun showBlurBackgroundMenu() {
        changeCategorySelection(R.id.category_blur)
        collapseRecyclerViewContainer()
        recyclerViewContainer.visibility = View.GONE
        colorPickerComponent.setColorPickerVisible(false)
        colorPickerComponent.colorPickerView.clearSelectedPalette()
        newState.backgroundTextureId = -1

        component?.let {
            it.setBackgroundTextureId(-1)
            it.setBackgroundDrawType(DrawFigureBgHelper.DrawType.BLUR)
            newState.drawType = it.backgroundDrawType
        }
        fillBottomBarWithScrollBar(R.id.scroll_bar_blur, newState.backgroundBlurRadius + 50, false)
        component?.updateBackground()
    }

    /**
     * Registers this fragment as the color listener before setting the selected color, then shows
     * the picker scrolled back to the start.
     */
    private fun showColorPicker(selectedColor: Int) {
        colorPickerComponent.colorPickerView.apply {
            addColorListener(this@TextBackgroundSimpleOptionsFragment)
            setSelectedColor(selectedColor)
        }
        colorPickerComponent.setColorPickerVisible(true)
        colorPickerComponent.resetScroll()
    }

    /**
     * Hides the grid and categories, puts the component in preview mode and leaves only cross and
     * apply in the bottom bar. Apply, cross and back all leave this mode.
     */
    private fun showColorPickerPreview() {
        recyclerViewContainer.visibility = View.GONE
        categoriesFillLayout.visibility = View.GONE
        component?.setPreviewMode(true)
        colorPickerComponent.showPalette()

        colorPickerLayout?.apply {
            setListener(this@TextBackgroundSimpleOptionsFragment)
            showHint()
        }

        fillBottomBarWithCrossAndApply()
    }

    private fun showFillSimpleColorBackgroundMenu() {
        changeCategorySelection(R.id.category_color)
        recyclerViewContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        expandRecyclerViewContainer()

        // When the background is not yet a color, the first main palette color is preselected but
        // its palette highlight is cleared. A color background with value 0 starts the picker at
        // opaque black, 0xFF000000.
        if (newState.drawType != DrawFigureBgHelper.DrawType.COLOR) {
            showColorPicker(ColorPickerView.MAIN_PALETTE_COLORS[0])
            colorPickerComponent.colorPickerView.clearSelectedPalette()
        } else showColorPicker(if (newState.backgroundColor != 0) newState.backgroundColor else 0xFF000000.toInt())
        fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))

        doOnLayout()
    }

    /**
     * Uses a grid with columnsNum columns. It opens the current texture's pack directly when that
     * pack id is above 0 and available, and otherwise opens the top level.
     */
    private fun showFillSimpleTextureBackgroundMenu() {
        changeCategorySelection(R.id.category_texture)
        recyclerViewContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
        RecyclerLayoutUtils.setupGrid(recyclerView, columnsNum)
        expandRecyclerViewContainer()

        colorPickerComponent.setColorPickerVisible(false)

        val textureManager = TextureManager.getInstance()
        val packId = textureManager.findPackIdFor(newState.backgroundTextureId)
        if (packId > 0 && StudioLib.getPacksStore().isPackAvailable(packId)) {
            fillTexturesAdapter(packId)
        } else fillTexturesAdapter(0)

        fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity), false)

        doOnLayout()
    }

    /**
     * Changes the draw type to COLOR only when needed, clearing texture and blur in both newState
     * and the component. When the type is already COLOR, only a redraw is requested.
     */
    override fun colorSelected(color: Int) {
        component?.let { component ->
            newState.backgroundColor = color
            component.setBackgroundColor(color)
            if (component.backgroundDrawType != DrawFigureBgHelper.DrawType.COLOR) {
                newState.backgroundTextureId = -1
                newState.backgroundBlurRadius = 0
                newState.drawType = DrawFigureBgHelper.DrawType.COLOR
                component.setBackgroundTextureId(-1)
                component.setBackgroundBlurRadius(0)
                component.setBackgroundDrawType(DrawFigureBgHelper.DrawType.COLOR)
            } else component.invalidate()
        }
        scrollBar?.visibility = View.VISIBLE
    }

    /**
     * Works for any request code. It reads LAST_DOWNLOADED_PACK_ID, defaulting to 0, and opens
     * that pack if it is available and of type 5 or 7. In every other case it refreshes the pack
     * list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val packId = data?.extras?.getInt("LAST_DOWNLOADED_PACK_ID", 0) ?: 0

        val packs = StudioLib.getPacksStore()
        if (packId > 0 && packs.isPackAvailable(packId) &&
            (packs.isPackOfType(packId, 5) || packs.isPackOfType(packId, 7))) {
                fillTexturesAdapter(packId)
        } else refreshAddonsAdapter()
    }

    override fun onAddColor() {
        categoriesFillLayout.visibility = View.GONE
        colorPickerComponent.setPaletteViewListener(this)
        colorPickerComponent.showDefault()
    }

    /**
     * Registers here, while onDestroyView unregisters. For that reason onViewCreated registers
     * again when a view is recreated.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        EventBus.getDefault().register(this)
    }

    /**
     * Steps back one level at a time, from preview, then the picker, then a pack's contents, to
     * leaving. Only the leaving branch, taken when the grid is detached or no back item is shown,
     * returns true, after copying oldState into newState.
     */
    override fun onBackPressed(): Boolean {
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.setPreviewMode(false)
            colorPickerComponent.hidePalette()
            colorPickerLayout!!.setPreviewEnabled(false)
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        } else if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.hidePicker()
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        } else if (recyclerView.adapter == null || controlItemAdapter.getAdapterPosition(R.id.category_back.toLong()) == -1) {
            component?.updateBackground()
            newState.drawType = oldState.drawType
            newState.backgroundBlurRadius = oldState.backgroundBlurRadius
            newState.backgroundTextureId = oldState.backgroundTextureId
            newState.backgroundColor = oldState.backgroundColor
            newState.backgroundOpacity = oldState.backgroundOpacity

            return true
        } else fillTexturesAdapter(0)

        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()

            R.id.bottom_bar_cross_button -> onCrossButtonClick()

            R.id.bottom_bar_add_button -> onAddColor()

            R.id.bottom_bar_color_picker -> showColorPickerPreview()

            R.id.category_color -> showFillSimpleColorBackgroundMenu()
            R.id.category_texture -> showFillSimpleTextureBackgroundMenu()
            R.id.category_blur -> showBlurBackgroundMenu()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.one_fragment_text_background_simple, container, false)
        val layoutParams = rootView.layoutParams
        // Takes the height of the container's parent when there is one, and otherwise fills the
        // parent.
        layoutParams.height = (container?.parent as? ViewGroup)?.height ?: ViewGroup.LayoutParams.MATCH_PARENT

        return rootView
    }

    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    /**
     * Categories are shown only for shape types whose ordinal is at least 6, the same test used in
     * onViewCreated and onPaletteViewHide. Without an applied color, the picker's selected color
     * is reapplied and the alpha slider is rebuilt.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        categoriesFillLayout.visibility = if (newState.shapeType.ordinal >= 6) View.VISIBLE else View.GONE
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setColorPickerVisible(true)
        component?.setPreviewMode(false)
        expandRecyclerViewContainer()
        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.getColor())
            colorPickerComponent.clearSelection()
        } else {
            colorSelected(colorPickerComponent.colorPickerView.getSelectedColor())
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    override fun onEditColor(color: Int, brightnessColor: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, brightnessColor)
    }

    /**
     * Copies the selected component's cookie into both states, except right after a saved-state
     * restore. isStateRestored skips that copy once and is then cleared. A selection that is not a
     * TextEditorComponent sets component to null.
     */
    override fun onNewComponentSelected() {
        component = (selectedComponentProvider?.selectedComponent as? TextEditorComponent)?.also {
            if (!isStateRestored) {
                val tempState = it.cookie
                oldState.copyFrom(tempState)
                newState.copyFrom(tempState)
            }
            isStateRestored = false
        }
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        categoriesFillLayout.visibility = if (newState.shapeType.ordinal >= 6) View.VISIBLE else View.GONE
        colorPickerComponent.setPaletteViewListener(null)
        if (!isColorApplied) {
            colorSelected(colorPickerComponent.colorPickerView.getSelectedColor())
            fillBottomBarWithScrollBar(R.id.scroll_bar_alpha, ColorUtils.alphaToPercent(newState.backgroundOpacity))
        }
    }

    /**
     * Waits for the component to be resolved again, then reopens the texture menu, which chooses
     * the pack or the top level again.
     */
    fun onReplaceInvalidTexture() {
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            showFillSimpleTextureBackgroundMenu()
        }
    }

    /**
     * Both snapshots are saved so that onViewCreated can restore them and onNewComponentSelected
     * does not overwrite them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * The alpha progress is shifted by 50 before conversion, so progress 30 becomes
     * percentToAlpha(80). Blur progress is used as the radius without any change.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        val component = component ?: return
        when (scrollBar.id) {
            R.id.scroll_bar_alpha -> {
                val backgroundOpacity = ColorUtils.percentToAlpha(scrollBar.progress + 50)
                newState.backgroundOpacity = backgroundOpacity
                component.setBackgroundOpacity(backgroundOpacity)
                component.invalidate()
            }
            R.id.scroll_bar_blur -> {
                newState.backgroundBlurRadius = scrollBar.progress
                component.setBackgroundBlurRadius(scrollBar.progress)
                component.invalidate()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        // Must run before onNewComponentSelectedAsync below, so the flag stops the component's
        // cookie from replacing the restored states.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
        }

        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        categoriesFillLayout = view.findViewById(R.id.categories)

        categoryColor = view.findViewById<View>(R.id.category_color).apply { setOnClickListener(this@TextBackgroundSimpleOptionsFragment) }
        categoryTexture = view.findViewById<View>(R.id.category_texture).apply { setOnClickListener(this@TextBackgroundSimpleOptionsFragment) }
        categoryBlur = view.findViewById<View>(R.id.category_blur).apply {
            // The blur category is hidden unless newInstance was given true; a missing argument
            // counts as false.
            visibility = if (arguments?.get(ARG_SHOW_BLUR_OPTION) as? Boolean ?: false) View.VISIBLE else View.GONE
            setOnClickListener(this@TextBackgroundSimpleOptionsFragment)
        }

        // The click listeners are set up before the adapter is attached to the recycler view.
        setupTextureAdapter()
        setupRecyclerView()

        // Waits for the component before choosing the first menu. IMAGE opens textures, BLUR opens
        // blur, and any other type opens the color menu.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            categoriesFillLayout.visibility = if (newState.shapeType.ordinal >= 6) View.VISIBLE else View.GONE

            when (newState.drawType) {
                DrawFigureBgHelper.DrawType.IMAGE -> showFillSimpleTextureBackgroundMenu()
                DrawFigureBgHelper.DrawType.BLUR -> showBlurBackgroundMenu()
                else -> showFillSimpleColorBackgroundMenu()
            }
        }
    }

    /**
     * Same pack check as onActivityResult: an available pack of type 5 or 7 opens directly, and
     * anything else only refreshes the pack list.
     */
    override fun showDownloadedPackContent(packId: Int) {
        val packs = StudioLib.getPacksStore()
        if (packs.isPackAvailable(packId) &&
            (packs.isPackOfType(packId, 7) || packs.isPackOfType(packId, 5))) {
            fillTexturesAdapter(packId)
        } else refreshAddonsAdapter()
    }

    fun onPackagePurchased() {
    }

    companion object {
        const val TAG = "TextBackgroundSimpleOptionsFragment"
        private const val ARG_SHOW_BLUR_OPTION = "ARG_SHOW_BLUR_OPTION"

        /**
         * Stores the blur option flag in the arguments so it is still there when the fragment is
         * recreated.
         */
        @JvmStatic
        fun newInstance(showBlurOption: Boolean) = TextBackgroundSimpleOptionsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SHOW_BLUR_OPTION, showBlurOption) }
        }
    }
}
