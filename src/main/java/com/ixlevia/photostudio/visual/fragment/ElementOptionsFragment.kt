/*
 * Runs the options panel for the selected transformable element: a tool menu list, a bottom bar of
 * actions with an alpha slider, and a border mode with a color picker, palette and size slider.
 * Selecting a component snapshots its cookies into oldState and newState, picks a menu by content
 * kind and rebuilds the bottom bar. Edits go straight to the component, wrapped in
 * onStartChange/onStopChange pairs. Fill, glow and shadow screens are child fragments in
 * fragment_layout, and apply, back and activity results reach them first. Border mode starts in
 * showBorderMenu and ends through saveChanges, removeBorder or back, each of which calls
 * closeBorderMenu.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ActionListener
import app.listener.ApplyColorListener
import app.listeners.ApplyPressedListener
import app.listeners.CustomScrollBarListener as BackPressHandler
import app.listeners.ColorSelectionListener
import app.listeners.RemoveLayerListener
import app.listener.EditColorListener
import app.listeners.LayersTouchListener
import app.listeners.TextEditListener
import app.listeners.StateListener
import com.ixlevia.photostudio.visual.components.texturetransform.TransformController
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.removeFragmentIfNotSaved
import com.ixlevia.photostudio.utils.replaceFragment
import com.ixlevia.photostudio.visual.adapters.ColorCategoryAdapter
import app.dalrotec.list.MainMenuAdapter
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.ColorPaletteListener
import com.ixlevia.photostudio.visual.components.ColorPickerLayout
import com.ixlevia.photostudio.visual.components.ColorPicker
import com.ixlevia.photostudio.visual.components.ColorPickerPreview
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup
import com.ixlevia.posters.utils.ColorUtils
import app.context.StudioLib

/**
 * Works on the TransformController supplied as component by the base class, and acts as listener
 * for the color picker, palette and preview so that every color change lands in one place,
 * colorSelected.
 */
class ElementOptionsFragment : BaseOptionsFragmentWithRecyclerView<TransformController>(),
    ApplyColorListener, EditColorListener, ColorSelectionListener, StateListener,
    ColorPickerPreview.ColorPickerListener, ColorPaletteListener.ColorPickerLayoutCallback {

    /**
     * Looked up in the activity rather than this fragment's view, so it can be null if the
     * activity layout lacks color_picker_layout. Several handlers dereference it with !! and then
     * require it to be present.
     */
    private var colorPickerLayout: ColorPickerLayout? = null
    /**
     * Holds the tool list; it is hidden while a child options fragment or the color preview is
     * shown, and resized for border mode.
     */
    private lateinit var recyclerViewContainer: View

    /**
     * These four are taken from the host context in onAttach when it implements the interface, and
     * cleared in onDestroyView.
     */
    private var onLayersTouchEnabledListener: LayersTouchListener? = null
    private var onRemoveSelectedLayerListener: RemoveLayerListener? = null
    private var undoRedoListener: TextEditListener? = null
    private var elementOptionsFragmentListener: ActionListener? = null

    /**
     * Bottom bar flags; newInstance writes them into the arguments and onViewCreated reads them
     * back with the same defaults.
     */
    private var showUndoRedo = true
    private var showAddButton = true
    private var showRemoveButton = true
    private var showCloneButton = true
    private var showFavoriteButton = true
    private var favoriteBtn: ImageView? = null
    /**
     * When true, createAdapter drops the align and angle items from the menu.
     */
    private var disableTransformMenuItems = false
    /**
     * When true, touches on other layers are disabled while the view exists and enabled again in
     * onDestroyView.
     */
    private var disableNotSelectedLayersTouches = false

    /**
     * Alpha slider from the default bottom bar, kept so refreshState can move it; the border-size
     * bar does not replace this reference.
     */
    private var scrollBar: CustomScrollBarGroup? = null
    /**
     * Id of the menu list currently built, passed to the tool catalog; 0 means none yet, so the
     * first setAdapter always builds one.
     */
    private var menuType = 0
    private var menuAdapter: MainMenuAdapter? = null

    /**
     * oldState is the committed snapshot that back restores from; newState tracks the values being
     * edited. Both are refilled from the component's cookies in initState and refreshState.
     */
    private val oldState = SvgCookies(0)
    private val newState = SvgCookies(0)

    private var category = CategoryType.NONE

    /**
     * Built on first use because it needs this fragment's root view as a ViewGroup, so it must not
     * be touched before onCreateView has returned. It starts hidden.
     */
    private val colorPickerComponent by lazy {
        ColorPicker(activity, colorPickerParams,
            this, view as ViewGroup, false).also {
            it.setColorViewEventListener2(this)
            it.updateVisibility(false)
        }
    }


    /**
     * The picker counts as visible exactly while the border menu is open.
     */
    private val isColorPickerVisible: Boolean
        get() = category == CategoryType.BORDER

    private val isColorPickerPreviewVisible: Boolean
        get() = colorPickerLayout?.isPreviewActive ?: false

    private enum class CategoryType {
        NONE,
        BORDER
    }

    /**
     * Each listener is optional; if the host does not implement an interface, the matching bottom
     * bar action does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RemoveLayerListener) {
            onRemoveSelectedLayerListener = context
        }
        if (context is TextEditListener) {
            undoRedoListener = context
        }
        if (context is ActionListener) {
            elementOptionsFragmentListener = context
        }
        if (context is LayersTouchListener) {
            onLayersTouchEnabledListener = context
        }
    }

    /**
     * Dispatches bottom bar buttons by view id; buttons that fillBottomBar did not add never
     * arrive here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_bar_color_picker -> showColorPickerPreview()
            R.id.bottom_bar_apply_button -> onApplyButtonClick()
            R.id.bottom_bar_cross_button -> onCrossButtonClick()
            // The add button serves two roles: in border mode it adds a color to the palette,
            // otherwise it confirms through the host listener.
            R.id.bottom_bar_add_button -> {
                if (isColorPickerVisible) {
                    onAddColor()
                } else {
                    elementOptionsFragmentListener?.onConfirm()
                }
            }
            R.id.bottom_bar_delete_button -> if (onRemoveSelectedLayerListener != null) {
                onRemoveSelectedLayerListener!!.onRemoveLayer(true)
            }
            R.id.bottom_bar_favorite_button -> onFavoriteButtonClick();
            R.id.bottom_bar_undo -> undoRedoListener?.onTextEditReset();
            R.id.bottom_bar_redo -> undoRedoListener?.onTextEditApply();
            R.id.bottom_bar_clone_button ->  elementOptionsFragmentListener?.onDismiss()
        }
    }

    /**
     * Rebuilds the whole default bottom bar at once, so it needs the bar to exist; any border-mode
     * bar on screen is replaced.
     */
    fun setShowRemoveButton(showRemoveButton: Boolean) {
        this.showRemoveButton = showRemoveButton
        fillBottomBar()
    }

    companion object {
        private const val SHOW_UNDO_REDO = "SHOW_UNDO_REDO"
        private const val SHOW_ADD_BUTTON = "SHOW_ADD_BUTTON"
        private const val SHOW_REMOVE_BUTTON = "SHOW_REMOVE_BUTTON"
        private const val SHOW_CLONE_BUTTON = "SHOW_CLONE_BUTTON"
        private const val SHOW_FAVORITE_BUTTON = "SHOW_FAVORITE_BUTTON"
        private const val DISABLE_TRANSFORM_MENU_ITEMS = "DISABLE_TRANSFORM_MENU_ITEMS"
        private const val DISABLE_NOT_SELECTED_LAYERS_TOUCHES = "DISABLE_NOT_SELECTED_LAYERS_TOUCHES"

        const val TAG = "ElementOptionsFragment"
        private const val SCALE_FACTOR = 5

        /**
         * Every flag goes into the arguments Bundle, so the values survive fragment recreation;
         * onViewCreated reads them back.
         */
        @JvmStatic
        fun newInstance(
            showUndoRedo: Boolean = true,
            showAddButton: Boolean = true,
            showCloneButton: Boolean = true,
            showFavoriteButton: Boolean = true,
            disableTransformMenuItems: Boolean = false,
            showRemoveButton: Boolean = true,
            disableNotSelectedLayersTouches: Boolean = false
        ) = ElementOptionsFragment().apply {
            val args = Bundle()
            args.putBoolean(SHOW_UNDO_REDO, showUndoRedo)
            args.putBoolean(SHOW_ADD_BUTTON, showAddButton)
            args.putBoolean(SHOW_CLONE_BUTTON, showCloneButton)
            args.putBoolean(SHOW_FAVORITE_BUTTON, showFavoriteButton)
            args.putBoolean(DISABLE_TRANSFORM_MENU_ITEMS, disableTransformMenuItems)
            args.putBoolean(SHOW_REMOVE_BUTTON, showRemoveButton)
            args.putBoolean(DISABLE_NOT_SELECTED_LAYERS_TOUCHES, disableNotSelectedLayersTouches)
            arguments = args
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.element_options_fragment, container, false)
    }

    /**
     * Only undoes the layer-touch lock if this fragment set it. Listeners are dropped here, so
     * handlers running after this point see null and skip their calls.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (disableNotSelectedLayersTouches) {
            onLayersTouchEnabledListener?.setLayersTouchEnabled(true)
        }

        onLayersTouchEnabledListener = null
        onRemoveSelectedLayerListener = null
        undoRedoListener = null
        elementOptionsFragmentListener = null
    }

    /**
     * Order matters: the flags are read before onNewComponentSelected and fillBottomBar use them,
     * and colorPickerLayout and recyclerViewContainer are looked up before anything that touches
     * them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing or non-Boolean value falls back to the same default as newInstance.
        showUndoRedo = arguments?.get(SHOW_UNDO_REDO) as? Boolean ?: true
        showAddButton = arguments?.get(SHOW_ADD_BUTTON) as? Boolean ?: true
        showCloneButton = arguments?.get(SHOW_CLONE_BUTTON) as? Boolean ?: true
        showFavoriteButton = arguments?.get(SHOW_FAVORITE_BUTTON) as? Boolean ?: true
        disableTransformMenuItems = arguments?.get(DISABLE_TRANSFORM_MENU_ITEMS) as? Boolean ?: false
        showRemoveButton = arguments?.get(SHOW_REMOVE_BUTTON) as? Boolean ?: true
        disableNotSelectedLayersTouches = arguments?.get(DISABLE_NOT_SELECTED_LAYERS_TOUCHES) as? Boolean ?: false

        colorPickerLayout = activity?.findViewById(R.id.color_picker_layout)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        onNewComponentSelected()
        doOnLayout(view)
        RecyclerLayoutUtils.setupLayout(recyclerView, resources.getDimensionPixelSize(R.dimen.miniature_spacing))
        fillBottomBar()

        if (disableNotSelectedLayersTouches) {
            onLayersTouchEnabledListener?.setLayersTouchEnabled(false)
        }
    }

    /**
     * Chooses the menu from the content kind: 5 for text, 4 for content that is neither colorable
     * nor an enabled sticker, 3 otherwise. It rebuilds only when the id changes, except for the
     * last branch. Example: with menuType 4 and colorable content the else branch builds 3; with
     * menuType 3 and colorable content the first condition holds but the inner one fails, so
     * nothing is rebuilt.
     */
    private fun setAdapter() {
        // Returns without changing the menu when there is no component or it has no edit state.
        val content = component?.editState ?: return
        if (content.isText) {
            if (menuType != 5) {
                menuType = 5
                createAdapter()
                recyclerView.adapter = menuAdapter
            }
        } else if ((!content.copyCookie.isColorable() && !StickersStore.isStickerEnabled(content.stickerId)) || menuType == 3) {
            if (!content.copyCookie.isColorable() && !StickersStore.isStickerEnabled(content.stickerId) && menuType != 4) {
                menuType = 4
                createAdapter()
                recyclerView.adapter = menuAdapter
            }
        } else {
            menuType = 3
            createAdapter()
            recyclerView.adapter = menuAdapter
        }
    }

    /**
     * Builds a fresh adapter from the catalog for menuType and registers this fragment as its
     * click listener; the caller must still attach it to recyclerView.
     */
    private fun createAdapter() {
        val list = StudioLib.getToolCatalog().create(menuType)

        if (disableTransformMenuItems) {
            val alignItems = listOf(
                R.id.menu_align_vertical,
                R.id.menu_align_horizontal,
                R.id.menu_zero_angle,
                R.id.menu_straight_angle
            )
            // Removes items in place, so this relies on the catalog returning a mutable list.
            list.removeAll { alignItems.indexOf(it.itemId) != -1 }
        }

        val adapter = MainMenuAdapter(requireContext(), list)
        adapter.setItemClickListener(this)
        menuAdapter = adapter
    }

    /**
     * Every menu click opens a change first. Direct transform items close it at once with
     * onStopChange; the child screens and the border menu close it later themselves. The false
     * return value is the same on every path.
     */
    override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        if (adapter is MainMenuAdapter) {
            onStartChange()
            when (view.id) {
                // Child screens hide the tool list and replace whatever is in fragment_layout;
                // onApplyPressed or onBackPressed shows the list again.
                R.id.text_editor_color -> {
                    setRecyclerViewContainerVisible(false)
                    childFragmentManager.replaceFragment(R.id.fragment_layout, ElementFillOptionsFragment.newInstance(), "ElementFillOptionsFragment")
                }
                R.id.menu_flip_horizontal -> {
                    component?.invertCookie()
                    onStopChange()
                }
                R.id.menu_flip_vertical -> {
                    component?.clearFilters()
                    onStopChange()
                }

                R.id.menu_stickers_border -> showBorderMenu()

                R.id.menu_align_vertical -> {
                    component?.centerVertically()
                    onStopChange()
                }
                R.id.menu_align_horizontal -> {
                    component?.centerHorizontally()
                    onStopChange()
                }
                R.id.menu_zero_angle -> {
                    component?.setCookieScaleX(0.0f)
                    onStopChange()
                }
                R.id.menu_straight_angle -> {
                    component?.setCookieScaleX(90.0f)
                    onStopChange()
                }
                R.id.menu_stickers_glow -> {
                    setRecyclerViewContainerVisible(false)
                    childFragmentManager.replaceFragment(R.id.fragment_layout, ElementGlowOptionsFragment.newInstance(), "ElementGlowOptionsFragment")
                }

                R.id.button_menu_shadow -> {
                    setRecyclerViewContainerVisible(false)
                    childFragmentManager.replaceFragment(R.id.fragment_layout, ElementShadowOptionsFragment.newInstance(), "ElementShadowOptionsFragment")
                }
            }
        } else if (adapter is ColorCategoryAdapter) {
            // A color category tap selects that row and scrolls the shapes to the same index.
            adapter.setSelectedPosition(position)
            colorPickerComponent.scrollShapes(position)
        }

        return false
    }

    /**
     * Toggles the favorite flag of the clipart matching newState.id, shows a short toast anchored
     * to the bottom bar, then syncs the button's selected state with the stored flag.
     */
    private fun onFavoriteButtonClick() {
        val clipart = StickersStore.getInstance().getClipart(newState.id)
        if (clipart.isFavorite()) {
            clipart.removeFromFavorites()
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_removed_favorites, duration = AppToast.Duration.SHORT)
        } else {
            clipart.addToFavorites()
            AppToast.showAnchoredFromResource(bottomBar, R.string.item_added_favorites, duration = AppToast.Duration.SHORT)
        }

        favoriteBtn?.isSelected = clipart.isFavorite()
    }

    /**
     * With the color preview active, cancel drops the preview, shows the handles again and returns
     * to the border color options. In border mode it removes the border.
     */
    private fun onCrossButtonClick() {
        if (colorPickerLayout?.isPreviewActive!!) {
            component?.setHideHandles(false)
            colorPickerComponent.hidePreview()
            colorPickerLayout?.setPreviewEnabled(false)
            fillBottomBarWithColorOptions()
        } else {
            when (category) {
                CategoryType.BORDER -> removeBorder()
                else -> {
                    if (isColorPickerPreviewVisible) {
                        hideColorPickerPreview(false)
                    }
                }
            }
        }
    }

    /**
     * Apply is resolved in priority order: open palette first, then active preview, then border
     * mode, and only then the host activity.
     */
    private fun onApplyButtonClick() {
        if (colorPickerComponent.isPaletteVisible()) {
            colorPickerComponent.restoreSelectedColor()
            colorPickerComponent.refreshShapes()
            fillBottomBarWithColorOptions()
        } else if (isColorPickerPreviewVisible) {
            hideColorPickerPreview(true)
        } else when (category) {
            CategoryType.BORDER -> closeBorderMenu()
            else -> {
                (activity as? ApplyPressedListener)?.onApplyPressed()
            }
        }
    }

    /**
     * Called back by the host; it closes an open child options screen and resnapshots state from
     * the component. With no child screen it only saves in border mode.
     */
    override fun onApplyPressed() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment != null) {
            setRecyclerViewContainerVisible(true)
            childFragmentManager.removeFragmentIfNotSaved(fragment)
            component?.resetDragOffset()
            refreshState()
        } else if (category == CategoryType.BORDER) {
            saveChanges()
        }
    }

    /**
     * Enters preview mode: hides the list and handles, shows the picker hint and a cross/apply
     * bar, and opens a change that onColorPickerHide closes on commit.
     */
    private fun showColorPickerPreview() {
        recyclerViewContainer.visibility = View.GONE
        component?.setHideHandles(true)
        colorPickerComponent.showPreview()
        colorPickerLayout?.setListener(this)
        colorPickerLayout?.showColorPickerHint()
        fillBottomBarColorPickerPreview()
        onStartChange()
    }

    /**
     * The enabled argument is passed straight to setPreviewEnabled; apply passes true and cancel
     * passes false.
     */
    private fun hideColorPickerPreview(enabled: Boolean) {
        recyclerViewContainer.visibility = View.VISIBLE
        colorPickerComponent.hidePreview()
        colorPickerLayout?.setPreviewEnabled(enabled)
        fillBottomBarWithColorOptions()
    }

    /**
     * Preview colors are shown in the picker and applied live to the component through
     * colorSelected.
     */
    override fun onColorPickerColorChanged(color: Int) {
        colorPickerComponent.setPreviewColor(color)
        colorSelected(color)
    }

    /**
     * On commit the chosen color is stored in the picker and the change is closed; otherwise the
     * component goes back to the picker's last selected color.
     */
    override fun onColorPickerHide(commit: Boolean) {
        colorPickerComponent.updateVisibility(true)
        recyclerViewContainer.visibility = View.VISIBLE
        component?.setHideHandles(false)

        if (commit) {
            colorPickerComponent.applyColorIndex(colorPickerLayout!!.getColor())
            colorPickerComponent.refreshShapes()
            onStopChange()
        } else {
            restoreColorFromColorPicker()
        }
    }

    /**
     * Registers this fragment for palette callbacks only while a palette is open;
     * onPaletteViewHide removes it.
     */
    override fun onEditColor(paletteId: Int, position: Int) {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.showPalette(paletteId, position)
    }

    override fun onPaletteViewColorChanged(color: Int) {
        colorSelected(color)
    }

    override fun onPaletteViewHide(commit: Boolean) {
        colorPickerComponent.setPaletteListener(null)

        if (!commit) {
            restoreColorFromColorPicker()
        }
    }

    /**
     * Outside palette and preview mode each color becomes its own change: an open change is
     * closed, a new one is opened, applied and closed. Inside those modes the outer flow owns the
     * change. Both checks dereference colorPickerLayout with !!, so it must exist.
     */
    override fun colorSelected(color: Int) {
        if (!colorPickerComponent.isPaletteVisible() && !colorPickerLayout!!.isPreviewActive) {
            onStopChange()
            onStartChange()
        }

        if ((component != null)) {
            when (category) {
                // Only border mode applies colors; it stores the color and re-sends it with the
                // current border size.
                CategoryType.BORDER -> {
                    newState.borderColor = color
                    component!!.setCookieSize(color, newState.borderSize)
                }
            }
        }

        if (!colorPickerComponent.isPaletteVisible() && !colorPickerLayout!!.isPreviewActive) {
            onStopChange()
        }
    }

    fun onAddColor() {
        colorPickerComponent.setPaletteListener(this)
        colorPickerComponent.dismiss()
    }

    /**
     * Passes the downloaded pack to the current child screen if it is a list-based options
     * fragment; otherwise nothing happens.
     */
    override fun showDownloadedPackContent(packId: Int) {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is BaseOptionsFragmentWithRecyclerView<*>) {
            fragment.showDownloadedPackContent(packId)
        }
    }

    /**
     * Leaves border mode: clears the category, restores the normal list height, hides the picker
     * and rebuilds the default bottom bar.
     */
    private fun closeBorderMenu() {
        component?.resetDragOffset()
        category = CategoryType.NONE
        recyclerView.visibility = View.VISIBLE
        collapseRecyclerViewContainer()
        colorPickerComponent.updateVisibility(false)
        fillBottomBar()
    }

    /**
     * Opens a change, subscribes to color picks and preselects color i before showing and
     * resetting the shapes.
     */
    private fun showColorPicker(i: Int) {
        onStartChange()
        val colorPickerView = colorPickerComponent.shapesPicker
        colorPickerView.addColorListener(this)
        colorPickerView.selectedColor = i
        colorPickerComponent.updateVisibility(true)
        colorPickerComponent.resetShapes()
    }

    /**
     * A child screen that implements BackPressHandler gets the press first. When it reports true,
     * the screen is removed and state is refreshed; the list returns only when the child back
     * stack is empty. Returns true only when there is no such child screen and border mode is off.
     */
    override fun onBackPressed(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment != null && fragment is BackPressHandler) {
            if (fragment.onBackPressed()) {
                childFragmentManager.removeFragmentIfNotSaved(fragment)
                val backStackEntryCount = childFragmentManager.backStackEntryCount
                if (backStackEntryCount < 1) {
                    setRecyclerViewContainerVisible(true)
                }
                component?.resetDragOffset()
                refreshState()
            }
            return false
        }

        // In border mode back closes the innermost layer: palette, then preview, then the border
        // menu itself.
        when (category) {
            CategoryType.BORDER -> {
                when {
                    colorPickerComponent.isPaletteVisible() -> {
                        colorPickerComponent.restoreCategories()
                        fillBottomBarWithColorOptions()
                    }
                    isColorPickerPreviewVisible -> hideColorPickerPreview(false)
                    else -> {
                        when (category) {
                            CategoryType.BORDER -> {
                                component?.let {
                                    // Leaving the border menu by back rolls color and size back to
                                    // oldState on both newState and the component.
                                    newState.borderColor = oldState.borderColor
                                    newState.borderSize = oldState.borderSize
                                    it.setCookieSize(oldState.borderColor, oldState.borderSize)
                                }
                                closeBorderMenu()
                            }
                        }
                    }
                }
            }

            else -> return true
        }

        return false
    }

    /**
     * Resnapshots both states from the component and moves the alpha slider to match, for example
     * after a child screen closes or the host reports a state change.
     */
    private fun refreshState() {
        component?.let {
            val c = it.copyCookies()
            oldState.copyFrom(c)
            newState.copyFrom(c)
        }

        scrollBar?.setValueByIndex(ColorUtils.alphaToPercentFloat(newState.alpha))
    }

    private fun updateChildFragmentState() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is BaseOptionsFragment<*>) {
            fragment.onNewComponentSelected()
        }
    }

    /**
     * First finalizes the previous component: it resets the offset, disables its touches, saves
     * border edits, tells the child screen, and unwinds border mode through onBackPressed. Then it
     * drops any child screen and takes the provider's current selection. This also runs from
     * onViewCreated, when component may still be null.
     */
    override fun onNewComponentSelected() {
        component?.let {
            it.resetDragOffset()
            it.setTouchEnabled(false)
            saveChanges()
            updateChildFragmentState()
            onBackPressed()
        }

        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is BaseOptionsFragment<*>) {
            childFragmentManager.removeFragmentIfNotSaved(fragment)
            setRecyclerViewContainerVisible(true)
        }

        // A selection that is not a TransformController leaves component null, so the later steps
        // do nothing or use default state.
        component = selectedComponentProvider?.selectedComponent as? TransformController

        initState()
        setAdapter()
        fillBottomBar()
    }

    /**
     * Same finalizing steps as the start of onNewComponentSelected, without switching components.
     */
    override fun onOldComponentDeselected() {
        component?.let {
            it.resetDragOffset()
            it.setTouchEnabled(false)
            saveChanges()
        }
    }

    /**
     * Border mode grows the container along the stack direction: width in landscape, height in
     * portrait. Example: rowCount 3 and miniatureSize 100 give 300 px.
     */
    private fun expandRecyclerViewContainer() {
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = rowCount * miniatureSize
        } else {
            layoutParams.height = rowCount * miniatureSize
        }
    }

    /**
     * Restores the fixed dimension-resource size on the same axis that expand changed.
     */
    private fun collapseRecyclerViewContainer() {
        val layoutParams = recyclerViewContainer.layoutParams
        if (StudioLib.isLandscape()) {
            layoutParams.width = resources.getDimensionPixelSize(R.dimen.miniature_layout_size_landscape)
        } else {
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.miniature_layout_size)
        }
    }

    /**
     * Runs the alignment once, after the view has a valid layout; if layout is pending, a one-shot
     * listener waits for the next pass and removes itself. With the picker or palette showing, the
     * component is aligned to the image; otherwise the landscape or portrait offset is reset to 0.
     */
    private fun doOnLayout(view: View?) {
        if (view != null) {
            if (!view.isLaidOut || view.isLayoutRequested) {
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
                        v.removeOnLayoutChangeListener(this)
                        if (isColorPickerVisible || colorPickerComponent.isPaletteVisible()) {
                            alignComponentToImage(this@ElementOptionsFragment)
                        } else {
                            if (StudioLib.isLandscape()) {
                                component?.setShadowOffsetX(0)
                            } else {
                                component?.setDragOffsetY(0)
                            }
                        }
                    }
                })
            } else {
                if (isColorPickerVisible || colorPickerComponent.isPaletteVisible()) {
                    alignComponentToImage(this)
                } else {
                    if (StudioLib.isLandscape()) {
                        component?.setShadowOffsetX(0)
                    } else {
                        component?.setDragOffsetY(0)
                    }
                }
            }
        }
    }

    /**
     * Copies the id explicitly before copyFrom, so both snapshots carry the current component's
     * id, which the favorite button lookup uses.
     */
    private fun initState() {
        (component?.let {
            val cookies = it.copyCookies()
            oldState.id = cookies.id
            newState.id = cookies.id

            oldState.copyFrom(cookies)
            newState.copyFrom(cookies)
        })
    }

    fun onReplaceInvalidTexture() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is ElementFillOptionsFragment) {
            fragment.onReplaceInvalidTexture()
        }
    }

    override fun onStateChanged() {
        refreshState()
    }

    override fun onTouchApplyColor() {
        saveChanges()
    }

    /**
     * Slider values are shifted by 50 before conversion. For border size, integer division by
     * SCALE_FACTOR applies: progress 0 gives 50 / 5 = 10, and progress 3 gives 53 / 5 = 10 as
     * well.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        component?.let {
            when (scrollBar.id) {
                R.id.sticker_alpha -> {
                    // Alpha is written to both states at once, so back does not undo an alpha
                    // change.
                    val alpha = ColorUtils.percentToAlphaFloat(scrollBar.progressFloat + 50)
                    newState.alpha = alpha
                    it.setCookieTint(alpha)
                    oldState.alpha = alpha
                }

                R.id.sticker_boder_size -> {
                    val borderSize = (scrollBar.progress + 50) / SCALE_FACTOR
                    newState.borderSize = borderSize
                    it.setCookieSize(newState.borderColor, borderSize)
                }

            }
        }
    }

    /**
     * Each drag on a slider is wrapped in one change, opened at touch start and closed after touch
     * end.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    private fun setRecyclerViewContainerVisible(isVisible: Boolean) {
        recyclerViewContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Отображаем меню обводки - палитра,
    private fun showBorderMenu() {
        // Resnapshots first, so the border values shown and later restored by back are the
        // component's current ones.
        initState()

        onStartChange()
        category = CategoryType.BORDER
        recyclerView.visibility = View.GONE
        expandRecyclerViewContainer()
        var borderColor = newState.borderColor
        // A zero color means no border is set yet; the default color is then used for the picker
        // and stored in newState.
        if (borderColor == 0) {
            // default border color
            borderColor = -44204
            newState.borderColor = -44204
        }
        showColorPicker(borderColor)
        // The slider works in units of SCALE_FACTOR. Example: borderSize 4 shows 20; a zero size
        // shows 50 and stores size 10.
        var borderSize = newState.borderSize * SCALE_FACTOR
        if (borderSize == 0) {
            borderSize = 50
            newState.borderSize = 10
        }
        component?.setCookieSize(borderColor, newState.borderSize)
        fillBottomBar(R.id.sticker_boder_size, borderSize, true)
        onStopChange()
        // Re-aligns the component after expandRecyclerViewContainer changed the container size.
        doOnLayout(view)
    }

    // Отображаем меню обводки - размер линии
    private fun fillBottomBarWithColorOptions() {
        // Returns the bar to the border size slider, first replacing a zero size with 10 (slider
        // value 50).
        when (category) {
            CategoryType.BORDER -> {
                if ((newState.borderSize * SCALE_FACTOR) == 0) {
                    newState.borderSize = 10
                }
                val size = newState.borderSize * SCALE_FACTOR
                fillBottomBar(R.id.sticker_boder_size, size, true)
            }
        }
    }

    /**
     * The preview bar has only cancel and apply, both of which onClick handles according to
     * preview state.
     */
    private fun fillBottomBarColorPickerPreview() {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addFlexibleSpace()
        bottomBar.addApplyButton()
    }

    /**
     * Rebuilds the default bar from the show flags. The favorites button is added only when a
     * clipart exists for newState.id, and the alpha slider is kept in scrollBar. It ends by
     * signalling the undo/redo listener.
     */
    private fun fillBottomBar() {
        bottomBar.removeAllViews()
        if (showAddButton) {
            bottomBar.addAddButtonDefault()
        }
        if (showRemoveButton) {
            bottomBar.addDeleteButton()
        }
        if (showCloneButton) {
            bottomBar.addCloneButton()
        }
        if (showUndoRedo) {
            bottomBar.addUndoButton()
            bottomBar.addRedoButton()
        }
        if (showFavoriteButton) {
            val clipart = StickersStore.getInstance().getClipart(newState.id)
            if (clipart != null) {
                favoriteBtn = bottomBar.addFavoritesButton(clipart.isFavorite()) as ImageView
            }
        }
        scrollBar = bottomBar.addScrollBar(
            25,
            R.id.sticker_alpha,
            ColorUtils.alphaToPercentFloat(newState.alpha)
        )
        bottomBar.addApplyButton()
        undoRedoListener?.onTextEditStart()
    }

    /**
     * Int convenience overload for the border bar.
     */
    private fun fillBottomBar(id: Int, value: Int, showColorButtons: Boolean) {
        fillBottomBar(id, value.toFloat(), showColorButtons)
    }

    /**
     * Border-mode bar: cancel, optional add and color-picker buttons, the given slider, and apply.
     * The alpha scrollBar reference is left unchanged.
     */
    private fun fillBottomBar(id: Int, value: Float, showColorButtons: Boolean) {
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        if (showColorButtons) {
            bottomBar.addAddButtonDefault()
            bottomBar.addColorPickerButton()
        }
        bottomBar.addScrollBar(25, id, value)
        bottomBar.addApplyButton()
    }

    //restore color from last selected if there is no save or apply
    private fun restoreColorFromColorPicker() {
        // Only border mode has a color to restore; other categories are left untouched.
        when (category) {
            CategoryType.BORDER -> {
                newState.borderColor = colorPickerComponent.shapesPicker.selectedColor
                component?.setCookieSize(newState.borderColor, newState.borderSize)
            }
        }
    }

    // saves the current border color and size to the old and new state
    private fun saveChanges() {
        // Outside border mode this does nothing. In border mode it reads size from cookieY and
        // color from cookieX into both snapshots, then leaves the menu and closes the open change.
        when (category) {
            CategoryType.BORDER -> {
                component?.let {
                    newState.borderSize = it.cookieY
                    newState.borderColor = it.cookieX

                    oldState.borderSize = it.cookieY
                    oldState.borderColor = it.cookieX
                }
                closeBorderMenu()
                onStopChange()
                refreshState()
            }
        }
    }

    /**
     * Both snapshots are cleared so back cannot bring the border back. The component is updated
     * inside a change only if a color or size was set, so an empty border produces no change.
     */
    private fun removeBorder() {
        val update = newState.borderColor != 0 || newState.borderSize != 0
        newState.borderColor = 0
        newState.borderSize = 0
        oldState.borderColor = 0
        oldState.borderSize = 0
        if (update) {
            onStartChange()
            component?.applyCookiesWithMerge(newState, true)
            onStopChange()
        }
        closeBorderMenu()
    }

    /**
     * Results are forwarded to the current child screen, such as the fill screen picking a
     * texture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Does nothing until the bottom bar exists, or when the current bar has no redo button, as
     * with the border-mode bar.
     */
    fun updateRedoControl(isEnabled: Boolean) {
        if (isBottomBarInitialized()) {
            val btn: ImageView? = bottomBar.findViewById(R.id.bottom_bar_redo)
            btn?.isEnabled = isEnabled
        }
    }

    /**
     * Same guard as updateRedoControl, for the undo button.
     */
    fun updateUndoControl(isEnabled: Boolean) {
        if (isBottomBarInitialized()) {
            val btn: ImageView? = bottomBar.findViewById(R.id.bottom_bar_undo)
            btn?.isEnabled = isEnabled
        }
    }
}
