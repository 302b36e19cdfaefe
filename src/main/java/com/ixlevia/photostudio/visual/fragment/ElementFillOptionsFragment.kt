/*
 * Edits the fill of the layer held by a LayerTouchController: a plain color from a palette or
 * precision picker, a texture from the built-in set or an add-on pack, a custom or photo texture
 * under the Browse category, or a gradient. Two SvgCookies snapshots drive it: oldState holds the
 * committed fill and is used to revert, while newState collects each edit; both are seeded from
 * the component's cookie and saved with the instance state. Category clicks go through the
 * open*Category methods, which point the one RecyclerView at either the three-part texture
 * FastAdapter or the gradient adapter and rebuild the bottom bar to match. Edits are wrapped in
 * onStartChange/onStopChange pairs. Back and apply unwind nested modes in a fixed order: preview,
 * picker, texture move mode, pack contents, then the category itself. Pack download events arrive
 * over EventBus on the main thread and update the add-on list in place.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.packs.install.PackInstallManager
import app.imagecache.DefaultImageCache
import app.imagecache.TexThumbnailCache
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.GradientTexture
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerPreview
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.ScrollBarContainer
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogEdit
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogOptions
import com.ixlevia.photostudio.visual.components.gradient.PackContentHelper
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.texture.control.LayerTouchController
import app.context.StudioLib
import events.DownloadEvent
import app.dalrotec.list.containsIdentifier
import app.dalrotec.list.positionOfFirst
import app.dalrotec.list.positionOfIdentifier
import app.dalrotec.list.setItemsIfChanged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import app.miniature.AbstractMiniatureItem
import app.miniature.ContentPackItem
import app.miniature.IconItem
import app.miniature.PackItem
import app.miniature.PackMiniatureItem
import app.miniature.SettingsMiniatureItem
import app.miniature.SizedMiniatureItem
import app.miniature.GradientMiniatureItem
import app.miniature.TintedIconItem
import org.greenrobot.eventbus.EventBus
import com.mikepenz.fastadapter.select.getSelectExtension
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ElementFillOptionsFragment :
    BaseOptionsFragmentWithRecyclerView<LayerTouchController>(),
    ColorActionHandler,
    ColorEditListener,
    ColorSelectionListener,
    ScrollBarValueListener,
    ColorPicker.ColorPickerListener,
    ColorPickerPreview.Listener {

    /**
     * Set and cleared by purchaseCallback, so that a finished download can close the dialog that
     * started it.
     */
    private var downloadPackDialog: PackContentDialog? = null
    /**
     * True while the pack dialog is open; onDownloadEvent checks it on eventType 3 to decide
     * whether to open the downloaded pack's textures directly.
     */
    private var showDownloadedContent = false

    private lateinit var categoriesContainer: ViewGroup
    private lateinit var recyclerViewContainer: ViewGroup

    /**
     * Looked up in the activity, not in this fragment's view, so it is null when the activity
     * layout has no such view.
     */
    private var colorPickerLayout: ColorPickerLayout? = null
    /**
     * Holds the scroll bar added by the latest bottom-bar fill, or null when that fill added none.
     */
    private var scrollBarContainer: ScrollBarContainer? = null

    private lateinit var categoryColor: View
    private lateinit var categoryTexture: View
    private lateinit var categoryBrowse: View
    private lateinit var categoryGradient: View

    /**
     * Set only by fillBottomBarForTexture; while it is null, setMenuBtnVisible and
     * setMenuBtnEnabled do nothing.
     */
    private var menuBtn: View? = null

    /**
     * Pack whose gradients the list shows, 0 for the top-level list; the gradient-dialog result
     * handler compares it with 1000 to decide whether a new gradient can be appended in place.
     */
    private var gradientPackId = 0

    /**
     * oldState is what back restores and what apply updates; newState is the working copy. Both
     * start as SvgCookies(0) and are overwritten by initState or by the restored bundle.
     */
    private val oldState = SvgCookies(0)
    private val newState = SvgCookies(0)

    /**
     * textureFastAdapter chains these three adapters in the order control items, add-on packs,
     * textures, so its global positions count control items first, then pack tiles.
     */
    private val addonItemAdapter = ItemAdapter<PackItem>()
    private val controlItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val textureItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val textureFastAdapter = FastAdapter.with(listOf(controlItemAdapter, addonItemAdapter, textureItemAdapter)).apply {
        setHasStableIds(false)
    }

    /**
     * The gradient list has its own FastAdapter; initAndSetGradientAdapter and
     * initAndSetTexturesAdapter swap the RecyclerView between the two.
     */
    private val gradientItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val gradientFastAdapter = FastAdapter.with(gradientItemAdapter)

    /**
     * Lazy, so the activity is read on first use rather than while the fragment is being
     * constructed.
     */
    private val purchaseManager by lazy { PackInstallManager.attachActivity(activity) }

    /**
     * Lazy because it casts the fragment's view to ViewGroup; the first access must come after
     * onCreateView has returned a view, or the cast throws.
     */
    private val colorPickerComponent by lazy {
        PaletteController(activity, getColorPickerParams(), this, view as ViewGroup, false).apply {
            setPaletteBackground(
                ResourceUtils.getThemeAttributeValue(this@ElementFillOptionsFragment.context, R.attr.paletteBackgroundColor)
            )
            setColorSelectionListener(this@ElementFillOptionsFragment)
        }
    }

    /**
     * Created as a property initializer, so it is registered when the fragment is constructed; an
     * empty result is ignored and only the first URI of a multi-pick is used.
     */
    private val pickPicture =
        PickPictureHandler(this, 114) { uriList ->
            if (uriList.isNotEmpty()) {
                onPickPictureResult(uriList.first())
            }
        }

    /**
     * Setup order matters: the category views are bound before any code reads their selection, and
     * both adapters exist before showFillMenu attaches one of them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a recreated fragment has a bundle; the snapshots then come from the keys written in
        // onSaveInstanceState.
        savedInstanceState?.let {
            stateRestored = true
            oldState.copyFrom(it.getParcelable<SvgCookies>("OLD_STATE_KEY"))
            newState.copyFrom(it.getParcelable<SvgCookies>("NEW_STATE_KEY"))
        }

        // onDestroyView unregisters while the fragment stays attached, so a new view must register
        // again; the guard stops EventBus from rejecting a second registration right after
        // onAttach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        setupBackgroundCategories(view)

        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)

        categoriesContainer = view.findViewById(R.id.categories_container)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)

        RecyclerLayoutUtils.setupGridLayout(recyclerView, columnsNum)

        setupTextureAdapter()
        setupGradientAdapter()
        registerFragmentResultListener()

        // Runs in sequence: the suspend call finishes before the layout adjustment, and
        // showFillMenu reads newState.textureId only after both.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            doOnLayout(view)
            showFillMenu()
        }
    }

    /**
     * Writes both snapshots under the keys that onViewCreated reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    /**
     * Unwinds one level per press in the order preview, picker, texture move mode, pack contents.
     * Only the final branch, which reverts the layer to oldState, returns true; every inner
     * branch, and a null component, returns false.
     */
    override fun onBackPressed(): Boolean {
        component?.let {
            when {
                // The preview hid the layer; it is shown again and the color bar comes back with
                // the alpha scroll bar.
                colorPickerLayout?.isPreviewEnabled!! -> {
                    it.setHidden(false)
                    colorPickerComponent.hidePalette()
                    colorPickerLayout?.setPreviewEnabled(false)
                    fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
                }
                colorPickerComponent.isPickerVisible -> {
                    colorPickerComponent.hidePicker()
                    fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
                }
                // Cancelling move mode copies the committed scale and translation from oldState
                // back into newState and pushes them to the layer, dropping the drag.
                it.isHandlerMode -> {
                    setTextureMoveMode(false)
                    newState.textureScaleX = oldState.textureScaleX
                    newState.textureScaleY = oldState.textureScaleY
                    newState.textureTranslateX = oldState.textureTranslateX
                    newState.textureTranslateY = oldState.textureTranslateY
                    it.updateHandlerState(newState.textureId, newState)
                }
                // The back-arrow item with this identifier is present only while a pack's contents
                // are listed, so finding it means back returns to the top-level texture list.
                controlItemAdapter.getAdapterPosition(R.id.tabindicator_type_package.toLong()) != -1 ->
                    initAndSetTexturesAdapter(0, newState.textureId)
                // Same check for the gradient list, which adds the same back-arrow identifier
                // inside a pack.
                gradientItemAdapter.getAdapterPosition(R.id.tabindicator_type_package.toLong()) != -1 -> {
                    initAndSetGradientAdapter(0, newState.textureId)
                }
                else -> {
                    colorPickerComponent.setPaletteVisibility(false)
                    // Reapplies the committed snapshot to the layer, discarding every uncommitted
                    // change.
                    it.applyCookiesWithBitmap(oldState, true)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Both delete paths finish in onCustomTextureRemoved, which moves the selection off a deleted
     * custom texture and rebuilds the Browse list.
     */
    override fun onBottomBarPopupMenuItemSelected(v: View?, id: Long) {
        when (id.toInt()) {
            R.id.menu_item_delete_selected_texture -> {
                showRemoveCustomTextureDialog(newState.textureId) {
                    onCustomTextureRemoved()
                }
            }
            R.id.menu_item_delete_all_texture -> {
                showRemoveAllCustomTexturesDialog {
                    onCustomTextureRemoved()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing intent, bundle or extra yields 0, and 0 fails the packId > 0 check, so only
        // the add-on list is refreshed.
        val packId = data?.extras?.getInt("LAST_DOWNLOADED_PACK_ID", 0) ?: 0

        val storage = StudioLib.getPackManager()
        // Opens the pack's contents only when it is purchased and of type 5 or 7; any other result
        // only refreshes the pack tiles.
        if (packId > 0 &&
            storage.isPurchased(packId) &&
            (storage.isPackOfType(packId, 5) ||
                    storage.isPackOfType(packId, 7))) {
            initAndSetTexturesAdapter(packId, newState.textureId)
        } else {
            refreshAddonsAdapter()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onViewCreated guards its own registration with isRegistered because this call has
        // already run by then.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the registration in onAttach or onViewCreated, so no events reach a fragment
        // that has no view.
        EventBus.getDefault().unregister(this)

        TexThumbnailCache.getInstance().clear(null)
        DefaultImageCache.obtain().clear(null)

        // The adapters are fields that outlive the view; detaching them cuts their link to the
        // destroyed RecyclerView.
        recyclerView.adapter = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_element_fill_options, container, false)
    }

    /**
     * When neither the picker nor the preview is open, each palette tap becomes its own change:
     * any open change is closed, a new one opened, and it is closed again after the color is
     * applied. While either is open, changes stay inside the one opened when it was shown.
     */
    override fun colorSelected(color: Int) {
        val isFirstChangeProcessed = colorPickerComponent.isPickerVisible || colorPickerLayout?.isPreviewEnabled!!
        if (!isFirstChangeProcessed) {
            onStopChange()
            onStartChange()
        }

        component?.let {
            // Picking a color replaces a texture: the handler state is committed and textureId set
            // to -1, the value showFillMenu and openColorCategory treat as a plain-color fill.
            if (newState.textureId > 0) {
                it.applyHandlerUpdate()
                newState.textureId = -1
            }

            newState.newColor = color
            it.setLayerColor(color)

            // While the picker or preview is open the bottom bar stays as those modes set it;
            // otherwise the color bar is rebuilt with the alpha scroll bar.
            if (!colorPickerComponent.isPickerVisible && !colorPickerLayout?.isPreviewEnabled!!) {
                fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
                onStopChange()
            }
        }
    }

    override fun onAddColor() {
        // Categories are hidden while the palette editor is open; onPaletteViewHide shows them
        // again.
        categoriesContainer.setVisibility(View.GONE)
        colorPickerComponent.setColorViewListener(this)
        colorPickerComponent.showPaletteDefault()
    }

    override fun onEditColor(color: Int, colorStrip: Int) {
        colorPickerComponent.setColorViewListener(this)
        colorPickerComponent.editColor(color, colorStrip)
    }

    /**
     * Shared click handler for the category views bound in setupBackgroundCategories and the
     * bottom-bar buttons.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.type_color -> openColorCategory()
            R.id.type_texture -> openTextureCategory()
            R.id.type_browse -> openBrowseCategory()
            R.id.type_gradient -> openGradientCategory()
            R.id.menu_btn_high_precision -> showColorPickerPreview()
            R.id.menu_btn_apply -> onApplyClick()
            R.id.menu_btn_close -> activity?.onBackPressed()
            R.id.menu_btn_new -> onAddColor()
            R.id.menu_btn_menu -> showRemoveTexturesMenu(newState.textureId)
        }
    }

    override fun onValueChanged(scrollBar: CustomScrollBar) {
        // The progress is shifted by 50 before conversion, so for example progress 0 is converted
        // as 50 percent; the result goes to the layer through setShadowAlpha and into
        // newState.alpha.
        val value = ColorUtils.percentToAlpha(scrollBar.progress + 50)
        component?.let {
            it.setShadowAlpha(value)
            newState.alpha = value
        }
    }

    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        // The change opens before the base handles the touch and, in onStopTrackingTouch, closes
        // after it, so one drag forms one change.
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onTouchApplyColor() {
        onApplyClick()
    }

    /**
     * The previous component first has its offset reset, handles turned off and pending edits
     * applied through onApplyClick. The new component's cookie then seeds both snapshots. A layer
     * alpha of 0 is raised to 255 on the layer and in newState only, so oldState keeps 0 and a
     * revert restores it.
     */
    override fun onNewComponentSelected() {
        component?.let {
            it.resetOffset()
            it.setHandlesEnabled(false)
            onApplyClick()
        }

        component = (selectedComponentProvider?.getSelectedComponent() as? LayerTouchController)?.also {
            initState(it.cookie)

            if (it.alpha == 0) {
                newState.setLayerAlpha(255)
                it.setLayerAlpha(255)
            }
        }
    }

    /**
     * Reseeds both snapshots from the current cookie; does nothing without a component or cookie.
     */
    fun onReplaceInvalidTexture() {
        component?.cookie?.let {
            initState(it)
        }
    }

    /**
     * Same purchase-and-type test as onActivityResult: a matching pack opens its contents,
     * anything else only refreshes the pack tiles.
     */
    override fun showDownloadedPackContent(packId: Int) {
        val storage = StudioLib.getPackManager()
        if (storage.isPurchased(packId) &&
            (storage.isPackOfType(packId, 7) ||
                    storage.isPackOfType(packId, 5))) {
            initAndSetTexturesAdapter(packId, newState.textureId)
        } else {
            refreshAddonsAdapter()
        }
    }

    override fun onColorPickerColorChanged(color: Int) {
        // Keeps the palette's picker in step with the precision picker before the color goes to
        // the layer.
        colorPickerComponent.setPickerColor(color)
        colorSelected(color)
    }

    /**
     * Restores the views and layer that showColorPickerPreview hid. When applied, the layout's
     * color is committed and the change opened by the preview is closed; when discarded, the
     * palette's selected color is reapplied.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        categoriesContainer.setVisibility(View.VISIBLE)
        recyclerViewContainer.setVisibility(View.VISIBLE)
        colorPickerComponent.setPaletteVisibility(true)
        component?.setHidden(false)
        expandRecyclerViewContainer()

        if (isColorApplied) {
            colorPickerComponent.applyPickedColor(colorPickerLayout!!.color)
            colorPickerComponent.clearSelection()
            onStopChange()
        } else {
            onDiscardPaletteOrColorPicker()
        }
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    override fun onPaletteViewHide(isColorApplied: Boolean) {
        categoriesContainer.setVisibility(View.VISIBLE)
        // Clearing the listener detaches the palette editor set in onAddColor or onEditColor.
        colorPickerComponent.setColorViewListener(null)
        if (!isColorApplied) {
            onDiscardPaletteOrColorPicker()
        }
    }

    private fun refreshAddonsAdapter() {
        // Picks pack type 7 under Browse and 5 otherwise, the same rule initAndSetTexturesAdapter
        // uses to build the list.
        val packType = if (categoryBrowse.isSelected) 7 else 5
        addonItemAdapter.setItemsIfChanged(createAddonItemList(packType))
    }

    /**
     * Rebuilds the texture or gradient bar. The plus button, used by the gradient category, opens
     * GradientDialogEdit with id -1. The menu button shows only under Browse outside a pack, and
     * is enabled only when the remote-config value HAS_CUSTOM_TEXTURES is above 0.
     */
    private fun fillBottomBarForTexture(showScrollBar: Boolean, id: Int, value: Int, showAddMenu: Boolean) {
        bottomBar.run {
            removeAllViews()
            if (showAddMenu) {
                addPlusButton {
                    GradientDialogEdit.show(childFragmentManager, -1)
                }
            }
            menuBtn = addMenuButton()
            if (showScrollBar) {
                scrollBarContainer = addScrollBar(25, id, value)
            } else {
                scrollBarContainer = null
                addEmptyLayout()
            }
            addApplyButton()
            setMenuBtnVisible(categoryBrowse.isSelected && !isPackageContentShowing())
            setMenuBtnEnabled(StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0)
        }
    }

    /**
     * The color bar has add and picker buttons, then the alpha scroll bar or an empty spacer, then
     * apply.
     */
    private fun fillBottomBarForColor(showScrollBar: Boolean, id: Int, value: Int) {
        bottomBar.run {
            removeAllViews()
            addAddButton()
            addColorPickerButton()
            if (showScrollBar) {
                scrollBarContainer = addScrollBar(25, id, value)
            } else {
                scrollBarContainer = null
                addEmptyLayout()
            }
            addApplyButton()
        }
    }

    /**
     * True when any of the three repository checks matches; this test chooses between the Browse
     * and Texture categories.
     */
    private fun isCustom(id: Int): Boolean {
        return TextureManager.isCustomId(id) || TextureManager.isProvided(id) || TextureManager.isInPackType7(id)
    }

    /**
     * If the working texture differs from the committed one it is pushed to the layer first. The
     * list then opens inside the texture's pack only for a non-custom texture in a purchased pack;
     * for example, when findPackIdFor returns 0 the top-level list opens.
     */
    private fun openTextureCategory() {
        changeCategorySelection(R.id.type_texture)
        val textureId = newState.textureId

        component?.let {
            if (textureId != -1 && oldState.textureId != textureId) {
                it.updateHandlerState(textureId, newState)
            }
        }
        colorPickerComponent.setPaletteVisibility(false)

        val packId = TextureManager.getInstance().findPackIdFor(textureId)

        if (packId > 0 && !isCustom(textureId) && StudioLib.getPackManager().isPurchased(packId)) {
            initAndSetTexturesAdapter(packId, textureId)
        } else {
            initAndSetTexturesAdapter(0, textureId)
        }
    }

    /**
     * Mirrors openTextureCategory, except that opening the owning pack requires the texture to be
     * custom.
     */
    private fun openBrowseCategory() {
        changeCategorySelection(R.id.type_browse)

        val textureId = newState.textureId

        component?.let {
            if (textureId != -1 && oldState.textureId != textureId) {
                it.updateHandlerState(textureId, newState)
            }
        }
        colorPickerComponent.setPaletteVisibility(false)

        val packId = TextureManager.getInstance().findPackIdFor(textureId)

        if (packId > 0 && isCustom(textureId) && StudioLib.getPackManager().isPurchased(packId)) {
            initAndSetTexturesAdapter(packId, textureId)
        } else {
            initAndSetTexturesAdapter(0, textureId)
        }
    }

    /**
     * The color is read only when newState holds a plain color (textureId -1); otherwise 0 is
     * used. A nonzero color opens the picker on it with the alpha bar. Otherwise the first palette
     * color is shown deselected with no scroll bar, which also happens for a stored color value of
     * 0.
     */
    private fun openColorCategory() {
        changeCategorySelection(R.id.type_color)
        recyclerView.visibility = View.GONE
        val color = if (newState.textureId == -1) {
            newState.newColor
        } else 0

        if (color != 0) {
            showColorPicker(newState.newColor)
            fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
        } else {
            showColorPicker(ColorPickerView.COLORS[0])
            colorPickerComponent.colorPickerView.deselect()
            fillBottomBarForColor(false, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
        }
    }

    /**
     * Unlike the texture categories, any texture id other than -1 is pushed to the layer, even one
     * equal to the committed id. The list opens at the gradient's type, and the alpha bar appears
     * only when a texture is set.
     */
    private fun openGradientCategory() {
        changeCategorySelection(R.id.type_gradient)

        val textureId = newState.textureId
        component?.let {
            if (textureId != -1) {
                it.updateHandlerState(textureId, newState)
            }
        }

        colorPickerComponent.setPaletteVisibility(false)

        initAndSetGradientAdapter(GradientManager.getInstance().getTypeForId(textureId), textureId)

        fillBottomBarForTexture(textureId != -1, R.id.scroll_bar_gradient_alpha, ColorUtils.alphaToPercent(newState.alpha), true)
    }

    /**
     * Exactly one category is marked selected when selectedId is one of the four; other methods
     * read isSelected to learn the current category.
     */
    private fun changeCategorySelection(selectedId: Int) {
        categoryColor.isSelected = selectedId == R.id.type_color
        categoryTexture.isSelected = selectedId == R.id.type_texture
        categoryBrowse.isSelected = selectedId == R.id.type_browse
        categoryGradient.isSelected = selectedId == R.id.type_gradient
    }

    /**
     * Builds at most 3 uninstalled packs, ordered by PackageListUtils using the extra ids,
     * followed by every installed pack in storage order. For example, 5 uninstalled and 2
     * installed give 3 + 2 = 5 tiles. onDownloadEvent relies on installed tiles coming last when
     * it inserts a new one.
     */
    private fun createAddonItemList(contentType: Int): List<PackItem> {
        val storage = StudioLib.getPackManager()

        val packList = storage.getPacksOfType(contentType)

        val packs = packList.filter {
            it.isInstalled()
        }

        val allPacks = PackageListUtils.sortPacks(packList.filterNot {
            it.isInstalled()
        }, storage.getExtraIds(contentType))
            .take(3)
            .map {
                PackItem(it)
            }

        val res = ArrayList<PackItem>().apply {
            addAll(allPacks)

            if (packs.isNotEmpty()) {
                addAll(packs.map {
                    PackItem(it)
                })
            }
        }

        return res
    }

    /**
     * Browse list: pack 0 takes getDefault(false, true), any other id takes that pack's textures;
     * every item is created with hasSettings = true.
     */
    private fun createBackgroundTextureAdapterItemList(packId: Int): List<SettingsMiniatureItem> {

        return ArrayList<SettingsMiniatureItem>().apply {
            if (packId == 0) {
                addAll(TextureManager.getInstance().getDefault(false, true).map {
                    SettingsMiniatureItem(it, hasSettings = true)
                })
            } else {
                addAll(TextureManager.getInstance().getTexturesByPackId(packId).map {
                    SettingsMiniatureItem(it, hasSettings = true)
                })
            }
        }
    }

    /**
     * Top level lists the pack tiles, then all gradients. Inside a pack it lists a back arrow with
     * the identifier that onBackPressed looks for, then that pack's gradients.
     */
    private fun createGradientAdapterItemList(packId: Int): List<IItem<out RecyclerView.ViewHolder>> {

        return ArrayList<IItem<out RecyclerView.ViewHolder>>().apply {
            if (packId == 0) {
                addAll(GradientManager.getInstance().getPacks().map {
                    PackMiniatureItem(GradientTexture(it, null), miniatureSize)
                })

                addAll(GradientManager.getInstance().getAll().map {
                    GradientMiniatureItem(it, miniatureSize)
                })
            } else {
                add(TintedIconItem(R.id.tabindicator_type_package, R.drawable.ic_arrow_back))

                addAll(GradientManager.getInstance().getPack(packId).map {
                    GradientMiniatureItem(it, miniatureSize)
                })
            }
        }
    }

    /**
     * Texture list: pack 0 takes getDefault(true, false), any other id that pack's textures, with
     * plain sized items.
     */
    private fun createTextureAdapterItemList(packId: Int): List<SizedMiniatureItem> {

        return ArrayList<SizedMiniatureItem>().apply {
            if (packId == 0) {
                addAll(TextureManager.getInstance().getDefault(true, false).map {
                    SizedMiniatureItem(it)
                })
            } else {
                addAll(TextureManager.getInstance().getTexturesByPackId(packId).map {
                    SizedMiniatureItem(it)
                })
            }
        }
    }

    /**
     * After this both snapshots equal the cookie, so nothing counts as changed until an edit
     * touches newState.
     */
    private fun initState(cookies: SvgCookies) {
        oldState.id = cookies.id
        newState.id = cookies.id

        oldState.copyFrom(cookies)
        newState.copyFrom(cookies)
    }

    private fun setMenuBtnVisible(isVisible: Boolean) {
        menuBtn?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun setMenuBtnEnabled(isEnabled: Boolean) {
        menuBtn?.isEnabled = isEnabled
    }

    /**
     * Applies one level per press in the order preview, picker, move mode, commit. In move mode
     * the component's current scale and tilt are kept in newState, unlike back, which restores
     * them. The final commit copies only textureId and alpha into oldState before notifying the
     * parent fragment.
     */
    private fun onApplyClick() {
        component?.let {
            when {
                colorPickerLayout?.isPreviewEnabled!! -> {
                    it.setHidden(false)
                    colorPickerComponent.hidePalette()
                    colorPickerLayout?.setPreviewEnabled(false)
                    fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
                }
                colorPickerComponent.isPickerVisible -> {
                    colorPickerComponent.updateFromPicker()
                    colorPickerComponent.clearSelection()
                    fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.alpha))
                }
                it.isHandlerMode -> {
                    setTextureMoveMode(false)
                    newState.textureScaleX = it.scaleFactorX
                    newState.textureScaleY = it.scaleFactorY
                    newState.textureTranslateX = it.tiltX
                    newState.textureTranslateY = it.tiltY
                }
                else -> {
                    colorPickerComponent.setPaletteVisibility(false)
                    oldState.textureId = newState.textureId
                    oldState.alpha = newState.alpha
                    notifyParentFragmentOnApplyPressed()
                }
            }
        }
    }

    /**
     * Tracks whether the pack dialog is open so download events can close it and open the pack.
     */
    private val purchaseCallback = object : PackInstallManager.PackDialogCallback {
        override fun onDialogShown(dialog: PackContentDialog) {
            showDownloadedContent = true
            downloadPackDialog = dialog
        }
        override fun onDialogDismissed(dialog: PackContentDialog) {
            showDownloadedContent = false
            downloadPackDialog = null
        }
    }

    /**
     * Delivered on the main thread. It returns early when the add-on list is empty, as it is
     * inside a pack, or when neither the Texture nor the Browse category is selected. A pack
     * without a tile gets one before the first installed tile, or at the end; an existing tile is
     * refreshed with the event as payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        if (addonItemAdapter.itemList.isEmpty) {
            return
        }

        val packId = event.packId
        val pack = StudioLib.getPackManager().getPack(packId)
        val packType = when {
            categoryTexture.isSelected -> {
                5
            }
            categoryBrowse.isSelected -> {
                7
            }
            else -> {
                return
            }
        }

        if (pack.packType == packType) {
            val index = addonItemAdapter.positionOfFirst { it.pack.packId == packId }
            if (index == -1) {
                val findIndex = addonItemAdapter.itemList.items.indexOfFirst {
                    it.pack.isInstalled()
                }
                val i = if (findIndex == -1) addonItemAdapter.adapterItemCount else findIndex

                addonItemAdapter.add(i, PackItem(pack))
            } else {
                textureFastAdapter.notifyAdapterItemChanged(index, event)
            }

            // When eventType is 3: if the pack dialog is open it is closed and an installed pack's
            // contents are opened; otherwise a purchased pack refreshes the top-level tiles, but
            // only while no pack's contents are listed.
            if (event.eventType == 3) {
                if (showDownloadedContent) {
                    downloadPackDialog?.let {
                        it.dismiss()
                        downloadPackDialog = null
                    }
                    showDownloadedContent = false

                    if (pack.isInstalled()) {
                        initAndSetTexturesAdapter(packId, newState.textureId)
                    }
                } else if (StudioLib.getPackManager().isPurchased(packId) &&
                    !controlItemAdapter.containsIdentifier(R.id.tabindicator_type_package)) {
                    refreshAddonsAdapter()
                }
            }
        }
    }

    /**
     * A purchased and available pack is marked selected and its contents opened; any other pack
     * goes through the pack dialog, whose callback records the open dialog.
     */
    private fun downloadOrOpenPack(pack: ContentItem<*>) {
        val storage = StudioLib.getPackManager()
        val packId = pack.packId

        if (storage.isPurchased(packId) && storage.isPackAvailable(packId)) {
            storage.onSelectionChanged(packId)
            initAndSetTexturesAdapter(packId, newState.textureId)
            return
        }

        purchaseManager.showPackDialog(PackDownloadRequest(pack, 2), 0, purchaseCallback)
    }

    private fun setupTextureAdapter() {
        // Single selection with no deselection, so one tile stays highlighted.
        textureFastAdapter.getSelectExtension().run {
            isSelectable = true
            allowDeselection = false
        }

        // A long press works only on the already-selected texture: a custom one enters move mode
        // inside a new change, any other one is applied. Returning true consumes the press.
        textureFastAdapter.onLongClickListener = z0@{ _, _, item, _ ->
            if (item is SettingsMiniatureItem || item is SizedMiniatureItem) {
                val miniatureItem = item as AbstractMiniatureItem<*, *>
                if (miniatureItem.isSelected) {
                    if (isCustom(miniatureItem.identifier.toInt())) {
                        onStartChange()
                        setTextureMoveMode(true)
                    } else {
                        onApplyClick()
                    }

                    return@z0 true
                }
            }

            return@z0 false
        }

        // Routes taps by item type: the content-pack tile opens the add-ons screen with a request
        // code chosen by category, the first-id icon launches the photo picker, the back arrow
        // returns to the top-level list, and a pack tile is deselected before its pack opens or is
        // offered.
        textureFastAdapter.onClickListener = x0@{ _, _, item, position ->
            when (item) {
                is ContentPackItem -> {
                    if (ContentPackItem.deleteContent(item)) {
                        textureFastAdapter.notifyItemChanged(position)
                    }

                    baseActivity?.apply {
                        openAddonsActivity(if (categoryBrowse.isSelected) 1200 else 300, intArrayOf(7, 5))
                    }
                }
                is IconItem -> {
                    if (item.identifier.toInt() == OptionsViewIds.firstId) {
                        pickPicture.launchPicker()
                    }
                }
                is TintedIconItem -> initAndSetTexturesAdapter(0, newState.textureId)
                is PackItem -> {
                    textureFastAdapter.getSelectExtension().deselect(item)
                    downloadOrOpenPack(item.pack)
                }
                is AbstractMiniatureItem<*, *> -> {
                    // The texture switch happens inside the block given to checkAndRun, as one
                    // change, and rebuilds the bar with the size scroll bar and no plus button.
                    val textureId = item.miniature.id
                    val texture = TextureManager.getInstance().getTexture(textureId)

                    StudioLib.getBillingProvider().checkAndRun(baseActivity, texture.path, textureId) {
                        onStartChange()
                        newState.textureId = textureId

                        component?.updateHandlerState(textureId, newState)
                        fillBottomBarForTexture(true, R.id.menu_item_size, ColorUtils.alphaToPercent(newState.alpha), false)
                        onStopChange()
                    }
                }
            }

            return@x0 false
        }
    }

    /**
     * A long press on the selected gradient opens GradientDialogOptions for a custom id and
     * GradientDialogEdit for any other.
     */
    private fun setupGradientAdapter() {
        gradientFastAdapter.getSelectExtension().run {
            isSelectable = true
            allowDeselection = false
        }

        gradientFastAdapter.onLongClickListener = z0@{ _, _, item, _ ->
            if (item is GradientMiniatureItem && item.isSelected) {
                val textureId = item.miniature.id
                if (GradientManager.isCustomId(textureId)) {
                    GradientDialogOptions.show(childFragmentManager, textureId)
                } else {
                    GradientDialogEdit.show(childFragmentManager, textureId)
                }

                return@z0 true
            }

            return@z0 false
        }
        // A pack tile's miniature id is used as the pack id to list; a gradient tap applies that
        // gradient.
        gradientFastAdapter.onClickListener = x0@{ _, _, item, _ ->
            when (item) {
                is TintedIconItem -> {
                    initAndSetGradientAdapter(0, newState.textureId)
                }
                is GradientMiniatureItem -> {
                    onNewGradientSelected(item.miniature.id)
                }
                is PackMiniatureItem -> {
                    initAndSetGradientAdapter(item.miniature.id, newState.textureId)
                }
            }

            return@x0 false
        }
    }

    /**
     * One change: the gradient becomes the working texture, is pushed to the layer, and the bar is
     * rebuilt with the alpha scroll bar and plus button.
     */
    private fun onNewGradientSelected(textureId: Int) {
        onStartChange()
        newState.textureId = textureId

        component?.updateHandlerState(textureId, newState)
        fillBottomBarForTexture(true, R.id.scroll_bar_gradient_alpha, ColorUtils.alphaToPercent(newState.alpha), true)
        onStopChange()
    }

    /**
     * Handles results from the gradient dialogs keyed by RESULT_KEY_GRADIENT_ACTION; a missing
     * action reads as -1 and matches no branch.
     */
    private fun registerFragmentResultListener() {
        childFragmentManager.setFragmentResultListener("REQUEST_KEY_GRADIENT_DIALOG", this) { _, bundle ->
            val textureId = bundle.getInt("RESULT_KEY_GRADIENT_ID")
            when (bundle.getInt("RESULT_KEY_GRADIENT_ACTION", -1)) {
                // Action 0: when pack 1000 is already listed the new item is appended in place,
                // otherwise the list is reloaded at pack 1000 with the new id selected; either way
                // the new gradient is then applied.
                0 -> {
                    PackContentHelper.clearSelection(gradientFastAdapter)
                    val miniature = GradientManager.getInstance().getTexture(textureId)

                    // 1000 is the pack that holds custom gradients
                    if (gradientPackId == 1000) {
                        PackContentHelper.addItem(
                            GradientMiniatureItem(miniature, miniatureSize),
                            gradientItemAdapter,
                            gradientFastAdapter,
                            recyclerView
                        )
                    } else {
                        initAndSetGradientAdapter(1000, textureId)
                    }
                    onNewGradientSelected(textureId)
                }
                // Action 1 applies 100001230 and then the edited id, so the layer is set twice and
                // the edited gradient is the one left applied.
                1 -> {
                    PackContentHelper.updateItem(textureId, gradientFastAdapter)
                    onNewGradientSelected(100001230)
                    onNewGradientSelected(textureId)
                }
                // Action 2 moves to the next gradient that removeItem reports, if it is above 0
                // and custom gradients remain; otherwise it returns to the top-level list and
                // applies 100001230.
                2 -> {
                    val nextSelected = PackContentHelper.removeItem(textureId, gradientItemAdapter, gradientFastAdapter, recyclerView)
                    if (nextSelected > 0 && GradientManager.getInstance().getCustomCount() > 0) {
                        onNewGradientSelected(nextSelected)
                    } else {
                        initAndSetGradientAdapter(0, 100001230)
                        onNewGradientSelected(100001230)
                    }
                }
                3 -> {
                    GradientDialogEdit.show(childFragmentManager, textureId)
                }
            }
        }
    }

    /**
     * At the top level a gradient is shown by its type's pack tile when the type is above 0,
     * otherwise by its own id; for example, a type of 4 selects and scrolls to the tile with
     * identifier 4. Inside a pack the gradient's own id is used.
     */
    private fun initAndSetGradientAdapter(packId: Int, textureId: Int) {
        gradientPackId = packId
        gradientItemAdapter.set(createGradientAdapterItemList(packId))
        recyclerView.adapter = gradientFastAdapter

        val id = if (packId == 0) {
            val type = GradientManager.getInstance().getTypeForId(textureId)
            if (type > 0) type else textureId
        } else textureId
        gradientFastAdapter.getSelectExtension().selectByIdentifier(id.toLong(), false, false)

        recyclerView.scrollToPosition(gradientItemAdapter.getAdapterPosition(id.toLong()))
        recyclerView.setVisibility(View.VISIBLE)
    }

    /**
     * Adjusts at once when a finished layout is in place; otherwise a listener that removes itself
     * on its first call makes the adjustment run just once after layout.
     */
    private fun doOnLayout(root: View) {
        if (root.isLaidOut && !root.isLayoutRequested) {
            adjustStickerPositionForOptions()
        } else {
            root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v?.removeOnLayoutChangeListener(this)

                    this@ElementFillOptionsFragment.adjustStickerPositionForOptions()
                }
            })
        }
    }

    /**
     * Picks the opening category from the working texture: -1 gives Color, a gradient id gives
     * Gradient, a custom texture gives Browse, and any other id gives Texture.
     */
    private fun showFillMenu() {
        if (newState.textureId == -1) {
            openColorCategory()
        } else if (GradientManager.isGradientId(newState.textureId)) {
            openGradientCategory()
        } else if (isCustom(newState.textureId)) {
            openBrowseCategory()
        } else {
            openTextureCategory()
        }

        expandRecyclerViewContainer()
    }

    /**
     * Only one dimension is set: the width in landscape, the height otherwise.
     */
    private fun expandRecyclerViewContainer() {
        val lp = recyclerViewContainer.layoutParams

        if (StudioLib.isLandscape()) {
            lp.width = baseContentSize
        } else {
            lp.height = baseContentSize
        }
    }

    /**
     * True while the back arrow is in the control adapter, which is the case only while a pack's
     * contents are listed.
     */
    private fun isPackageContentShowing(): Boolean {
        return controlItemAdapter.containsIdentifier(R.id.tabindicator_type_package)
    }

    /**
     * A custom texture that may have been deleted is replaced by the first default texture id
     * before Browse is rebuilt.
     */
    private fun onCustomTextureRemoved() {
        if (TextureManager.isCustomId(newState.textureId)) {
            newState.textureId = TextureManager.getDefaultTextureIds()[0]
        }
        openBrowseCategory()
    }

    /**
     * The progress dialog is shown before the coroutine starts. The path is resolved on the IO
     * dispatcher, and the texture is registered and remembered back on the main thread. Setting
     * newState.textureId first makes openBrowseCategory push the new texture to the layer and
     * select it.
     */
    private fun onPickPictureResult(uri: Uri) {
        progressDialogFragment.show(requireActivity())
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val photoPath = withContext(Dispatchers.IO) {
                TextureManager.getPhotoPath(requireContext(), uri)
            }
            val textureId = TextureManager.getInstance().addCustomTexture(photoPath)
            TextureManager.rememberCustomTexture(textureId)
            newState.textureId = textureId
            openBrowseCategory()
            progressDialogFragment.dismiss()
        }
    }

    /**
     * Each category view gets this fragment as click listener and is registered with the extra
     * settings under its own id.
     */
    private fun setupBackgroundCategories(view: View) {
        categoryColor = view.findViewById<View>(R.id.type_color).also {
            it.setOnClickListener(this)
            StudioLib.getExtraSettings().register(it, R.id.type_color)
        }
        categoryBrowse = view.findViewById<View>(R.id.type_browse).also {
            it.setOnClickListener(this)
            StudioLib.getExtraSettings().register(it, R.id.type_browse)
        }
        categoryTexture = view.findViewById<View>(R.id.type_texture).also {
            it.setOnClickListener(this)
            StudioLib.getExtraSettings().register(it, R.id.type_texture)
        }

        categoryGradient = view.findViewById<View>(R.id.type_gradient).also {
            it.setOnClickListener(this)
            StudioLib.getExtraSettings().register(it, R.id.type_gradient)
        }
    }

    /**
     * Ends by opening a change, which colorSelected or onColorPickerHide closes later.
     */
    private fun showColorPicker(color: Int) {
        colorPickerComponent.colorPickerView.run {
            addColorListener(this@ElementFillOptionsFragment)
            setSelectedColor(color)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.applyInitialSize()
        onStartChange()
    }

    /**
     * Entering move mode hides both lists and shows cross and apply; leaving restores them and the
     * texture bar, with the scroll bar only when a texture is set.
     */
    private fun setTextureMoveMode(isHandlerMoveMode: Boolean) {
        component?.setHandlerMode(isHandlerMoveMode)
        categoriesContainer.visibility = if (isHandlerMoveMode) View.GONE else View.VISIBLE
        recyclerViewContainer.visibility = if (isHandlerMoveMode) View.GONE else View.VISIBLE
        if (isHandlerMoveMode) {
            fillBottomBarWithCrossAndApply()
        } else {
            fillBottomBarForTexture(newState.textureId != -1, R.id.menu_item_size, ColorUtils.alphaToPercent(newState.alpha), false)
        }
    }

    /**
     * Reapplies the palette's selected color to the layer so the layer matches the palette after a
     * discard; colorSelected opens and closes its own change here.
     */
    private fun onDiscardPaletteOrColorPicker() {
        val color = colorPickerComponent.colorPickerView.selectedColor
        colorPickerComponent.colorPickerView.setSelectedColor(color)
        colorPickerComponent.clearSelection()
        colorSelected(color)
    }

    /**
     * The bar has no scroll bar, so the stale reference is cleared first.
     */
    private fun fillBottomBarWithCrossAndApply() {
        scrollBarContainer = null
        bottomBar.run {
            removeAllViews()
            addCrossButton()
            addEmptyLayout()
            addApplyButton()
        }
    }

    /**
     * Hides the lists and the layer while the precision picker is shown, and opens a change that
     * onColorPickerHide or apply closes.
     */
    private fun showColorPickerPreview() {
        categoriesContainer.visibility = View.GONE
        recyclerViewContainer.visibility = View.GONE
        component?.setHidden(true)
        colorPickerComponent.showPicker()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showHint()
        fillBottomBarWithCrossAndApply()
        onStartChange()
    }

    /**
     * At the top level the control row holds the content-pack tile for the category's pack type,
     * plus the add-photo icon only under Browse, followed by the add-on tiles. Inside a pack the
     * control row holds only the back arrow and the add-on tiles are cleared. The texture list
     * follows the selected category.
     */
    private fun initAndSetTexturesAdapter(packId: Int, textureId: Int) {
        if (packId == 0) {
            val packType = if (categoryBrowse.isSelected) {
                7
            } else
                5
            val controlItems = ArrayList<IItem<out RecyclerView.ViewHolder>>(listOf(ContentPackItem(OptionsViewIds.secondId, packType)))
            if (packType == 7) {
                controlItems.add(IconItem(OptionsViewIds.firstId, R.drawable.ic_load_photo, R.string.add_photo, R.drawable.ic_load_photo_small))
            }
            controlItemAdapter.set(controlItems)

            addonItemAdapter.set(createAddonItemList(packType))
        } else {
            controlItemAdapter.set(listOf(TintedIconItem(R.id.tabindicator_type_package, R.drawable.ic_arrow_back)))
            addonItemAdapter.clear()
        }
        textureItemAdapter.set(if (categoryBrowse.isSelected)
            createBackgroundTextureAdapterItemList(packId) else
            createTextureAdapterItemList(packId))

        recyclerView.adapter = textureFastAdapter
        // At the top level every selection is cleared first, so a leftover pack tile or texture is
        // not left highlighted.
        val itemId = if (packId == 0) {
            val selectExtension = textureFastAdapter.getSelectExtension()
            selectExtension.deselect()

            // A texture from an add-on pack selects the item of its pack
            val pId = TextureManager.getInstance().findPackIdFor(textureId)
            // For example, when findPackIdFor returns 12, the tile whose pack id is 12 is
            // selected, or -1 when no such tile is listed; when it returns 0, the texture itself
            // is selected.
            if (pId > 0) addonItemAdapter.itemList.items.find { it.pack.packId == pId }?.identifier ?: -1L else textureId.toLong()
        } else textureId.toLong()

        textureFastAdapter.getSelectExtension().selectByIdentifier(itemId, false, false)

        // The position comes from textureItemAdapter, so it counts only texture items and not the
        // control and pack rows in front of them.
        recyclerView.scrollToPosition(textureItemAdapter.positionOfIdentifier(itemId))
        recyclerView.setVisibility(View.VISIBLE)
        // The size scroll bar appears only when a texture is set, that is, when textureId is not
        // -1.
        fillBottomBarForTexture(textureId != -1, R.id.menu_item_size, ColorUtils.alphaToPercent(newState.alpha), false)
    }

    /**
     * TAG names the fragment and newInstance creates it with no arguments.
     */
    companion object {
        const val TAG = "ElementFillOptionsFragment"

        @JvmStatic
        fun newInstance() = ElementFillOptionsFragment()
    }
}
