/*
 * Edits the border of a selected text component: border size, opacity and a fill that is one of a
 * plain color, a texture or a gradient. The border settings are held in two snapshots, oldState
 * and newState. A main horizontal menu (back, fill, size) shares one recyclerView with a texture
 * list and a gradient list by swapping its adapter and layout manager. Color editing goes through
 * the palette controller and the activity's color picker layout. The bottom bar is rebuilt for
 * each mode, and its scroll bars report to onValueChanged. Apply copies newState into oldState,
 * while back restores oldState; pack download progress arrives over EventBus while the view
 * exists.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import events.DownloadEvent
import app.imagecache.DefaultImageCache
import app.imagecache.TexThumbnailCache
import app.listeners.ColorActionHandler
import app.listeners.ColorEditListener
import app.listeners.ColorSelectionListener
import app.listeners.ScrollBarValueListener
import app.miniature.ContentPackItem
import app.miniature.PackItem
import app.miniature.PackMiniatureItem
import app.miniature.SizedMiniatureItem
import app.miniature.GradientMiniatureItem
import app.miniature.TintedIconItem
import app.miniature.ToolItem
import app.packs.install.PackInstallManager
import com.ixlevia.posters.R
import app.dalrotec.list.containsIdentifier
import app.dalrotec.list.positionOfFirst
import app.dalrotec.list.setItemsIfChanged
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.GradientTexture
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.GradientManager
import com.ixlevia.photostudio.utils.PackageListUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.TextureRepository as TextureManager
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPickerView
import com.ixlevia.photostudio.visual.components.PaletteView
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.PackContentDialog
import com.ixlevia.photostudio.visual.components.PackDownloadRequest
import com.ixlevia.photostudio.visual.components.PaletteController
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogEdit
import com.ixlevia.photostudio.visual.components.gradient.GradientDialogOptions
import com.ixlevia.photostudio.visual.components.gradient.PackContentHelper
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.utils.ColorUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment implements the color, palette, picker and scroll bar callback interfaces itself, so
 * it passes itself as the listener to each of those components.
 */
class TextBorderOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextEditorComponent>(), ColorActionHandler,
    ColorEditListener, ColorSelectionListener, ScrollBarValueListener,  ColorPicker.ColorPickerListener,
    PaletteView.Listener {
    
    /**
     * Group id of the gradient list now shown: 0 for the top level, otherwise the group passed to
     * initAndSetGradientAdapter. The gradient dialog result handler compares it with 1000 to
     * decide whether to insert in place or reload.
     */
    private var gradientPackId = 0
    
    private lateinit var categoriesContainer: View
    private lateinit var recyclerViewContainer: View
    private lateinit var categoryColorView: View
    private lateinit var categoryTextureView: View
    private lateinit var categoryGradientView: View
    
    /**
     * Set while a pack dialog opened by downloadOrOpenPack is showing, so onDownloadEvent can
     * dismiss it when the download reaches action 3.
     */
    private var downloadPackDialog: PackContentDialog? = null
    /**
     * Looked up in the activity, not in this fragment's view; the !! calls on isPreviewEnabled
     * below require the activity to contain it.
     */
    private var colorPickerLayout: ColorPickerLayout? = null

    /**
     * True only between the pack dialog's shown and dismissed callbacks; makes a finished download
     * open that pack's textures instead of only refreshing the add-on list.
     */
    private var showDownloadedContent = false
    
    /**
     * oldState is the border as it was when editing began or was last applied; newState is the
     * live edit that every control writes to. Both are written to the saved state bundle and read
     * back in onViewCreated.
     */
    private val oldState = TextCookie()
    private val newState = TextCookie()
    
    /**
     * textureFastAdapter joins these three adapters in order: the control row (add-ons entry or
     * back button), the pack rows, then the texture thumbnails. Positions from
     * textureFastAdapter.getPosition therefore count across all three.
     */
    private val addonItemAdapter = ItemAdapter<PackItem>()
    private val controlItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val textureItemAdapter = ItemAdapter<SizedMiniatureItem>()
    private val textureFastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>> =
            FastAdapter.with(listOf(controlItemAdapter, addonItemAdapter, textureItemAdapter)).apply { setHasStableIds(false) }

    /**
     * Holds either the top-level gradient list (types followed by all gradients) or one group
     * headed by a back button.
     */
    private val gradientItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val gradientFastAdapter = FastAdapter.with(gradientItemAdapter)

    /**
     * Holds the three main menu entries built in setupMainAdapter.
     */
    private val mainItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val mainFastAdapter = FastAdapter.with(mainItemAdapter)
    
    /**
     * The lazy delegate delays construction until first use, which has to come after onCreateView
     * because it casts view to ViewGroup.
     */
    private val colorPickerComponent: PaletteController by lazy {
        PaletteController(activity, getColorPickerParams(), this, view as ViewGroup, false).apply {
            setPaletteBackground(CommonUtils.getThemeAttributeValue(context, R.attr.paletteBackground))
            setColorSelectionListener(this@TextBorderOptionsFragment)
        }
    }

    /**
     * Attached to the activity on first use, which happens when a pack that is not yet available
     * is tapped.
     */
    private val purchaseManager: PackInstallManager by lazy {
        PackInstallManager.attachActivity(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_component_text_border_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)
        
        categoriesContainer = view.findViewById(R.id.categoriesContainer)
        recyclerViewContainer = view.findViewById(R.id.recyclerViewContainer)

        // On recreation, isStateRestored tells onNewComponentSelected to keep the restored
        // snapshots instead of overwriting them from the component. fixCustomGradientId then
        // resolves the stored gradient ids again.
        if (savedInstanceState != null) {
            isStateRestored = true
            oldState.copyFrom(savedInstanceState.getParcelable("OLD_STATE_KEY"))
            newState.copyFrom(savedInstanceState.getParcelable("NEW_STATE_KEY"))
            fixCustomGradientId()
        }

        // The main adapter's items and selection are prepared before setupRecyclerView attaches it
        // to the list.
        setupCategories(view)
        setupTextureAdapter()
        setupGradientAdapter()
        registerFragmentResultListener()
        setupMainAdapter()
        setupRecyclerView()

        // Runs after the component has been resolved asynchronously, then fills in usable
        // defaults. A border size of 0 becomes fromSpacingUnits(50). A fill with color 0 and no
        // texture or gradient becomes black. An alpha of 0 becomes 255. Each default is written
        // both to newState and to the component so the two match. oldState is left as it was, so
        // backing out restores the original values.
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()

            val component = component
            if (component != null) {
                if (newState.borderSize == .0f) {
                    newState.borderSize = BaseTextComponent.fromSpacingUnits(50)
                    component.setBorderSize(newState.borderSize)
                }
                
                // default color is black
                if (newState.borderColor == 0 && newState.borderTextureId == -1 && newState.borderGradientId == -1) {
                    newState.borderColor = Color.BLACK
                    component.setBorderColor(newState.borderColor)
                }
                
                if (newState.borderColorAlpha == 0) {
                    newState.borderColorAlpha = 255
                    component.setBorderAlpha(newState.borderColorAlpha)
                }
            }

            if (savedInstanceState == null) {
                onStopChange()
            }
            
            showSizeMenu()
        }
        // Registered here and unregistered in onDestroyView, so download events only arrive while
        // this view exists.
        EventBus.getDefault().register(this)
    }

    /**
     * Unregisters before the view's adapters go away and clears both thumbnail caches filled by
     * the texture and gradient lists.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        TexThumbnailCache.obtain().clear2(null)
        DefaultImageCache.obtain().clear2(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("OLD_STATE_KEY", oldState)
        outState.putParcelable("NEW_STATE_KEY", newState)
    }
    
    /**
     * Steps back one level per press, checking the deepest UI first: color preview, then the open
     * picker, then a pack or gradient group (found by its back button row), and only then the
     * whole editor. It returns true only in that last case, after restoring the border from
     * oldState; otherwise it returns false.
     */
    override fun onBackPressed(): Boolean {
        if (colorPickerLayout?.isPreviewEnabled()!!) {
            component?.setEditing(false)
            colorPickerComponent.hidePalette()
            colorPickerLayout?.setPreviewEnabled(false)
            fillBottomBar()
        } else if (colorPickerComponent.isPickerVisible()) {
            colorPickerComponent.hidePicker()
            fillBottomBar()
        } else {
            // A back button row exists in controlItemAdapter only while one pack's textures are
            // listed, and in gradientItemAdapter only while one gradient group is listed.
            if (controlItemAdapter.getAdapterPosition(R.id.backButton.toLong()) != RecyclerView.NO_POSITION) {
                fillTexturesAdapter(0)
            } else if (gradientItemAdapter.getAdapterPosition(R.id.backButton.toLong()) != RecyclerView.NO_POSITION) {
                initAndSetGradientAdapter(0, newState.borderGradientId)
            } else {
                // copyState(oldState, newState, true) throws away the edit and pushes the original
                // border back to the component before the edit is committed.
                closeFillMenu()
                copyState(oldState, newState, true)
                component?.commitEdit()
                return true
            }
        }
        return false
    }
    
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_apply_button -> onApplyChanges()
            R.id.bottom_bar_reset_and_close_button -> onResetButtonClick()
            R.id.bottom_bar_add_button -> onAddColor()
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
            R.id.category_color -> openColorCategory()
            R.id.category_texture -> openTextureCategory()
            R.id.category_gradient -> openGradientCategory()
        }
    }
    
    /**
     * When the selected component is not a TextEditorComponent, component becomes null and the
     * block is skipped, so isStateRestored is not cleared. After a real selection the flag is
     * reset, so later selections load their cookie again.
     */
    override fun onNewComponentSelected() {
        component = (selectedComponentProvider?.selectedComponent as? TextEditorComponent)?.also { component ->
            if (!isStateRestored) {
                val cookie = component.getCookie()
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)

                fixCustomGradientId()
                
            }
            isStateRestored = false
        }
    }

    override fun onTouchApplyColor() {
        onApplyChanges()
    }

    /**
     * Picking a color sets both the texture and gradient ids to -1. The rest of the code reads
     * that pair being -1 as a plain color fill, as in showFillMenu and openColorCategory.
     */
    override fun colorSelected(color: Int) {
        newState.borderColor = color
        newState.borderTextureId = -1
        newState.borderGradientId = -1

        component?.run {
            setBorderColor(color)
            invalidate()
        }
    }

    override fun onEditColor(color: Int, colorStrip: Int) {
        colorPickerComponent.setColorViewListener(this)
        colorPickerComponent.showWithColors(color, colorStrip)
    }

    override fun onAddColor() {
        categoriesContainer.visibility = View.GONE
        colorPickerComponent.setColorViewListener(this)
        colorPickerComponent.showPalette()
    }

    /**
     * Progress is shifted by 50 before use. For example, progress 0 gives fromSpacingUnits(50) for
     * size and percentToAlpha(50) for opacity. Only the opacity branch calls invalidate
     * explicitly.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.also { component ->
            val progress = scrollBar.progress + 50
            when (scrollBar.id) {
                R.id.scrollBarSize -> {
                    newState.borderSize = BaseTextComponent.fromSpacingUnits(progress)
                    component.setBorderSize(newState.borderSize)
                }
                R.id.scrollBarOpacity -> {
                    newState.borderColorAlpha = ColorUtils.percentToAlpha(progress)
                    component.setBorderAlpha(newState.borderColorAlpha)
                    component.invalidate()
                }
            }
        }
    }

    /**
     * Opens the pack's textures only if it is purchased and of type 7 or 5; any other pack just
     * refreshes the add-on rows.
     */
    override fun showDownloadedPackContent(packId: Int) {
        val pack = StudioLib.getPacksStore()
        if (pack.isPurchased(packId) && (pack.isPackOfType(packId, 7) ||
                        pack.isPackOfType(packId, 5))) {
            fillTexturesAdapter(packId)
        } else {
            refreshAddonsAdapter()
        }
    }

    /**
     * The pack id defaults to 0 when the intent or its extras are missing, and 0 falls through to
     * a refresh. The request code is not checked, so any result handled here takes this path,
     * including the add-ons screen started with 300.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val selectedPackId = data?.extras?.getInt("LAST_DOWNLOADED_PACK_ID", 0) ?: 0
        val pack = StudioLib.getPacksStore()
        if (selectedPackId > 0 && pack.isPurchased(selectedPackId) && (pack.isPackOfType(selectedPackId, 5) ||
                        pack.isPackOfType(selectedPackId, 7))) {
            fillTexturesAdapter(selectedPackId)
        } else {
            refreshAddonsAdapter()
        }
    }

    fun onPackagePurchased() { }

    /**
     * Puts back the category tabs hidden by onAddColor. Closing without applying re-applies the
     * palette's current color through onDiscardPaletteOrColorPicker.
     */
    override fun onPaletteViewHide(isColorApplied: Boolean) {
        categoriesContainer.visibility = View.VISIBLE
        colorPickerComponent.setColorViewListener(null)
        if (!isColorApplied) {
            onDiscardPaletteOrColorPicker()
        }
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    /**
     * Makes visible again the containers that showColorPickerPreview hid and ends editing mode.
     * Applying hands the layout's color to the palette controller; discarding falls back to the
     * palette color.
     */
    override fun onColorPickerHide(isColorApplied: Boolean) {
        categoriesContainer.visibility = View.VISIBLE
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.setPaletteVisibility(true)
        component?.setEditing(false)
        if (isColorApplied) {
            colorPickerComponent.applyColor(colorPickerLayout!!.color)
            colorPickerComponent.clearSelection()
        } else {
            onDiscardPaletteOrColorPicker()
        }
    }

    /**
     * Each picker movement is previewed on the component straight away through colorSelected.
     */
    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    /**
     * Reloads the component's state and, if the fill menu is open (its tabs are visible), rebuilds
     * it so the chosen category matches the reloaded fill.
     */
    fun onReplaceInvalidTexture() {
        viewLifecycleOwner.lifecycleScope.launch {
            onNewComponentSelectedAsync()
            if (categoriesContainer.visibility == View.VISIBLE) {
                showFillMenu()
            }
        }
    }

    /**
     * Ignored while addonItemAdapter is empty. That covers the times when the texture list has not
     * been filled yet and when a single pack is open, because fillTexturesAdapter clears the pack
     * rows there. Only type-5 packs with the texture tab selected are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadEvent) {
        if (addonItemAdapter.itemList.isEmpty) return

        val packId = event.packId
        val pack = StudioLib.getPacksStore().getPack(packId)
        if (categoryTextureView.isSelected && StudioLib.getPacksStore().isPackOfType(packId, 5)) {
            val position = addonItemAdapter.positionOfFirst { item -> item.pack.packId == packId }
            if (position == -1) {
                // a pack that is not listed yet goes in front of the installed ones
                val firstInstalled = addonItemAdapter.itemList.items.indexOfFirst { it.pack.isInstalled }
                // For example, with rows [A not installed, B installed], a new pack goes in at
                // position 1. With no installed row it is appended at the end.
                val insertPosition = if (firstInstalled == -1) addonItemAdapter.adapterItemCount else firstInstalled
                addonItemAdapter.add(insertPosition, PackItem(pack))
            } else {
                // The event is passed as the change payload, so the existing row is updated in
                // place rather than replaced.
                textureFastAdapter.notifyAdapterItemChanged(position, event)
            }

            // On action 3, a pack opened through the dialog replaces the list with its textures if
            // it is installed. Otherwise the rows are refreshed only at top level, which is when
            // no back button is in the control row.
            if (event.action == 3) {
                if (showDownloadedContent) {
                    if (downloadPackDialog != null) {
                        downloadPackDialog!!.dismiss()
                        downloadPackDialog = null
                    }
                    showDownloadedContent = false
                    if (pack.isInstalled) {
                        fillTexturesAdapter(packId)
                    }
                } else if (StudioLib.getPacksStore().isPackAvailable(packId) &&
                        !controlItemAdapter.containsIdentifier(R.id.backButton.toLong())) {
                    refreshAddonsAdapter()
                }
            }
        }
    }

    /**
     * All three category tabs route to onClick, which switches on their view ids.
     */
    private fun setupCategories(view: View) {
        categoryColorView = view.findViewById<View>(R.id.category_color).apply {
            setOnClickListener(this@TextBorderOptionsFragment)
            StudioLib.getExtraSettings().setTooltip(this, R.id.category_color)
        }

        categoryTextureView = view.findViewById<View>(R.id.category_texture).apply {
            setOnClickListener(this@TextBorderOptionsFragment)
            StudioLib.getExtraSettings().setTooltip(this, R.id.category_texture)
        }

        categoryGradientView = view.findViewById<View>(R.id.category_gradient).apply {
            setOnClickListener(this@TextBorderOptionsFragment)
            StudioLib.getExtraSettings().setTooltip(this, R.id.category_gradient)
        }
    }

    /**
     * Single selection over the combined texture adapter.
     */
    private fun setupTextureAdapter() {
        val selectExtension = textureFastAdapter.getSelectExtension()

        selectExtension.isSelectable = true
        selectExtension.multiSelect = false

        // Tapping a texture that is already selected returns true, which consumes the click, and
        // acts as pressing apply.
        textureFastAdapter.onPreClickListener = { _, _, item, _ ->
            item.let { it is SizedMiniatureItem && it.isSelected }.also {
                if (it) onApplyChanges()
            }
        }

        // The add-ons entry opens the add-ons screen with request code 300 for type 5, redrawing
        // its row if deleteContent returns true. The back button returns to the top level. A pack
        // row is deselected so it does not stay highlighted, then opened or offered for download.
        // A texture goes through the workspace, and its callback sets the texture id and clears
        // the gradient id; the stored color is kept.
        textureFastAdapter.onClickListener = { _, _, item, position ->
            when (item) {
                is ContentPackItem -> {
                    if (ContentPackItem.deleteContent(item)) textureFastAdapter.notifyItemChanged(position)
                    baseActivity?.startAddOnsActivity(300, intArrayOf(5))
                }
                is TintedIconItem -> fillTexturesAdapter(0)
                is PackItem -> {
                    textureFastAdapter.getSelectExtension().deselect(item)
                    downloadOrOpenPack(item.pack)
                }
                is SizedMiniatureItem -> {
                    val textureId = item.miniature.id
                    val texture = TextureManager.getInstance().getTexture(textureId)
                    StudioLib.getWorkspaceView().onActivityAction(baseActivity, texture.packId, textureId) {
                        newState.run {
                            borderTextureId = textureId
                            borderGradientId = -1
                        }
                        component?.run {
                            setBorderTextureId(textureId)
                            invalidate()
                        }
                    }
                }
            }

            false
        }
    }

    /**
     * Single selection over the gradient list.
     */
    private fun setupGradientAdapter() {
        val selectExtension = gradientFastAdapter.getSelectExtension()
 
        selectExtension.isSelectable = true
        selectExtension.multiSelect = false

        // Tapping the gradient that is already selected opens a dialog: the options dialog for a
        // custom id, otherwise the edit dialog. Their results come back through
        // registerFragmentResultListener.
        gradientFastAdapter.onPreClickListener = { _, _, item, _ ->
            (item is GradientMiniatureItem && item.isSelected).also { handled ->
                if (handled) {
                    val gradientId = (item as GradientMiniatureItem).miniature.id
                    val fm = childFragmentManager
                    if (GradientManager.isCustomId(gradientId)) {
                        GradientDialogOptions.show(fm, gradientId)
                    } else {
                        GradientDialogEdit.show(fm, gradientId)
                    }
                }
            }
        }

        // The back button returns to the top level with the current gradient highlighted. A
        // gradient is applied. A type entry opens the group whose id is that entry's miniature id.
        gradientFastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is TintedIconItem -> initAndSetGradientAdapter(0, newState.borderGradientId)
                is GradientMiniatureItem -> onNewGradientSelected(item.miniature.id)
                is PackMiniatureItem -> initAndSetGradientAdapter(item.miniature.id, newState.borderGradientId)
            }

            false
        }
    }

    /**
     * Pack that owns the current border texture; fillTexturesAdapter uses it at top level to
     * highlight that pack's row.
     */
    private val texturePackId: Int
        get() = TextureManager.getInstance().findPackIdFor(newState.borderTextureId)

    /**
     * Item identifiers are the view ids that the click handler switches on. The size entry is
     * preselected so the initial bottom bar, built by showSizeMenu, matches the highlighted entry.
     */
    private fun setupMainAdapter() {
        val itemList = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        itemList.add(TintedIconItem(R.id.backButton, R.drawable.iconBack, width = resources.getDimensionPixelSize(R.dimen.backButtonWidth)))
        itemList.add(ToolItem(ColorOptionsViewIds.colorMenuId, R.string.fill, R.drawable.iconFill))
        itemList.add(ToolItem(ColorOptionsViewIds.sizeMenuId, R.string.size, R.drawable.iconSize))
        mainItemAdapter.set(itemList)

        val selectExtension = mainFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.multiSelect = false
        selectExtension.selectByIdentifier(ColorOptionsViewIds.sizeMenuId.toLong(), true, false)

        mainFastAdapter.onClickListener = { _, _, item, _ ->
            val id = item.identifier.toInt()

            when (id) {
                R.id.backButton -> {
                    requireActivity().onBackPressed()
                }
                ColorOptionsViewIds.colorMenuId -> {
                    showFillMenu()
                }
                ColorOptionsViewIds.sizeMenuId -> {
                    showSizeMenu()
                }
            }

            false
        }
    }
    
    /**
     * Starts in the horizontal list layout with the main menu. The item animator is removed, so
     * swapping adapters and lists is not animated.
     */
    private fun setupRecyclerView() {
        makeRecyclerViewList()
        recyclerView.itemAnimator = null
        recyclerView.adapter = mainFastAdapter
        setRecyclerViewAlignmentForMainMenu()
    }

    /**
     * In landscape the list is released from the bottom; in portrait it is released from the end
     * and pinned to the bottom. setRecyclerViewAlignmentForFillMenu applies the reverse
     * constraints.
     */
    private fun setRecyclerViewAlignmentForMainMenu() {
        val constraintSet = ConstraintSet().apply {
            clone(recyclerViewContainer as ConstraintLayout)
            if (StudioLib.isLandscape()) {
                clear(R.id.recyclerView, ConstraintSet.BOTTOM)
            } else {
                clear(R.id.recyclerView, ConstraintSet.END)
                connect(R.id.recyclerView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        constraintSet.applyTo(recyclerViewContainer as ConstraintLayout)
    }
    
    private fun setRecyclerViewAlignmentForFillMenu() {
        val constraintSet = ConstraintSet().apply {
            clone(recyclerViewContainer as ConstraintLayout)
            if (StudioLib.isLandscape()) {
                connect(R.id.recyclerView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                connect(R.id.recyclerView, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                clear(R.id.recyclerView, ConstraintSet.BOTTOM)
            }
        }
        constraintSet.applyTo(recyclerViewContainer as ConstraintLayout)
    }
    
    /**
     * Returns to the main menu state: list layout, main adapter, size entry selected, palette and
     * tabs hidden, container collapsed. The tabs are hidden before showSizeMenu because
     * fillBottomBar picks the size bar only when categoriesContainer is not visible.
     */
    private fun closeFillMenu() {
        setRecyclerViewAlignmentForMainMenu()
        makeRecyclerViewList()
        recyclerView.visibility = View.VISIBLE
        recyclerView.adapter = mainFastAdapter
        mainFastAdapter.getSelectExtension().run {
            deselect(ColorOptionsViewIds.colorMenuId)
            selectByIdentifier(ColorOptionsViewIds.sizeMenuId.toLong(), true, false)
        }
        colorPickerComponent.setPaletteVisibility(false)
        categoriesContainer.visibility = View.GONE

        collapseRecyclerViewContainer()

        showSizeMenu()
    }
    
    /**
     * Chooses the tab from newState: both ids -1 opens color, a texture id opens textures even if
     * a gradient id is also set, and anything else opens gradients. The tabs are shown before the
     * bottom bar is built so it gets the opacity bar. If the color tab's bar is already present,
     * the final fillBottomBar call returns early.
     */
    private fun showFillMenu() {
        doOnLayout()

        setRecyclerViewAlignmentForFillMenu()
        categoriesContainer.visibility = View.VISIBLE

        if (newState.borderTextureId == -1 && newState.borderGradientId == -1) {
            openColorCategory()
        } else if (newState.borderTextureId != -1) {
            openTextureCategory()
        } else {
            openGradientCategory()
        }

        expandRecyclerViewContainer()
        fillBottomBar(categoryColorView.isSelected, false)
    }

    /**
     * Runs adjustTextPositionForOptions at once if the tabs are already laid out. Otherwise it
     * runs once on the next layout pass; the listener removes itself first so it fires only once.
     */
    private fun doOnLayout() {
        if (categoriesContainer.isLaidOut && !categoriesContainer.isLayoutRequested) {
            adjustTextPositionForOptions()
        } else {
            categoriesContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                                            oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    this@TextBorderOptionsFragment.adjustTextPositionForOptions()
                }
            })
        }
    }

    private fun showSizeMenu() {
        fillBottomBar(false)
    }


    /**
     * For a plain color fill, the palette preselects the border color. Otherwise it preselects
     * newState.backgroundColor when nonzero, or the first main palette color, and refreshes every
     * palette.
     */
    private fun openColorCategory() {
        changeCategorySelection(R.id.category_color)

        if (newState.borderTextureId == -1 && newState.borderGradientId == -1) {
            showColorPicker(newState.borderColor)
        } else {
            val color = if (newState.backgroundColor != 0) newState.backgroundColor else ColorPickerView.MAIN_PALETTE_COLORS[0]
            showColorPicker(color)
            colorPickerComponent.colorPalette.refreshAllPalettes()
        }
        fillBottomBar()
    }

    /**
     * The texture is pushed to the component again only when it differs from the original one in
     * oldState. The list opens inside the texture's pack when that pack id is positive and
     * available, and at the top level otherwise.
     */
    private fun openTextureCategory() {
        changeCategorySelection(R.id.category_texture)

        val textureId = newState.borderTextureId
        if (textureId != -1 && oldState.borderTextureId != textureId) {
            component?.setBorderTextureId(textureId)
        }

        colorPickerComponent.setPaletteVisibility(false)
        recyclerView.visibility = View.VISIBLE
        val packId = TextureManager.getInstance().findPackIdFor(textureId)
        if (packId > 0 && StudioLib.getPacksStore().isPackAvailable(packId)) {
            fillTexturesAdapter(packId)
        } else {
            fillTexturesAdapter(0)
        }

        fillBottomBar(false)
    }

    /**
     * Reapplies the current gradient, if any, and opens the list at the group returned by
     * getTypeForId. The bottom bar gets an add button that opens the edit dialog with id -1.
     */
    private fun openGradientCategory() {
        changeCategorySelection(R.id.category_gradient)

        val gradientId = newState.borderGradientId
        if (gradientId != -1) component?.setBorderGradientId(gradientId)

        colorPickerComponent.setPaletteVisibility(false)
        recyclerView.visibility = View.VISIBLE
        initAndSetGradientAdapter(GradientManager.getInstance().getTypeForId(gradientId), gradientId)

        fillBottomBar(false, true)
    }

    /**
     * Exactly one of the three tabs ends up selected; any other id deselects all of them.
     */
    private fun changeCategorySelection(id: Int) {
        categoryColorView.isSelected = id == R.id.category_color
        categoryTextureView.isSelected = id == R.id.category_texture
        categoryGradientView.isSelected = id == R.id.category_gradient
    }
    
    /**
     * Hides the thumbnail list while the palette is shown and registers this fragment for palette
     * color events.
     */
    private fun showColorPicker(selectedColor: Int) {
        onStartChange()
        recyclerView.visibility = View.GONE
        colorPickerComponent.colorPalette.apply {
            addColorListener(this@TextBorderOptionsFragment)
            setSelectedColor(selectedColor)
        }
        colorPickerComponent.setPaletteVisibility(true)
        colorPickerComponent.showDefault()
    }

    /**
     * Hides the tabs and the list and puts the component in editing mode. The bottom bar is
     * reduced to cross and apply. Back, reset and apply each leave this mode first, while
     * isPreviewEnabled is true.
     */
    private fun showColorPickerPreview() {
        categoriesContainer.visibility = View.GONE
        recyclerViewContainer.visibility = View.GONE
        component?.setEditing(true)
        colorPickerComponent.enterPreviewMode()

        colorPickerLayout?.run {
            setListener(this@TextBorderOptionsFragment)
            showHint()
        }

        fillBottomBarWithCrossAndApply()
    }

    /**
     * At the top level, the type entry is highlighted in place of the gradient whenever
     * getTypeForId returns a positive value. For example, a gradient of type 3 selects and scrolls
     * to the item with identifier 3. Inside a group the gradient's own id is used.
     */
    private fun initAndSetGradientAdapter(groupId: Int, gradientId: Int) {
        gradientPackId = groupId
        makeRecyclerViewGrid()
        gradientItemAdapter.set(createGradientAdapterItemList(groupId))
        recyclerView.adapter = gradientFastAdapter

        var id = gradientId
        if (groupId == 0) {
            val type = GradientManager.getInstance().getTypeForId(gradientId)
            if (type > 0) {
                id = type
            }
        }

        gradientFastAdapter.getSelectExtension().selectByIdentifier(id.toLong(), false, false)
        recyclerView.scrollToPosition(gradientItemAdapter.getAdapterPosition(id.toLong()))
        recyclerView.visibility = View.VISIBLE
    }

    private fun selectItem(fastAdapter: FastAdapter<IItem<out RecyclerView.ViewHolder>>, id: Long) {
        fastAdapter.getSelectExtension().selectByIdentifier(id, false, false)
    }

    /**
     * At the top level the list is one entry per available type followed by every gradient; inside
     * a group it is a back button followed by that type's gradients.
     */
    private fun createGradientAdapterItemList(collectionId: Int): List<IItem<out RecyclerView.ViewHolder>> {
        val itemList = ArrayList<IItem<out RecyclerView.ViewHolder>>()
        val miniatureSize = miniatureSize

        if (collectionId == 0) {
            val items = GradientManager.getInstance().availableTypes.map {
                PackMiniatureItem(GradientTexture(it, null), miniatureSize)
            }
            itemList.addAll(items)
            itemList.addAll(GradientManager.getInstance().allGradients.map { GradientMiniatureItem(it, miniatureSize) })
        } else {
            itemList.add(TintedIconItem(R.id.backButton, R.drawable.iconBack))
            itemList.addAll(GradientManager.getInstance().getGradientsByType(collectionId).map { GradientMiniatureItem(it, miniatureSize) })
        }

        return itemList
    }

    /**
     * At the top level the control row is the add-ons entry and the pack rows are rebuilt. Inside
     * a pack the control row is a back button and the pack rows are cleared. The thumbnails are
     * then replaced for the chosen collection.
     */
    private fun fillTexturesAdapter(packId: Int) {
        makeRecyclerViewGrid()
        if (packId == 0) {
            controlItemAdapter.set(listOf(ContentPackItem(ColorOptionsViewIds.addonsMenuId, 5)))
            addonItemAdapter.set(createAddonItemList())
        } else {
            controlItemAdapter.set(listOf(TintedIconItem(R.id.backButton, R.drawable.iconBack)))
            addonItemAdapter.clear()
        }
        textureItemAdapter.set(createTextureAdapterItemList(packId))
        recyclerView.adapter = textureFastAdapter

        val selectedId: Long
        // At the top level the old selection is cleared first. A texture from a pack then
        // highlights that pack's row, or -1 if the pack is not listed; otherwise the texture id
        // itself is used.
        if (packId == 0) {
            val selectExtension = textureFastAdapter.getSelectExtension()
            selectExtension.deselect()
            // if pack id > 0, then we previously had selected texture from add-on
            val selectedPackId = texturePackId
            if (selectedPackId > 0) {
                selectedId = addonItemAdapter.itemList.items.firstOrNull { it.pack.packId == selectedPackId }?.identifier ?: -1
            } else {
                selectedId = newState.borderTextureId.toLong()
            }
        } else {
            selectedId = newState.borderTextureId.toLong()
        }

        selectItem(textureFastAdapter, selectedId)
        // The position is taken in the combined adapter, so it already counts the control row and
        // the pack rows in front of the textures.
        val position = textureFastAdapter.getPosition(selectedId)
        recyclerView.scrollToPosition(position)

        recyclerView.visibility = View.VISIBLE
    }

    private fun refreshAddonsAdapter() {
        addonItemAdapter.setItemsIfChanged(createAddonItemList())
    }

    /**
     * A purchased and available pack opens directly. Any other pack gets the download dialog, and
     * its shown and dismissed callbacks keep showDownloadedContent and downloadPackDialog in step
     * for onDownloadEvent.
     */
    private fun downloadOrOpenPack(pack: ContentItem<*>) {
        val selectedPackId = pack.packId
        val pm = StudioLib.getPacksStore()
        if (pm.isPurchased(selectedPackId) && pm.isPackAvailable(selectedPackId)) {
            pm.onSelectionChanged(selectedPackId)
            fillTexturesAdapter(selectedPackId)
            return
        }

        purchaseManager.showPackDialog(
            PackDownloadRequest(pack, 2),
            0,
            object : PackInstallManager.EmptyPackDialogCallback() {
                override fun onDialogShown(dialog: PackContentDialog) {
                    showDownloadedContent = true
                    downloadPackDialog = dialog
                }

                override fun onDialogDismissed(dialog: PackContentDialog) {
                    showDownloadedContent = false
                    downloadPackDialog = null
                }
            }
        )
    }

    /**
     * Collection 0 lists the sorted textures from getSortedTextures(true, false); any other id
     * lists the textures of that pack.
     */
    private fun createTextureAdapterItemList(collectionId: Int): List<SizedMiniatureItem> {
        val list = ArrayList<SizedMiniatureItem>()
        if (collectionId == 0) {
            val textures = TextureManager.getInstance().getSortedTextures(true, false)
            list.addAll(textures.map { SizedMiniatureItem(it) })
        } else {
            val textures = TextureManager.getInstance().getPackTextures(collectionId)
            list.addAll(textures.map { SizedMiniatureItem(it) })
        }
        return list
    }

    /**
     * Lists at most three packs that are not installed, in sortPacks order, followed by every
     * installed pack in store order. For example, 5 packs not installed and 2 installed give 5
     * rows.
     */
    private fun createAddonItemList(): List<PackItem> {
        val store = StudioLib.getPacksStore()
        val packs = store.getPacksOfType(5)
        val installed = packs.filter { it.isInstalled }
        val notInstalled = packs.filter { !it.isInstalled }
        val orderedList = PackageListUtils.sortPacks(notInstalled, store.getExtraIds(5))
        val itemList = ArrayList<PackItem>().apply {
            // at most three packs that are not installed yet
            addAll(orderedList.take(3).map { PackItem(it) })
            if (installed.isNotEmpty()) {
                addAll(packs.asSequence().filter { it.isInstalled }.map { PackItem(it) })
            }
        }

        return itemList
    }

    /**
     * Choosing a gradient clears the texture id and keeps the stored color.
     */
    private fun onNewGradientSelected(gradientId: Int) {
        newState.run {
            borderGradientId = gradientId
            borderTextureId = -1
        }

        component?.run {
            setBorderGradientId(gradientId)
            invalidate()
        }
    }

    /**
     * Re-selects the palette's current color and applies it as the border fill, clearing any
     * picker selection.
     */
    private fun onDiscardPaletteOrColorPicker() {
        val color = colorPickerComponent.colorPalette.selectedColor
        colorPickerComponent.colorPalette.selectedColor = color
        colorPickerComponent.clearSelection()
        colorSelected(color)
    }

    /**
     * Handles results from the gradient dialogs. A missing action reads as -1 and does nothing.
     */
    private fun registerFragmentResultListener() {
        childFragmentManager.setFragmentResultListener("REQUEST_KEY_GRADIENT_DIALOG", this) { _, bundle ->
            val gradientId = bundle.getInt("RESULT_KEY_GRADIENT_ID")
            when (bundle.getInt("RESULT_KEY_GRADIENT_ACTION", -1)) {
                // Action 0 adds a gradient. If group 1000 is already listed, the item is inserted
                // in place; otherwise group 1000 is loaded with the new id highlighted. Either way
                // the new gradient is applied.
                0 -> {
                    PackContentHelper.deselectAll(gradientFastAdapter)
                    val texture = GradientManager.getInstance().getTexture(gradientId)
                    // 1000 is the pack of custom gradients
                    if (gradientPackId == 1000) {
                        PackContentHelper.addPackItem(
                            GradientMiniatureItem(texture, miniatureSize),
                            gradientItemAdapter,
                            gradientFastAdapter,
                            recyclerView
                        )
                    } else {
                        initAndSetGradientAdapter(1000, gradientId)
                    }
                    onNewGradientSelected(gradientId)
                }
                // Action 1 redraws the edited row. The gradient is then applied through a
                // different id first and then its own id.
                1 -> {
                    PackContentHelper.refreshItem(gradientId, gradientFastAdapter)

                    // deselect selected gradient forcibly
                    onNewGradientSelected(100001230)

                    onNewGradientSelected(gradientId)
                }
                // Action 2 removes the row. removePackItem returns an id, and a positive value is
                // applied if custom gradients remain. Otherwise the list goes back to the top
                // level and 100001230 is applied.
                2 -> {
                    val firstCustomId = PackContentHelper.removePackItem(gradientId, gradientItemAdapter, gradientFastAdapter, recyclerView)
                    if (firstCustomId > 0 && GradientManager.getInstance().customCount > 0) {
                        onNewGradientSelected(firstCustomId)
                    } else {
                        initAndSetGradientAdapter(0, 100001230)
                        onNewGradientSelected(100001230)
                    }
                }
                3 -> {
                    GradientDialogEdit.show(childFragmentManager, gradientId)
                }
            }
        }
    }

    /**
     * In preview this only leaves preview. Otherwise it closes the fill menu, removes the border
     * and asks the activity to go back.
     */
    private fun onResetButtonClick() {
        if (colorPickerLayout?.isPreviewEnabled()!!) {
            component?.setEditing(false)
            colorPickerComponent.hidePalette()
            colorPickerLayout?.setPreviewEnabled(false)
            fillBottomBar()
        } else {
            closeFillMenu()
            removeBorder()
            activity?.onBackPressed()
        }
    }

    /**
     * Apply steps out one level per press: preview, then picker, then the expanded fill menu
     * (committing the edit). Only at the main menu does it commit, copy newState into oldState and
     * notify the parent fragment. A second tap on the selected texture also comes here.
     */
    private fun onApplyChanges() {
        if (colorPickerLayout?.isPreviewEnabled()!!) {
            component?.setEditing(false)
            colorPickerComponent.apply {
                hidePalette()
            }
            colorPickerLayout?.setPreviewEnabled(false)
            fillBottomBar()
        } else {
            if (colorPickerComponent.isPickerVisible()) {
                colorPickerComponent.apply {
                    updateFromPicker()
                    clearSelection()
                }
                fillBottomBar()
            } else if (isRecyclerViewContainerExpanded()) {
                closeFillMenu()
                component?.commitEdit()
            } else {
                component?.commitEdit()
                copyState(newState, oldState, false)
                onStopChange()
                notifyParentFragmentOnApplyPressed()
            }
        }
    }

    /**
     * The container counts as expanded while its height is above collapsedHeight, the value
     * collapseRecyclerViewContainer sets in portrait.
     */
    private fun isRecyclerViewContainerExpanded() =
        recyclerViewContainer.layoutParams.height > resources.getDimensionPixelSize(R.dimen.collapsedHeight)

    /**
     * Clears the border in oldState and applies it to the component only when the component's
     * cookie differs, with the change wrapped in onStartChange and onStopChange.
     */
    private fun removeBorder() {
        oldState.resetBorder()
        component?.also {
            val cookie = it.getCookie()
            if (oldState.hasDifferentBorder(cookie)) {
                onStartChange()
                cookie.copyFields(oldState, true)
                it.applyCookie(cookie)
                onStopChange()
            }
        }
    }

    /**
     * Returns without rebuilding when color buttons are requested and a view with the add button
     * id is already in the bar. Otherwise the bar gets reset, the optional color buttons or
     * gradient add button, and then one scroll bar: opacity while the fill tabs are visible, size
     * otherwise.
     */
    private fun fillBottomBar(
        addColorPicker: Boolean = true,
        addAddButton: Boolean = false
    ) {
        if (addColorPicker && bottomBar.findViewById<View>(R.id.bottom_bar_add_button) != null) return

        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()

        if (addColorPicker) {
            bottomBar.addAddButton()
            bottomBar.addColorPickerButton()
        }

        if (addAddButton) {
            bottomBar.addAddButton {
                GradientDialogEdit.show(childFragmentManager, -1)
            }
        }

        if (categoriesContainer.visibility == View.VISIBLE) {
            val alpha = ColorUtils.alphaToPercent(newState.borderColorAlpha)
            bottomBar.addScrollBar(50, R.id.scrollBarOpacity, alpha)
        } else {
            bottomBar.addScrollBar(50, R.id.scrollBarSize, BaseTextComponent.toSpacingUnits(newState.borderSize))
        }

        bottomBar.addApplyButton()
    }

    /**
     * Used only by color preview; the empty layout takes the place of the scroll bar.
     */
    private fun fillBottomBarWithCrossAndApply() {
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Copies only the border fields. With setState, size and alpha are pushed to the component
     * unconditionally, while color, texture and gradient are set only where the component's
     * current value differs.
     */
    private fun copyState(from: TextCookie, to: TextCookie, setState: Boolean) {
        to.copyBorderFrom(from)
        if (setState) {
            component?.apply {
                setBorderSize(from.borderSize)
                setBorderAlpha(from.borderColorAlpha)

                if (borderColor != from.borderColor) setBorderColor(from.borderColor)
                if (borderTextureId != from.borderTextureId) setBorderTextureId(from.borderTextureId)
                if (borderGradientId != from.borderGradientId) setBorderGradientId(from.borderGradientId)
            }
        }
    }

    /**
     * Sizes the container to fit rowCount rows of thumbnails plus spacing on each side. For
     * example, a miniature size of 100, 2 rows and spacing 8 give 2×100 + 3×8 = 224 px. Landscape
     * sets the width, portrait sets the height.
     */
    private fun expandRecyclerViewContainer() {
        val spacing = resources.getDimensionPixelSize(R.dimen.itemSpacing)
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = miniatureSize * rowCount + (rowCount + 1) * spacing
        } else {
            layoutParams.height = miniatureSize * rowCount + (rowCount + 1) * spacing
        }
    }

    /**
     * Undoes expandRecyclerViewContainer along the same axis, using the collapsed dimension
     * resources.
     */
    private fun collapseRecyclerViewContainer() {
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = resources.getDimensionPixelSize(R.dimen.collapsedWidth)
        } else {
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.collapsedHeight)
        }
    }

    /**
     * Passes both snapshots' gradient ids through resolveGradientId, after a new component is
     * loaded and after state restoration.
     */
    private fun fixCustomGradientId() {
        oldState.borderGradientId = GradientManager.getInstance().resolveGradientId(oldState.borderGradientId)
        newState.borderGradientId = GradientManager.getInstance().resolveGradientId(newState.borderGradientId)
    }

    /**
     * The grid is set up only when the list is not already a grid, so repeated calls do not stack
     * spacing decorations.
     */
    private fun makeRecyclerViewGrid() {
        if (recyclerView.layoutManager !is GridLayoutManager) {
            RecyclerLayoutUtils.setupGridWithSpacing(recyclerView, columnsNum, resources.getDimensionPixelSize(
                R.dimen.itemSpacing
            ))
        }
    }

    /**
     * The list layout is set up when there is no layout manager yet or when leaving a grid; an
     * existing horizontal list is left as it is.
     */
    private fun makeRecyclerViewList() {
        if (recyclerView.layoutManager == null || recyclerView.layoutManager is GridLayoutManager) {
            RecyclerLayoutUtils.setupHorizontal(
                recyclerView,
                resources.getDimensionPixelSize(R.dimen.itemSpacing)
            )
        }
    }


    companion object {
        const val TAG = "TextBorderOptionsFragment"

        /**
         * Creates the fragment with an empty arguments bundle.
         */
        @JvmStatic
        fun newInstance(): TextBorderOptionsFragment {
            return TextBorderOptionsFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
