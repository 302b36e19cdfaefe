/*
 * Runs the fill options panel for a selected text component, with five categories: per-character
 * multi color, solid color, two texture catalogs (texture and browse), and gradients. Two
 * TextCookie snapshots carry the state: oldState holds the last applied fill and newState holds
 * the pending one. Category openers, list clicks, palette callbacks and scroll bars write newState
 * and push each value to the component. onApplyChanges copies newState into oldState, while
 * onBackPressed restores parts of oldState. One RecyclerView is shared: recyclerView.adapter is
 * swapped between a three-section texture adapter and a gradient adapter, and the bottom bar is
 * rebuilt for each mode. Pack downloads come back through EventBus events, activity results and
 * dialog callbacks, and gradient dialogs report through a fragment result listener registered in
 * onViewCreated.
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
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.GradientTexture
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.photostudio.utils.activity_result_api.PickPictureHandler
import com.ixlevia.photostudio.visual.components.ColorPaletteView
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogEdit
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogOptions
import com.ixlevia.photostudio.visual.components.gradient.PackContentHelper
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import app.context.StudioLib
import events.DownloadEvent
import app.imagecache.DefaultImageCache
import app.imagecache.TexThumbnailCache
import intro.IntroListener
import com.ixlevia.photostudio.visual.components.HelpOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dalrotec.list.containsIdentifier
import app.dalrotec.list.positionOfFirst
import app.dalrotec.list.setItemsIfChanged
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.LayersTouchListener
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
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.packs.install.PackInstallManager

/**
 * Acts as the receiver for palette, picker, scroll bar and color-edit callbacks from the shared
 * components, so all of those flows end up writing the same newState.
 */
class TextFillOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(),
    ColorActionHandler,
    ColorEditListener,
    ColorSelectionListener,
    ScrollBarValueListener,
    ColorPicker.ColorPickerListener,
    PaletteView.Listener {

    /**
     * TAG names this fragment, and newInstance is the factory that creates it.
     */
    companion object {
        const val TAG = "TextFillOptionsFragment"

        @JvmStatic
        fun newInstance(): TextFillOptionsFragment {
            val fragment = TextFillOptionsFragment()

            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * These views are assigned in onViewCreated and setupBackgroundCategories; touching any of
     * them before that throws UninitializedPropertyAccessException.
     */
    private lateinit var categoriesContainer: ViewGroup
    private lateinit var recyclerViewContainer: ViewGroup
    /**
     * The isSelected flag of each category view marks the open category. Other methods read
     * categoryBrowse.isSelected and categoryTexture.isSelected to choose which content type to
     * list.
     */
    private lateinit var categoryMultiColor: View
    private lateinit var categoryColor: View
    private lateinit var categoryTexture: View
    private lateinit var categoryBrowse: View
    private lateinit var categoryGradient: View

    /**
     * Holds the scroll bar only while the current bottom bar shows one; every bottom bar builder
     * resets it to null when no scroll bar is added.
     */
    private var scrollBarContainer: CustomScrollBarGroup? = null

    /**
     * Set only when the host activity implements LayersTouchListener. It turns layer touches off
     * during texture move mode and is cleared in onDestroyView.
     */
    private var onLayersTouchEnabled: LayersTouchListener? = null

    private var helpView: MaterialIntroView? = null
    /**
     * While true, a back press only dismisses the help overlay and keeps the panel open.
     */
    private var isHelpActive = false

    /**
     * Last applied fill. Cancelling move mode, and leaving multi-color editing by back press,
     * restore values from here.
     */
    private val oldState = TextCookie()
    /**
     * Pending fill, written by every selection and slider change and committed to oldState by
     * onApplyChanges.
     */
    private val newState = TextCookie()

    /**
     * Built on first use, which happens only when a pack dialog must be shown, so the activity is
     * attached by then.
     */
    private val purchaseManager: PackInstallManager by lazy {
        PackInstallManager.attachActivity(activity)
    }

    /**
     * Pack entries shown between the control items and the textures on the top-level texture list.
     * Inside a pack this adapter is empty, and onDownloadEvent relies on that to ignore events.
     */
    private val addonItemAdapter = ItemAdapter<PackItem>()
    private val controlItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val textureItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Joins control items, pack items and texture miniatures in that order into one list.
     * getPosition and selection work across all three sections, and stable ids are off.
     */
    private val textureFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> = FastAdapter.with(
        listOf<ItemAdapter<out IItem<out RecyclerView.ViewHolder>>>(
            controlItemAdapter,
            addonItemAdapter,
            textureItemAdapter
        )
    ).apply { setHasStableIds(false) }

    /**
     * Gradient list, either the top level (types followed by all gradients) or one type with a
     * back button.
     */
    private val gradientItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val gradientFastAdapter = FastAdapter.with(gradientItemAdapter)
    /**
     * The pack, or type, currently listed in the gradient adapter, with 0 for the top level. The
     * gradient result listener compares it with 1000 to decide whether a new item can be added in
     * place.
     */
    private var gradientPackId = 0

    /**
     * True while a pack dialog opened by this fragment is showing. A finishing download event then
     * dismisses that dialog and opens the pack.
     */
    private var showDownloadedContent = false
    private var downloadPackDialog: PackContentDialog? = null

    /**
     * The first access calls requireView, so it must happen after the view exists. The fragment
     * becomes both the palette color listener and the color view listener.
     */
    private val colorPickerComponent by lazy {
        PaletteController(requireActivity(), getColorPickerParams(), this, requireView() as ViewGroup, false).apply {
            setPaletteBackground(CommonUtils.getThemeAttributeValue(requireActivity(), R.attr.paletteBackground))
            setColorViewListener(this@TextFillOptionsFragment)
        }
    }
    /**
     * Looked up in the activity layout. onBackPressed, colorSelected, onApplyChanges and
     * onColorPickerHide dereference it with !!, so it must be found before those run.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Holds the context as the layers-touch target only when it implements the interface;
        // otherwise move mode leaves layer touches alone.
        if (context is LayersTouchListener) {
            onLayersTouchEnabled = context
        }
    }

    /**
     * Closes one inner layer per press, checked in order: help overlay, picker preview, full
     * picker, texture move mode, an open texture pack, an open gradient type. Each of these
     * returns false. Only when none applies does it finish the edit and return true.
     */
    override fun onBackPressed(): Boolean {
        if (isHelpActive) {
            if (helpView != null && helpView!!.visibility == View.VISIBLE) {
                helpView!!.dismiss()
            }
            return false
        }

        // Leaving the preview through back hides it with false, the value onColorPickerHide
        // receives as isColorApplied. The bottom bar returns to the color layout with the pending
        // alpha.
        if (colorPickerLayout!!.isPreviewEnabled) {
            component?.colorPickerActive = false
            colorPickerComponent.hidePalette()
            colorPickerLayout?.hidePreview(false)
            fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
            return false
        }
        if (colorPickerComponent.isPickerVisible) {
            colorPickerComponent.hidePicker()
            fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
            return false
        }

        // Cancels move mode by restoring oldState's scale and offsets. Offsets are kept relative
        // to the original size, so they are scaled to the current bounds. For example, an offset
        // of 10 with originalWidth 100 and bounds width 200 becomes 20, the inverse of the
        // conversion in onApplyChanges.
        if (component?.isMoveMode == true) {
            setTextureMoveMode(false)
            component?.run {
                shaderScale = oldState.shaderScale
                shaderXOffset = oldState.shaderXOffset * bounds().width() / originalWidth()
                shaderYOffset = oldState.shaderYOffset * bounds().height() / originalHeight()
            }
            return false
        }

        // A back button among the control items means a texture pack is open, so back returns to
        // the top-level list.
        if (controlItemAdapter.getAdapterPosition(R.id.back_button.toLong()) != RecyclerView.NO_POSITION) {
            fillTexturesAdapter(0)
            return false
        }
        // The same check for the gradient list: an open type goes back to the top level and keeps
        // the pending gradient selected.
        if (gradientItemAdapter.getAdapterPosition(R.id.back_button.toLong()) != RecyclerView.NO_POSITION) {
            initAndSetGradientAdapter(0, newState.gradientId)
            return false
        }
        // Final exit. In multi-color editing the per-character colors revert to oldState;
        // otherwise the component is only redrawn.
        colorPickerComponent.setPaletteVisibility(false)
        component?.apply {
            finishEditing()
            if (isEditing) {
                isEditing = false
                charColors = oldState.charColors
            } else {
                invalidate()
            }
        }
        return true
    }

    /**
     * packId 0 builds the top level: a content pack entry, the pick-picture entry (browse only)
     * and the addon packs, followed by every texture of the catalog. Any other id shows a back
     * button and only that pack's textures. It then selects and scrolls to the current item and
     * rebuilds the texture bottom bar.
     */
    private fun fillTexturesAdapter(packId: Int) {
        if (packId == 0) {
            // The browse category lists content type 7 and the texture category lists type 5. The
            // same choice appears in refreshAddonsAdapter and onDownloadEvent.
            val packType = if (categoryBrowse.isSelected) 7 else 5
            val items: MutableList<IItem<out RecyclerView.ViewHolder>> =
                mutableListOf(ContentPackItem(UtilityViewIds.firstId, packType))

            // The pick-picture entry exists only in the browse top level. The menu button check
            // further down depends on its presence.
            if (packType == 7) {
                items += IconItem(UtilityViewIds.secondId, R.drawable.ic_pick_picture, R.string.pick_picture,
                    R.drawable.pick_picture_background)
            }
            controlItemAdapter.set(items)

            addonItemAdapter.set(createAddonItemList(packType))
        } else {
            // onBackPressed uses this identifier to detect that a pack is open.
            controlItemAdapter.set(listOf(TintedIconItem(R.id.back_button, R.drawable.ic_back)))
            addonItemAdapter.clear()
        }

        val newItems = if (categoryBrowse.isSelected) {
            createBackgroundTextureAdapterItemList(packId)
        } else {
            createTextureAdapterItemList(packId)
        }
        textureItemAdapter.set(newItems)

        recyclerView.adapter = textureFastAdapter

        // At the top level, a pending texture that belongs to a pack selects that pack's entry, or
        // -1 when the pack is not listed. Otherwise the texture's own id is selected. The deselect
        // call clears any earlier selection first.
        val selectedItemIdentifier = if (packId == 0) {
            textureFastAdapter.getSelectExtension().run { deselect() }

            val texturePackId = getTexturePackId()
            if (texturePackId > 0)
                addonItemAdapter.adapterItems.firstOrNull { it.pack.packId == texturePackId }?.identifier ?: -1L
            else newState.textureId.toLong()
        } else
            newState.textureId.toLong()
        selectItem(textureFastAdapter, selectedItemIdentifier)

        val position = textureFastAdapter.getPosition(selectedItemIdentifier)
        recyclerView.scrollToPosition(position)
        recyclerView.visibility = View.VISIBLE

        // The remove-textures menu appears only when the remote flag is above 0 and the
        // pick-picture entry is present, which means only on the browse top level.
        val hasCustomTextures = StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0
                && controlItemAdapter.getAdapterPosition(UtilityViewIds.secondId.toLong()) != RecyclerView.NO_POSITION
        // The alpha scroll bar shows only when a texture is set; -1 means no texture.
        fillBottomBarForTexture(
            newState.textureId != -1,
            R.id.scroll_bar_texture_alpha,
            ColorUtils.alphaToPercent(newState.textureAlpha),
            hasCustomTextures
        )
    }

    /**
     * Records the listed type before filling the list, since the result listener reads it later.
     * At the top level the selection goes to the gradient's type when getTypeForId returns a
     * positive value, and otherwise to the gradient id itself.
     */
    private fun initAndSetGradientAdapter(packId: Int, gradientId: Int) {
        gradientPackId = packId

        gradientItemAdapter.set(createGradientAdapterItemList(packId))

        recyclerView.adapter = gradientFastAdapter

        val selectedId = if (packId == 0)
            GradientManager.getInstance().getTypeForId(gradientId).takeIf { it > 0 } ?: gradientId
        else
            gradientId
        gradientFastAdapter.getSelectExtension().selectByIdentifier(selectedId.toLong(), false, false)
        recyclerView.scrollToPosition(gradientItemAdapter.getAdapterPosition(selectedId.toLong()))
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * Buttons are added in a fixed order: optional menu, optional add button, a scroll bar or an
     * empty spacer, then apply. scrollBarContainer follows whether a scroll bar was added.
     */
    private fun fillBottomBarForTexture(isScrollVisible: Boolean, idText: Int, scrollValue: Int, hasCustomTextures: Boolean = false, addAddButton: Boolean = false) {
        bottomBar.removeAllViews()
        if (hasCustomTextures) bottomBar.addMenuButton()
        // The add button opens the gradient editor with -1, the value this file uses for no
        // gradient. Its result returns through the fragment result listener.
        if (addAddButton) bottomBar.addAddButton {
            GradientDialogEdit.show(childFragmentManager, -1)
        }

        scrollBarContainer = if (isScrollVisible) {
            bottomBar.addScrollBar(50, idText, scrollValue)
        } else {
            bottomBar.addEmptyLayout()
            null
        }

        bottomBar.addApplyButton()
    }

    /**
     * Used by the picker preview and by move mode. The cross button calls the activity's back
     * press, which leads to onBackPressed.
     */
    private fun fillBottomBarWithCrossAndApply() {
        scrollBarContainer = null
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * The color bar always has the add and picker buttons. The scroll bar appears only when a
     * solid color is active.
     */
    private fun fillBottomBarForColor(isScrollVisible: Boolean, idText: Int, scrollValue: Int) {
        bottomBar.removeAllViews()
        bottomBar.addAddButton()
        bottomBar.addColorPickerButton()
        scrollBarContainer = if (isScrollVisible) {
            bottomBar.addScrollBar(50, idText, scrollValue)
        } else {
            bottomBar.addEmptyLayout()
            null
        }
        bottomBar.addApplyButton()
    }

    /**
     * Sizes the list container to hold rowCount rows plus spacing on both sides. For example,
     * miniatureSize 100, rowCount 2 and padding 8 give 200 + 3 * 8 = 224. Width is set in
     * landscape and height in portrait.
     */
    private fun expandRecyclerViewContainer() {
        val padding = resources.getDimensionPixelSize(R.dimen.miniature_spacing)
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = miniatureSize * rowCount + (rowCount + 1) * padding
        } else {
            layoutParams.height = miniatureSize * rowCount + (rowCount + 1) * padding
        }
    }

    /**
     * Registers for palette color events, preselects the given color, shows the palette scrolled
     * back to its start, and opens a change for the session.
     */
    private fun showColorPicker(selectedColor: Int) {
        with(colorPickerComponent.colorPalette) {
            addColorListener(this@TextFillOptionsFragment)
            setSelectedColor(selectedColor)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.resetScroll()
        onStartChange()
    }

    /**
     * Selects at most one category: the one whose id matches. An unknown id clears them all.
     */
    private fun changeCategorySelection(id: Int) {
        categoryMultiColor.isSelected = id == R.id.category_multi_color
        categoryColor.isSelected = id == R.id.category_color
        categoryTexture.isSelected = id == R.id.category_texture
        categoryBrowse.isSelected = id == R.id.category_browse
        categoryGradient.isSelected = id == R.id.category_gradient
    }

    /**
     * Starts the change before turning on per-character editing, so the edit belongs to one change
     * session.
     */
    private fun openMultiColorCategory() {
        onStartChange()
        changeCategorySelection(R.id.category_multi_color)
        recyclerView.visibility = View.GONE

        component!!.isEditing = true
        // A solid color exists only when neither a texture nor a gradient is set. It is taken from
        // the first per-character color, or from color when there are none. A value of 0 counts
        // as no color.
        val firstSolidColor = if (newState.textureId == -1 && newState.gradientId == -1) {
            val charColors = component!!.charColors
            if (charColors.isNullOrEmpty()) {
                newState.color
            } else {
                val firstKey = charColors.keys.first()
                charColors[firstKey] ?: 0
            }
        } else {
            0
        }

        // Example: with a texture set, firstSolidColor is 0. The palette then opens on its first
        // main color, refreshes, and hides the alpha bar. With a solid color, that color is
        // applied to the current selection and the alpha bar shows.
        if (firstSolidColor != 0) {
            component?.setColorForSelection(firstSolidColor)
            showColorPicker(firstSolidColor)
            fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
        } else {
            showColorPicker(ColorPickerView.MAIN_PALETTE_COLORS[0])
            colorPickerComponent.colorPalette.refreshAllPalettes()
            fillBottomBarForColor(false, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
        }

        // Help may appear each time this category opens, depending on the remote flag.
        checkCanShowMultiColorHelp()
    }

    /**
     * Opening the solid color category ends multi-color editing. The change session is opened by
     * showColorPicker.
     */
    private fun openColorCategory() {
        changeCategorySelection(R.id.category_color)
        recyclerView.visibility = View.GONE

        component?.apply {
            if (isEditing) isEditing = false
        }

        // A solid color is pending only when both texture and gradient ids are -1. Otherwise the
        // palette starts on a default color and no alpha bar is shown.
        if (newState.textureId == -1 && newState.gradientId == -1) {
            showColorPicker(newState.color)
            fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))

        } else {
            showColorPicker(ColorPickerView.MAIN_PALETTE_COLORS[0])
            colorPickerComponent.colorPalette.refreshAllPalettes()
            fillBottomBarForColor(false, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
        }
    }

    /**
     * Re-applies the pending texture to the component only when it differs from the applied one. A
     * non-custom texture from an available pack opens that pack directly; anything else opens the
     * top level.
     */
    private fun openTextureCategory() {
        changeCategorySelection(R.id.category_texture)

        val textureId = newState.textureId
        component?.apply {
            if (isEditing) isEditing = false

            if (textureId != -1 && oldState.textureId != textureId) {
                setTextureId(textureId)
                setTextureAlpha(newState.textureAlpha)
            }
        }
        colorPickerComponent.setPaletteVisibility(false)

        val packId = TextureManager.instance.findPackIdFor(textureId)
        if (packId > 0 && !isCustom(textureId) && StudioLib.getPacksStore().isPackAvailable(packId)) {
            fillTexturesAdapter(packId)
        } else {
            fillTexturesAdapter(0)
        }
    }

    /**
     * Mirrors openTextureCategory for custom textures: the pack opens directly only when the
     * texture is custom, belongs to a pack and that pack is available.
     */
    private fun openBrowseCategory() {
        changeCategorySelection(R.id.category_browse)

        val textureId = newState.textureId
        component?.apply {
            if (isEditing) isEditing = false

            if (textureId != -1 && oldState.textureId != textureId) {
                setTextureId(textureId)
                setTextureAlpha(newState.textureAlpha)
                invalidate()
            }
        }
        colorPickerComponent.setPaletteVisibility(false)

        val packId = TextureManager.instance.findPackIdFor(textureId)
        if (packId > 0 && isCustom(textureId) && StudioLib.getPacksStore().isPackAvailable(packId)) {
            fillTexturesAdapter(packId)
        } else {
            fillTexturesAdapter(0)
        }
    }

    /**
     * Runs in the view lifecycle scope, so the work is cancelled when the view is destroyed. The
     * fill menu is rebuilt after the component is resolved again.
     */
    fun onReplaceInvalidTexture() {
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            showFillMenu()
        }
    }

    /**
     * The gradient list opens on the type of the pending gradient. The alpha bar appears only when
     * a gradient is set, and the add button is always present.
     */
    private fun openGradientCategory() {
        changeCategorySelection(R.id.category_gradient)

        val gradientId = newState.gradientId
        component?.apply {
            if (isEditing) isEditing = false

            if (gradientId != -1) {
                setGradientId(gradientId)
                setGradientAlpha(newState.gradientAlpha)
            }
        }
        colorPickerComponent.setPaletteVisibility(false)

        initAndSetGradientAdapter(GradientManager.getInstance().getTypeForId(gradientId), gradientId)

        fillBottomBarForTexture(
            gradientId != -1,
            R.id.scroll_bar_gradient_alpha,
            ColorUtils.alphaToPercent(newState.gradientAlpha),
            addAddButton = true
        )
    }

    /**
     * A selected component that is not a TextEditorComponent leaves component null. The bounds
     * listener copies the component's cookie into both states, except on the first callback after
     * a state restore. Because the flag is cleared after that callback, every later bounds change
     * copies the cookie again.
     */
    override fun onNewComponentSelected() {
        component = (selectedComponentProvider?.selectedComponent as? TextEditorComponent)?.also {
            it.setOnBoundsChangeListener { _ ->
                if (!isStateRestored) {
                    // Both snapshots start equal, so nothing is pending until the user changes
                    // something.
                    val cookie = it.cookie()
                    oldState.copyFrom(cookie)
                    newState.copyFrom(cookie)

                    fixCustomGradientId()
                }
                isStateRestored = false
            }
        }
    }

    /**
     * Picks the category in priority order: multi color, then solid color when neither texture nor
     * gradient is set, then texture (browse for custom ids), then gradient. It then resizes the
     * list container.
     */
    private fun showFillMenu() {
        if (component != null && component!!.isMultiColor) {
            openMultiColorCategory()
        } else if (newState.textureId == -1 && newState.gradientId == -1) {
            openColorCategory()
        } else if (newState.textureId != -1) {
            if (isCustom(newState.textureId)) {
                openBrowseCategory()
            } else {
                openTextureCategory()
            }
        } else {
            openGradientCategory()
        }
        expandRecyclerViewContainer()
    }

    /**
     * Outside the picker, the preview and multi-color editing, each tap is its own change: any
     * open change is closed, a new one is opened, and it is closed at the end. Inside those modes
     * the surrounding session owns the change.
     */
    override fun colorSelected(color: Int) {
        component?.apply {
            if (!colorPickerComponent.isPickerVisible && !colorPickerLayout!!.isPreviewEnabled && !isEditing) {
                onStopChange()
                onStartChange()
            }

            // In editing mode only the selected characters change. Otherwise multi color is
            // cleared and the picked color keeps the component's current alpha.
            if (isEditing) {
                setColorForSelection(color)
                newState.charColors = charColors
            } else {
                clearMultiColor()
                setColor(ColorUtils.withAlpha(color, alpha()))
                newState.color = this.color
            }

            // A picked color always replaces any texture or gradient in the pending state.
            newState.textureId = -1
            newState.gradientId = -1

            if (!colorPickerComponent.isPickerVisible && !colorPickerLayout!!.isPreviewEnabled && !isEditing) {
                fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(alpha()))
                onStopChange()
            }
        }
    }

    /**
     * Rebuilds the pack entries for the current catalog. setItemsIfChanged is used so an unchanged
     * list is not reset.
     */
    private fun refreshAddonsAdapter() {
        val packType = if (categoryBrowse.isSelected) 7 else 5
        addonItemAdapter.setItemsIfChanged(createAddonItemList(packType))
    }

    /**
     * Returns at most three packs that are not installed, ordered by the store's extra ids,
     * followed by all installed packs in store order. For example, 5 missing and 2 installed packs
     * give 3 + 2 = 5 entries.
     */
    private fun createAddonItemList(contentType: Int): List<PackItem> {
        val packsManager = StudioLib.getPacksStore()

        val allTextures = packsManager.getPacksOfType(contentType)
        val purchasedTextures = allTextures.filter { it.isInstalled }
        val notPurchasedTextures = allTextures.filter { !it.isInstalled }
        val textureOrder = packsManager.getExtraIds(contentType)
        val notPurchasedStoredTextures = PackageListUtils.sortPacks(notPurchasedTextures, textureOrder)

        val textures: MutableList<PackItem> = ArrayList()
        textures += notPurchasedStoredTextures.take(3).map { PackItem(it) }

        if (purchasedTextures.isNotEmpty()) {
            textures += allTextures.asSequence().filter { it.isInstalled }.map { PackItem(it) }
        }

        return textures
    }

    /**
     * Background catalog items draw the settings overlay. packId 0 lists the sorted catalog and
     * any other id lists one pack.
     */
    private fun createBackgroundTextureAdapterItemList(packId: Int): List<SettingsMiniatureItem> =
        ArrayList<SettingsMiniatureItem>().apply {
            if (packId == 0) {
                val items = TextureManager.instance.getSortedTextures(false, true).map {
                    SettingsMiniatureItem(it, drawSettingsOverlay = true)
                }
                addAll(items)
            } else {
                val items = TextureManager.instance.getPackTextures(packId).map {
                    SettingsMiniatureItem(it, drawSettingsOverlay = true)
                }
                addAll(items)
            }
        }

    /**
     * Texture catalog items use plain sized miniatures. It has the same packId 0 versus pack split
     * as the background list.
     */
    private fun createTextureAdapterItemList(packId: Int): List<SizedMiniatureItem> =
        ArrayList<SizedMiniatureItem>().apply {
            if (packId == 0) {
                TextureManager.instance.getSortedTextures(true, false)
                    .map { SizedMiniatureItem(it) }
                    .let { addAll(it) }
            } else {
                TextureManager.instance.getPackTextures(packId)
                    .map { SizedMiniatureItem(it) }
                    .let { addAll(it) }
            }
        }

    /**
     * The top level lists one entry per available type, followed by every gradient. Any other id
     * is treated as a type and lists a back button plus that type's gradients.
     */
    private fun createGradientAdapterItemList(packId: Int): List<IItem<out RecyclerView.ViewHolder>> =
        ArrayList<IItem<out RecyclerView.ViewHolder>>().apply {
            if (packId == 0) {
                val items: List<IItem<out RecyclerView.ViewHolder>> = GradientManager.getInstance().availableTypes.map {
                    PackMiniatureItem(GradientTexture(it, null), miniatureSize)
                }
                addAll(items)
                addAll(GradientManager.getInstance().allGradients.map { GradientMiniatureItem(it, miniatureSize) })
            } else {
                add(TintedIconItem(R.id.back_button, R.drawable.ic_back))
                addAll(GradientManager.getInstance().getGradientsByType(packId).map { GradientMiniatureItem(it, miniatureSize) })
            }
        }

    private fun getTexturePackId() = TextureManager.instance.findPackIdFor(newState.textureId)

    /**
     * A purchased and available pack is opened at once. Otherwise a pack dialog is shown, and its
     * callbacks record the dialog so onDownloadEvent can close it when the download finishes.
     */
    private fun downloadOrOpenPack(pack: ContentItem<*>) {
        val packManager = StudioLib.getPacksStore()
        val packId = pack.packId
        if (packManager.isPurchased(packId) && packManager.isPackAvailable(packId)) {
            packManager.onSelectionChanged(packId)
            fillTexturesAdapter(packId)
        } else {
            val dialogParams = PackDownloadRequest(pack, 2)
            purchaseManager.showPackDialog(dialogParams, 0, object : PackInstallManager.EmptyPackDialogCallback() {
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
     * Runs on the main thread. Events are ignored while inside a pack (the addon list is empty)
     * and when neither texture category is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        if (addonItemAdapter.adapterItems.isEmpty()) return

        val packId = event.packId
        val currentPack = StudioLib.getPacksStore().getPack(packId)

        val type = when {
            categoryTexture.isSelected -> 5
            categoryBrowse.isSelected -> 7
            else -> return
        }

        // Only packs of the listed content type are handled. An unknown pack is inserted before
        // the first installed entry, or at the end, which keeps missing packs ahead of installed
        // ones. For example, with entries [missing, missing, installed], it goes to position 2.
        if (currentPack.contentType == type) {
            val position = addonItemAdapter.positionOfFirst { it.pack.packId == packId }

            if (position == -1) {
                var newPosition = addonItemAdapter.adapterItems.indexOfFirst { it.pack.isInstalled }
                if (newPosition == -1) newPosition = addonItemAdapter.adapterItemCount
                addonItemAdapter.add(newPosition, PackItem(currentPack))
            } else {
                // The event is passed as the payload, so the item can update in place.
                textureFastAdapter.notifyAdapterItemChanged(position, event)
            }

            // For state 3, a download started from this fragment's dialog closes the dialog and
            // opens the pack if it is installed. Otherwise the top-level list is refreshed,
            // provided the pack is available.
            if (event.state == 3) {
                if (showDownloadedContent) {
                    if (downloadPackDialog != null) {
                        downloadPackDialog!!.dismiss()
                        downloadPackDialog = null
                    }
                    showDownloadedContent = false
                    if (currentPack.isInstalled) {
                        fillTexturesAdapter(packId)
                    }
                } else if (StudioLib.getPacksStore().isPackAvailable(packId) && !controlItemAdapter.containsIdentifier(R.id.back_button.toLong())) {
                    refreshAddonsAdapter()
                }
            }
        }
    }

    /**
     * Single selection that cannot be cleared by tapping.
     */
    private fun setupTextureAdapter() {
        val selectExtension = textureFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.allowDeselection = false

        // Tapping an already selected texture either enters move mode for custom textures or
        // applies the fill. Returning true consumes the tap, so the click listener does not run
        // again for it.
        textureFastAdapter.onPreClickListener = z0@{ _, _, item, _ ->
            if (item is SettingsMiniatureItem || item is SizedMiniatureItem) {
                val currentItem = item as AbstractMiniatureItem<*>
                if (currentItem.isSelected) {
                    if (isCustom(currentItem.identifier.toInt())) {
                        onStartChange()
                        setTextureMoveMode(true)
                    } else {
                        onApplyChanges()
                    }
                    return@z0 true
                }
            }

            false
        }

        // when takes the first matching branch, so the specific item types are tested before the
        // AbstractMiniatureItem fallback.
        textureFastAdapter.onClickListener = { _, _, item, position ->
            when (item) {
                is ContentPackItem -> {
                    // Opens the add-ons screen with a request code chosen by category. The result
                    // comes back through onActivityResult.
                    if (ContentPackItem.deleteContent(item)) textureFastAdapter.notifyItemChanged(position)
                    baseActivity?.startAddOnsActivity(
                        if (categoryBrowse.isSelected) 1200
                        else 300,
                        intArrayOf(5, 7)
                    )
                }
                is IconItem -> {
                    // Only the pick-picture entry starts the picker. Its result arrives through
                    // pickPicture.
                    if (item.identifier.toInt() == UtilityViewIds.secondId) pickPicture.pickWithoutPermissionCheck()
                }
                is TintedIconItem -> fillTexturesAdapter(0)
                is PackItem -> {
                    // Pack entries never stay selected; tapping one opens or downloads the pack.
                    textureFastAdapter.getSelectExtension().deselect(item)
                    downloadOrOpenPack(item.pack)
                }
                is AbstractMiniatureItem<*> -> {
                    val textureId = item.miniature.id
                    // Closes any open change before handing the texture to the workspace view. The
                    // callback then wraps setting the texture in its own start and stop pair.
                    onStopChange()
                    val texture = TextureManager.instance.getTexture(textureId)
                    StudioLib.getWorkspaceView().onActivityAction(baseActivity, texture.packId, textureId) {
                        onStartChange()
                        newState.textureId = textureId
                        newState.gradientId = -1
                        component?.setTextureId(textureId)
                        component?.invalidate()

                        val hasCustomTextures = StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0
                                && controlItemAdapter.getAdapterPosition(UtilityViewIds.secondId.toLong()) != RecyclerView.NO_POSITION
                        fillBottomBarForTexture(
                            true,
                            R.id.scroll_bar_texture_alpha,
                            ColorUtils.alphaToPercent(newState.textureAlpha),
                            hasCustomTextures
                        )
                        onStopChange()
                    }
                }
            }
            false
        }
    }

    /**
     * Tapping the selected gradient opens the options dialog for custom ids and the editor
     * otherwise. Both report back through the fragment result listener.
     */
    private fun setupGradientAdapter() {
        val selectExtension = gradientFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.allowDeselection = false

        gradientFastAdapter.onPreClickListener = { _, _, item, _ ->
            if (item is GradientMiniatureItem && item.isSelected) {
                val gradientId = item.miniature.id
                if (GradientManager.isCustomId(gradientId)) {
                    GradientDialogOptions.show(childFragmentManager, gradientId)
                } else {
                    GradientDialogEdit.show(childFragmentManager, gradientId)
                }
                true
            } else {
                false
            }
        }

        // The back icon returns to the top level, a gradient applies it, and a type entry drills
        // into that type while keeping the pending gradient selected.
        gradientFastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> initAndSetGradientAdapter(0, newState.gradientId)
                is GradientMiniatureItem -> {
                    onNewGradientSelected(item.miniature.id)
                }
                is PackMiniatureItem -> initAndSetGradientAdapter(item.miniature.id, newState.gradientId)
            }
            false
        }
    }

    /**
     * The fragment is the click listener for every category, so taps arrive in onClick. The
     * multi-color category is forced visible.
     */
    private fun setupBackgroundCategories(view: View) {

            categoryMultiColor = view.findViewById(R.id.category_multi_color)
            categoryMultiColor.setOnClickListener(this)
            categoryMultiColor.visibility = View.VISIBLE

            StudioLib.getExtraSettings().setTooltip(categoryMultiColor, R.id.category_multi_color)

            categoryColor = view.findViewById(R.id.category_color)
            categoryColor.setOnClickListener(this)
            StudioLib.getExtraSettings().setTooltip(categoryColor, R.id.category_color)

            categoryBrowse = view.findViewById(R.id.category_browse)
            categoryBrowse.setOnClickListener(this)
            StudioLib.getExtraSettings().setTooltip(categoryBrowse, R.id.category_browse)

        categoryTexture = view.findViewById(R.id.category_texture)
            categoryTexture.setOnClickListener(this)
            StudioLib.getExtraSettings().setTooltip(categoryTexture, R.id.category_texture)

            categoryGradient = view.findViewById(R.id.category_gradient)
            categoryGradient.setOnClickListener(this)
            StudioLib.getExtraSettings().setTooltip(categoryGradient, R.id.category_gradient)
    }

    /**
     * Category taps are ignored when that category is already open, so the current state is not
     * rebuilt.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.category_multi_color -> if (!categoryMultiColor.isSelected) openMultiColorCategory()
            R.id.category_texture -> if (!categoryTexture.isSelected) openTextureCategory()
            R.id.category_color -> if (!categoryColor.isSelected) openColorCategory()
            R.id.category_browse -> if (!categoryBrowse.isSelected) openBrowseCategory()
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_cross_button -> activity?.onBackPressed()
            R.id.bottom_bar_add_button -> onAddColor()
            R.id.bottom_bar_menu -> showRemoveTexturesMenu(newState.textureId)
            R.id.category_gradient -> if (!categoryGradient.isSelected) openGradientCategory()
        }
    }

    /**
     * Hides categories and list, puts the component into picker mode and swaps to cross and apply.
     * The session opened here ends in onColorPickerHide.
     */
    private fun showColorPickerPreview() {
        categoriesContainer.visibility = View.GONE
        recyclerViewContainer.visibility = View.GONE
        component?.colorPickerActive = true
        colorPickerComponent.showPalette()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showHint()
        fillBottomBarWithCrossAndApply()

        onStartChange()
    }

    /**
     * Colors from the preview go through colorSelected. Because the preview is enabled, that call
     * does not open its own change.
     */
    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    /**
     * Restores the panel. An applied color is committed to the palette, and the change is closed
     * unless multi-color editing continues. A cancel reapplies the palette's selected color.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        categoriesContainer.visibility = View.VISIBLE
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(true)
        component?.colorPickerActive = false
        expandRecyclerViewContainer()
        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.getColor())
            colorPickerComponent.clearSelection()

            // We need to save all changes only if not editing text
            if (component?.isEditing == false) {
                onStopChange()
            }
        } else {
            onDiscardPaletteOrColorPicker()
        }
    }

    fun onPackagePurchased() {}

    /**
     * Opens a purchased pack of either texture content type; otherwise only refreshes the pack
     * entries.
     */
    override fun showDownloadedPackContent(packId: Int) {
        val packsManager = StudioLib.getPacksStore()
        if (packsManager.isPurchased(packId) && (packsManager.isPackOfType(packId, 7)
                || packsManager.isPackOfType(packId, 5))) {
            fillTexturesAdapter(packId)
        } else {
            refreshAddonsAdapter()
        }
    }

    /**
     * Hides the categories while the palette editor is shown. onPaletteViewHide brings them back.
     */
    override fun onAddColor() {
        categoriesContainer.visibility = View.GONE
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showDefault()
    }

    override fun onEditColor(color: Int, brightnessColor: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showWithColors(color, brightnessColor)
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    /**
     * Drops the palette listener so later palette events stop reaching this fragment. A cancel
     * restores the previous color.
     */
    override fun onPaletteViewHide(isColorApplied: Boolean) {
        categoriesContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteListener(null)
        if (!isColorApplied) {
            onDiscardPaletteOrColorPicker()
        }
    }

    /**
     * Re-selects the palette's current color and sends it through colorSelected, so the component
     * matches the palette again.
     */
    private fun onDiscardPaletteOrColorPicker() {
        val selectedColor = colorPickerComponent.colorPalette.selectedColor
        colorPickerComponent.colorPalette.setSelectedColor(selectedColor)
        colorPickerComponent.clearSelection()
        colorSelected(selectedColor)
    }

    /**
     * A missing extras bundle or key yields 0, so only the pack entries are refreshed. A purchased
     * pack of type 5 or 7 is opened directly.
     */
    @Suppress("Deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val packId = data?.extras?.getInt("LAST_DOWNLOADED_PACK_ID", 0) ?: 0
        val packsManager = StudioLib.getPacksStore()
        if (packId > 0 && packsManager.isPurchased(packId) && (packsManager.isPackOfType(packId, 5)
                || packsManager.isPackOfType(packId, 7))) {
            fillTexturesAdapter(packId)
        } else {
            refreshAddonsAdapter()
        }
    }

    /**
     * Both removals end in onCustomTextureRemoved, which moves the pending texture off a removed
     * custom id.
     */
    override fun onBottomBarPopupMenuItemSelected(v: View?, id: Long) {
        when (id.toInt()) {
            R.id.li_remove_texture -> showRemoveCustomTextureDialog(newState.textureId) { onCustomTextureRemoved() }
            R.id.li_remove_all_textures -> showRemoveAllCustomTexturesDialog { onCustomTextureRemoved() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_text_fill_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the restore so the first bounds callback does not overwrite the restored states
        // with the component's cookie.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))

            fixCustomGradientId()
        }

        setupBackgroundCategories(view)

        // Adjusts the text position now if layout is done. Otherwise a one-shot listener removes
        // itself and runs the adjustment after the next layout.
        if (view.isLaidOut && !view.isLayoutRequested) {
            adjustTextPositionForOptions()
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    this@TextFillOptionsFragment.adjustTextPositionForOptions()
                }
            })
        }

        // colorPickerLayout and the containers must be assigned before the first sizing and before
        // any callback that dereferences them.
        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)
        categoriesContainer = view.findViewById(R.id.categories_container)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        expandRecyclerViewContainer()

        RecyclerLayoutUtils.setupGrid(recyclerView, columnsNum)

        // Adapters get their listeners before any list is shown. The fill menu opens only from the
        // bounds callback set after the component is resolved.
        setupTextureAdapter()
        setupGradientAdapter()

        // The EventBus registration here is paired with the unregister in onDestroyView.
        registerFragmentResultListener()
        EventBus.getDefault().register(this)

        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            // showFillMenu runs on bounds changes only while the fragment is added.
            component?.setOnBoundsChangeListener { _ ->
                if (isAdded) {
                    showFillMenu()
                }
            }
        }
    }

    /**
     * These keys must match the ones read in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }

    /**
     * Unregisters from EventBus, clears both thumbnail caches and detaches the adapter, so the
     * destroyed view's lists no longer hold item views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        TexThumbnailCache.obtain().clear2(null)
        DefaultImageCache.obtain().clear2(null)
        recyclerView.adapter = null
        onLayersTouchEnabled = null
    }

    /**
     * Opens the change before the base handling, so the whole drag falls inside one change.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    /**
     * Closes the change only after the base handling finishes.
     */
    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    /**
     * The progress value is offset by 50 before the percent-to-alpha conversion. For example,
     * progress 25 becomes 75 percent. The scroll bar id decides whether the color, texture or
     * gradient alpha changes.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        val alpha = ColorUtils.percentToAlpha(50 + scrollBar.progress)
        component?.run {
            when (scrollBar.id) {
                R.id.scroll_bar_color_alpha -> {
                    setColorAlpha(alpha)
                    setColor(ColorUtils.withAlpha(color, alpha))
                    // color stores the full color including alpha, and colorAlpha stores the
                    // alpha alone.
                    newState.color = this.color
                    newState.colorAlpha = alpha
                }
                R.id.scroll_bar_texture_alpha -> {
                    setTextureAlpha(alpha)
                    newState.textureAlpha = alpha
                    invalidate()
                }
                R.id.scroll_bar_gradient_alpha -> {
                    setGradientAlpha(alpha)
                    newState.gradientAlpha = alpha
                    invalidate()
                }
            }
        }
    }

    /**
     * Action values from the gradient dialogs come with the gradient id. A missing action reads as
     * -1 and matches no branch.
     */
    private fun registerFragmentResultListener() {
        childFragmentManager.setFragmentResultListener("REQUEST_KEY_GRADIENT_DIALOG", this) { _, extras ->
            val gradientId = extras.getInt("RESULT_KEY_GRADIENT_ID")
            val action = extras.getInt("RESULT_KEY_GRADIENT_ACTION", -1)

            when (action) {
                // Adds the new item in place when list 1000 is already showing; otherwise it
                // switches to that list with the gradient selected. Either way the gradient is
                // applied.
                0 -> {
                    PackContentHelper.deselectAll(gradientFastAdapter)
                    val gradient = GradientManager.getInstance().getTexture(gradientId)
                    if (gradientPackId == 1000) {
                        PackContentHelper.addPackItem(
                            GradientMiniatureItem(gradient, miniatureSize),
                            gradientItemAdapter,
                            gradientFastAdapter,
                            recyclerView
                        )
                    } else {
                        initAndSetGradientAdapter(1000, gradientId)
                    }

                    onNewGradientSelected(gradientId)
                }
                // Refreshes the edited item, then selects a different id before the edited one, so
                // the component receives a change of id and reloads the edited gradient.
                1 -> {
                    PackContentHelper.refreshItem(gradientId, gradientFastAdapter)

                    onNewGradientSelected(100001230)
                    onNewGradientSelected(gradientId)
                }
                // A positive id returned by removePackItem is selected when custom gradients
                // remain; otherwise the top-level list opens with 100001230 selected.
                2 -> {
                    (PackContentHelper.removePackItem(
                        gradientId,
                        gradientItemAdapter,
                        gradientFastAdapter,
                        recyclerView
                    )).let {
                        if (it > 0 && GradientManager.getInstance().customCount > 0) {
                            onNewGradientSelected(it)
                        } else {
                            initAndSetGradientAdapter(0, 100001230)
                            onNewGradientSelected(100001230)
                        }
                    }
                }
                3 -> {
                    GradientDialogEdit.show(childFragmentManager, gradientId)
                }
            }
        }
    }

    /**
     * Commits the innermost active layer first: preview, full picker, move mode, and only then the
     * whole fill, which also notifies the parent fragment.
     */
    private fun onApplyChanges() {
        when {
            colorPickerLayout!!.isPreviewEnabled -> {
                component?.colorPickerActive = false
                colorPickerComponent.hidePalette()
                colorPickerLayout?.hidePreview(true)
                fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
            }
            colorPickerComponent.isPickerVisible -> {
                colorPickerComponent.updateFromPicker()
                colorPickerComponent.clearSelection()
                fillBottomBarForColor(true, R.id.scroll_bar_color_alpha, ColorUtils.alphaToPercent(newState.colorAlpha))
            }
            // Converts offsets from the current bounds back to the original size. For example, 20
            // with bounds width 200 and originalWidth 100 becomes 10. They are stored in both
            // states so a later cancel keeps them.
            component?.isMoveMode == true -> {
                setTextureMoveMode(false)
                component?.run {
                    newState.shaderScale = shaderScale
                    newState.shaderXOffset = shaderXOffset * originalWidth() / bounds().width()
                    newState.shaderYOffset = shaderYOffset * originalHeight() / bounds().height()
                }
                oldState.shaderScale = newState.shaderScale
                oldState.shaderXOffset = newState.shaderXOffset
                oldState.shaderYOffset = newState.shaderYOffset
            }
            component != null -> {
                component?.let {
                    it.finishEditing()
                    colorPickerComponent.setPaletteVisibility(false)

                    // Multi-color editing ends on apply, and its per-character colors become
                    // pending before the commit.
                    if (it.isEditing) {
                        it.isEditing = false
                        newState.charColors = it.charColors
                    }
                }

                oldState.charColors = newState.charColors
                oldState.textureId = newState.textureId
                oldState.textureAlpha = newState.textureAlpha
                oldState.gradientId = newState.gradientId
                oldState.gradientAlpha = newState.gradientAlpha

                onStopChange()

                notifyParentFragmentOnApplyPressed()
            }
        }
    }

    /**
     * A texture counts as custom if any one of the three TextureManager checks holds. The result
     * decides between the browse and texture categories.
     */
    private fun isCustom(textureId: Int) = TextureManager.isCustomId(textureId)
            || TextureManager.isProvided(textureId) || TextureManager.isInPackType7(textureId)

    /**
     * Closes any open change, then wraps the gradient switch in its own change. Selecting a
     * gradient clears the pending texture.
     */
    private fun onNewGradientSelected(gradientId: Int) {
        onStopChange()
        onStartChange()

        newState.gradientId = gradientId
        newState.textureId = -1
        component?.setGradientId(gradientId)
        component?.invalidate()

        fillBottomBarForTexture(
            true,
            R.id.scroll_bar_gradient_alpha,
            ColorUtils.alphaToPercent(newState.gradientAlpha),
            addAddButton = true
        )
        onStopChange()
    }

    /**
     * While moving, categories and list are hidden, the bottom bar offers only cross and apply,
     * and layer touches are turned off. Leaving move mode restores the texture bar under the same
     * menu-button rule as fillTexturesAdapter.
     */
    private fun setTextureMoveMode(isEnabled: Boolean) {
        component?.setTextureMoveMode(isEnabled)
        categoriesContainer.visibility = if (isEnabled) View.GONE else View.VISIBLE
        recyclerViewContainer.visibility = if (isEnabled) View.GONE else View.VISIBLE

        if (isEnabled) {
            fillBottomBarWithCrossAndApply()
        } else {
            fillBottomBarForTexture(
                newState.textureId != -1,
                R.id.scroll_bar_texture_alpha,
                ColorUtils.alphaToPercent(newState.textureAlpha),
                StudioLib.getRemoteConfig().getInt("HAS_CUSTOM_TEXTURES") > 0
                        && controlItemAdapter.getAdapterPosition(UtilityViewIds.secondId.toLong()) != RecyclerView.NO_POSITION
            )
        }

        onLayersTouchEnabled?.setLayersTouchEnabled(!isEnabled)
    }

    private fun selectItem(adapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>, itemId: Long) {
        adapter.getSelectExtension().selectByIdentifier(itemId, false, false)
    }

    /**
     * A removed custom texture leaves the pending id pointing at the first id from TextureManager
     * before browse reopens.
     */
    private fun onCustomTextureRemoved() {
        if (TextureManager.isCustomId(newState.textureId)) newState.textureId = TextureManager.getIds()[0]
        openBrowseCategory()
    }

    /**
     * Passes both snapshots' gradient ids through GradientManager's resolver. It runs after a
     * state restore and after each cookie snapshot.
     */
    private fun fixCustomGradientId() {
        oldState.gradientId = GradientManager.getInstance().resolveGradientId(oldState.gradientId)
        newState.gradientId = GradientManager.getInstance().resolveGradientId(newState.gradientId)
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * The help overlay appears whenever the remote flag reads true.
     */
    private fun checkCanShowMultiColorHelp() {
        isHelpActive = StudioLib.getRemoteConfig().getBoolean("SHOW_MULTI_COLOR_HELP")
        if (isHelpActive) {
            helpView = HelpOverlay.show(activity, null, R.string.multi_color_help, object : IntroListener {
                override fun onClose() {
                    onHelpCompleted()
                }
            })
        }
    }

    /**
     * Ends help mode so back presses are handled normally, and stores "0" under the key that
     * checkCanShowMultiColorHelp reads.
     */
    private fun onHelpCompleted() {
        isHelpActive = false
        StudioLib.getRemoteConfig().putString("SHOW_MULTI_COLOR_HELP", "0")
    }

    /**
     * Created as a field, so it exists from fragment construction. Empty results are ignored and
     * only the first URI is used.
     */
    private val pickPicture = PickPictureHandler(this, 114) {
        if (it.isNotEmpty()) {
            onPickPictureResult(it.first())
        }
    }

    /**
     * Resolves the photo path on the IO dispatcher, then adds and marks the texture on the main
     * thread. It makes the texture pending and shows it in browse before closing the progress
     * dialog.
     */
    private fun onPickPictureResult(uri: Uri) {
        progressDialogFragment.show(requireActivity())
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val texturePath = withContext(Dispatchers.IO) { TextureManager.getPhotoPathForUri(requireContext(), uri) }
            val textureId = TextureManager.instance.addTextureFromPhotoPath(texturePath)
            TextureManager.markLastUsed(textureId)
            newState.textureId = textureId
            openBrowseCategory()
            progressDialogFragment.dismiss()
        }
    }
}
