/*
 * Runs the editing panel for a selected text layer: typing through a soft keyboard, a main menu
 * for creating text, an operations menu of styling tools, inline slider and list editors, and
 * full-screen child option fragments. Two integers hold the navigation state: mainCategory picks
 * the top-level screen and editCategory picks the open sub-editor, and the back, apply and click
 * handlers branch on them. Two cookies, oldState and newState, hold the committed baseline and the
 * live values, which drive the reset buttons and the commit on close. Edits are wrapped in
 * onStartChange/onStopChange pairs. Listener callbacks come from the host context in onAttach and
 * are released in onDestroyView. onCreate reads the intent extras before onViewCreated builds the
 * adapters that depend on them.
 */
package com.ixlevia.photostudio.visual.fragment

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.getSelectExtension
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.awaitKeyboardShow
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.data.TextPath
import com.ixlevia.photostudio.utils.AdsManager
import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.FragmentManagerUtils
import com.ixlevia.photostudio.utils.RecyclerLayoutUtils
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextCookieCache
import com.ixlevia.photostudio.utils.TextMaskRegistry
import com.ixlevia.photostudio.visual.activities.TextEditorActivity
import com.ixlevia.photostudio.visual.activities.TextEditorActivity.SingleOptionSetup
import com.ixlevia.photostudio.visual.activities.TextEditorActivity.StartWithOption
import app.dalrotec.list.MainMenuAdapter
import app.miniature.TintedIconItem
import com.ixlevia.photostudio.visual.adapters.viewholders.MainMenuAdapterItem
import com.ixlevia.photostudio.visual.adapters.viewholders.RoundCornerImageItem
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.EditTextBottomBar
import com.ixlevia.photostudio.visual.components.ReadyTextDialog
import com.ixlevia.photostudio.visual.components.CustomScrollBarGroup
import com.ixlevia.photostudio.visual.components.TextComponent
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.visual.components.TextStylesDialog
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.vdurmont.emoji.EmojiParser
import app.context.StudioLib
import app.listeners.ApplyPressedListener
import app.listeners.CustomScrollBarListener as BackPressHandler
import app.listeners.BottomBarHeightProvider
import app.listeners.RemoveLayerListener
import app.listeners.LayersTouchListener
import app.listeners.TextEditListener
import app.listeners.StateListener
import app.listeners.TextClickListener
import app.listeners.TextCookieListener
import app.listeners.TextOutsideClickListener
import app.listeners.TextScaleListener
import app.listeners.TextStyleListener
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the host for every text sub-editor. It is the component's click, scale, style and
 * outside-click listener while a text layer is selected, and it is the edit field's editor-action
 * and back listener while the keyboard is open. Child option fragments sit in R.id.fragment_layout
 * on top of it. When one is shown, this fragment's own recycler container and bottom bar are
 * hidden until onCloseChildFragment or showRecyclerViewParent brings them back.
 */
class TextOptionsFragment : BaseOptionsFragmentWithRecyclerView<TextComponent>(), TextView.OnEditorActionListener,
    CustomEditText.OnBackPressedListener, ReadyTextDialog.ReadyTextDialogListener,
    TextStylesDialog.TextStylesDialogListener, TextClickListener, TextStyleListener, StateListener, TextScaleListener,
    TextOutsideClickListener, BottomBarHeightProvider {

    /**
     * Entry menu shown while mainCategory is 0 (enter text, styled text, ready text, and so on).
     * setupAdapters prunes its items according to the launch mode.
     */
    private lateinit var mainMenuAdapter: MainMenuAdapter
    /**
     * Styling tools shown while mainCategory is MAIN_OPERATIONS. Individual items are added and
     * removed at run time as line count, vertical mode and text path change.
     */
    internal lateinit var operationsAdapter: MainMenuAdapter
    private lateinit var recyclerViewContainer: ViewGroup
    /**
     * Present only when fillBottomBar added a vertical-text button, which it does only for text
     * with no path and a non-SVG draw type. Otherwise it keeps the view from an earlier bar build,
     * or null.
     */
    private var verticalTextButton: View? = null
    private var deleteButton: View? = null
    /**
     * Baseline cookie. The inline editors compare against it to enable their reset buttons, and
     * the close methods copy the live value into it to commit.
     */
    private val oldState = TextCookie()
    /**
     * Live cookie holding the values currently applied through sliders, mask picks and gestures.
     */
    private val newState = TextCookie()
    private var resetBtn: View? = null
    private var editTextBottomBar: EditTextBottomBar? = null
    private var editText: CustomEditText? = null
    private var scrollBarContainer: CustomScrollBarGroup? = null
    /**
     * Set when the styled-text entry is clicked. The forward button consumes it once to open the
     * styles dialog, and showStylesDialog also clears it.
     */
    private var showStyleSelection = false
    /**
     * Top-level screen: 0 for the main menu, or TEXT_INPUT, READY_TEXT_DIALOG, TEXT_STYLES_DIALOG
     * or MAIN_OPERATIONS.
     */
    private var mainCategory = 0
    /**
     * Open sub-editor, or 0 for none. The inline editors are LINE_SPACING, LETTER_SPACING,
     * TEXT_SIZE, MASK and TRANSFORM. The other codes mark a child option fragment.
     */
    private var editCategory = 0
    private lateinit var singleOptionSetup: SingleOptionSetup
    private lateinit var startWithOption: StartWithOption
    /**
     * True right after a new layer has been requested. On the next keyboard close or styles-dialog
     * forward it becomes a REMOVE/ADD history pair for non-empty text, or the removal of the layer
     * for empty text, and is then cleared.
     */
    private var onNewTextAdded = false
    private var showUndoRedo = true
    private var showAddButton = true
    private var showRemoveButton = true
    /**
     * Read from arguments only on first creation. The first onNewComponentSelected consumes it and
     * sets it back to false.
     */
    private var forceShowKeyboard = false
    /**
     * In mask mode, limits the automatic fitToScreen to the first keyboard close. It is cleared
     * again when a component with empty text is selected.
     */
    private var fit2ScreenApplied = false
    private var onRemoveSelectedLayerListener: RemoveLayerListener? = null
    private var textOptionsFragmentListener: TextCookieListener? = null
    private var undoRedoListener: TextEditListener? = null
    private var isMaskMode = false
    private var isTextPreset = false
    /**
     * When false, an empty text layer is kept instead of being removed on back, apply or keyboard
     * close.
     */
    private var callRemoveEmptyTextOnBackPress = true
    /**
     * One-shot flag set from outside. The next onEnterTextClick uses the saved style for an empty
     * component and then clears the flag.
     */
    private var loadTextStyleFromSettings = false
    private var disableTransform = false
    private var disableNotSelectedLayersTouches = false
    private var onLayersTouchEnabled: LayersTouchListener? = null

    /**
     * Mask picker. Its single ItemAdapter is created lazily by setupMaskAdapter at index 0, and
     * showMaskMenu checks that slot to decide whether setup is still needed.
     */
    private val maskFastAdapter = FastAdapter<IItem<out RecyclerView.ViewHolder>>()
    /**
     * Holds the transform items. openTransformMenu replaces its contents on every opening, so the
     * list follows the current multiline and vertical state.
     */
    private val transformItemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
    private val transformFastAdapter = FastAdapter.with(transformItemAdapter)

    private var softKeyboardStateWatcher: SoftKeyboardWatcher? = null

    /**
     * Intent extras must be read here, before onViewCreated, because setupAdapters and several
     * click paths read isMaskMode, singleOptionSetup and startWithOption.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntentExtras()
    }

    /**
     * Total height of the action bar plus the text-field bar above it. When editTextBottomBar is
     * null it counts as 0, so a bar 120 px tall gives 120.
     */
    override fun getBottomBarHeight(): Int {
        val bottomEditTextBarHeight = editTextBottomBar?.height ?: 0
        return getBottomBar().height + bottomEditTextBarHeight
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.text_options_fragment, container, false)
    }

    /**
     * Reads the display flags from arguments and builds the adapters, then hides the root view.
     * onNewComponentSelected makes it visible, and it is called here only on first creation. On a
     * restore the view stays hidden until the selection callback runs again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Comparing with != false makes a missing or non-Boolean value count as true. Undo/redo,
        // the remove button and empty-text removal therefore default to on, while add button,
        // layer-touch disabling, keyboard forcing and preset mode default to off.
        showUndoRedo = arguments?.let { it[ARG_SHOW_UNDO_REDO] as? Boolean } != false
        showAddButton = arguments?.let { it[ARG_SHOW_ADD_BUTTON] as? Boolean } ?: false
        showRemoveButton = arguments?.let { it[ARG_SHOW_REMOVE_BUTTON] as? Boolean } != false
        callRemoveEmptyTextOnBackPress = arguments?.let { it[ARG_CALL_REMOVE_EMPTY_TEXT_ON_BACK_PRESS] as? Boolean } != false
        disableNotSelectedLayersTouches = arguments?.let { it[DISABLE_NOT_SELECTED_LAYERS_TOUCHES] as? Boolean } ?: false
        // Skipped on restore, so recreation does not force the keyboard again or re-run the preset
        // handling.
        if (savedInstanceState == null) {
            forceShowKeyboard = arguments?.let { it[ARG_FORCE_SHOW_KEYBOARD] as? Boolean } ?: false
            isTextPreset = arguments?.let { it[ARG_IS_TEXT_PRESET] as? Boolean } ?: false
        }
        editTextBottomBar = view.findViewById(R.id.edit_text_bottom_bar)
        editTextBottomBar?.setOnClickListener(this)
        recyclerViewContainer = view.findViewById(R.id.recycler_view_container)
        // A vertical strip in landscape and a horizontal strip in portrait, with the same item
        // spacing.
        if (StudioLib.isLandscape()) {
            RecyclerLayoutUtils.setupVertical(recyclerView, resources.getDimensionPixelSize(R.dimen.miniature_spacing))
        } else {
            RecyclerLayoutUtils.setupHorizontal(recyclerView, resources.getDimensionPixelSize(R.dimen.miniature_spacing))
        }
        setupAdapters()
        view.visibility = View.GONE
        if (savedInstanceState == null) {
            onNewComponentSelected()
        }
        // With this option, touches on other layers stay blocked for the whole life of the view.
        // onDestroyView turns them back on.
        if (disableNotSelectedLayersTouches && getComponent() != null) {
            onLayersTouchEnabled?.setLayersTouchEnabled(false)
        }
    }

    /**
     * Closing the keyboard on pause goes through the full close path, so the edit is committed.
     * The !! requires a selected component whenever the edit field exists.
     */
    override fun onPause() {
        super.onPause()
        if (editText != null) {
            hideKeyboard(getComponent()!!)
        }
    }

    /**
     * Returns false when the press was handled inside this fragment and true when the caller may
     * go on, for example to close the editor. It checks the open keyboard first, then a child
     * fragment, then its own menus.
     */
    override fun onBackPressed(): Boolean {
        if (editText != null) {
            onEditTextBackPressed()
            return false
        }

        // Child back handler
        val childFragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        // A child returning true means it is finished. The child is then removed, and this
        // fragment's menus come back once the back stack is empty.
        if (childFragment != null && childFragment is BackPressHandler) {
            val isConsumed = childFragment.onBackPressed()
            if (isConsumed) {
                // In single-option mode with an empty back stack the child is the whole editor, so
                // true is returned and the child stays in place while the caller closes.
                if (isSingleOptionSetup() && childFragmentManager.backStackEntryCount == 0) {
                    return true
                }
                FragmentManagerUtils.removeFragment(childFragmentManager, childFragment)
                if (childFragmentManager.backStackEntryCount < 1) {
                    onCloseChildFragment()
                }
                refreshState()
            }
            return false
        }

        // Own menus back handler
        when (mainCategory) {
            // On the main menu, text leads back to the operations menu. Empty text removes the
            // layer, passing whether the baseline had text. If removal is disabled and the text is
            // empty, control falls through to return true.
            0 -> if (getComponent() != null) {
                val textLength = getComponent()!!.text?.length ?: 0
                if (textLength > 0) {
                    showOperationsMenu()
                    return false
                } else if (callRemoveEmptyTextOnBackPress) {
                    onRemoveSelectedLayerListener?.let {
                        val wasTextAdded = oldState.text.length > 0
                        it.onRemoveLayer(wasTextAdded)
                    }
                    return false
                }
            }

            // Back closes an open inline editor. Only TEXT_SIZE reverts its value first, through
            // resetTextSize. The other editors keep the live value, because the close methods copy
            // it into oldState.
            MAIN_OPERATIONS -> when (editCategory) {
                LINE_SPACING -> {
                    closeLineSpacingMenu()
                    return false
                }

                MASK -> {
                    closeMaskMenu()
                    return false
                }

                LETTER_SPACING -> {
                    closeLetterSpacingMenu()
                    return false
                }

                TEXT_SIZE -> {
                    resetTextSize()
                    closeTextSizeMenu()
                    return false
                }

                TRANSFORM -> {
                    closeTransformMenu()
                    return false
                }
                else -> {
                    // Operations menu with no inline editor open: an empty layer is removed when
                    // allowed, and otherwise true lets the caller continue.
                    if ((getComponent()?.text?.length ?: 0) == 0 && callRemoveEmptyTextOnBackPress) {
                        val wasTextAdded = oldState.text.length > 0
                        onRemoveSelectedLayerListener?.onRemoveLayer(wasTextAdded)
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Same routing as back, but it commits. A child fragment is closed and the state is re-read
     * from the component, or, in single-option mode with no back stack, the press goes to the
     * activity. Inline editors close and keep their values. The main menu with a component goes to
     * the operations menu or removes an empty layer and returns. Every other case reaches the
     * activity's apply.
     */
    override fun onApplyPressed() {
        val childFragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (childFragment != null) {
            if (isSingleOptionSetup() && childFragmentManager.backStackEntryCount == 0) {
                (activity as? ApplyPressedListener)?.onApplyPressed()
                return
            }
            FragmentManagerUtils.removeFragment(childFragmentManager, childFragment)
            onCloseChildFragment()
            refreshState()
        } else {
            when (editCategory) {
                LINE_SPACING -> {
                    closeLineSpacingMenu()
                    return
                }

                MASK -> {
                    closeMaskMenu()
                    return
                }

                LETTER_SPACING -> {
                    closeLetterSpacingMenu()
                    return
                }

                TEXT_SIZE -> {
                    closeTextSizeMenu()
                    return
                }

                TRANSFORM -> {
                    closeTransformMenu()
                    return
                }
            }
            when (mainCategory) {
                0 -> {
                    if (getComponent() != null) {
                        val textLength = getComponent()!!.text?.length ?: 0
                        if (textLength > 0) {
                            showOperationsMenu()
                        } else if (callRemoveEmptyTextOnBackPress) {
                            onRemoveSelectedLayerListener?.let {
                                val wasTextAdded = oldState.text.length > 0
                                it.onRemoveLayer(wasTextAdded)
                            }
                        }
                        return
                    }
                }

                // Leaving the operations menu with text (not in mask mode) saves fill colour,
                // texture, gradient and font. loadTextStyleFromSettings reads these same four keys
                // to style the next new text.
                MAIN_OPERATIONS -> {
                    if (getComponent() != null) {
                        val textLength = getComponent()!!.text?.length ?: 0
                        if (textLength > 0 && !isMaskMode) {
                            val settings = StudioLib.getSettings()
                            settings.putInt("TEXT_EDITOR_FILL_COLOR", getComponent()!!.fillColorWithAlpha)
                            settings.putInt("TEXT_EDITOR_FILL_TEXTURE", getComponent()!!.textureId)
                            settings.putInt("TEXT_EDITOR_FILL_GRADIENT", getComponent()!!.gradientId)
                            settings.putInt("TEXT_EDITOR_FONT_ID", getComponent()!!.fontId)
                        }
                    }
                }
            }
            (activity as? ApplyPressedListener)?.onApplyPressed()
        }
    }

    /**
     * Each listener is taken from the host context only when it implements that interface. A host
     * missing one turns those calls into no-ops through the ?. calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        softKeyboardStateWatcher = SoftKeyboardWatcher(requireActivity())
        if (context is RemoveLayerListener) {
            onRemoveSelectedLayerListener = context
        }
        if (context is TextCookieListener) {
            textOptionsFragmentListener = context
        }
        if (context is TextEditListener) {
            undoRedoListener = context
        }
        if (context is LayersTouchListener) {
            onLayersTouchEnabled = context
        }
    }

    /**
     * The view is going away, so the keyboard is closed without animation and the component is
     * detached from this fragment. Its text-click listener goes back to the host context when the
     * host implements it. The adapters lose their listeners, and layer touches are restored if
     * they were disabled at creation.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideKeyboardOnDetach()
        getComponent()?.let {
            val textClickListener = if (context is TextClickListener) context as TextClickListener else null
            it.setTextClickListener(textClickListener)
            it.setTextOutsideClickListener(null)
            it.setTextScaleListener(null)
            it.setTextStyleListener(null)
        }
        mainMenuAdapter.clearListener()
        operationsAdapter.clearListener()
        recyclerView.adapter = null
        onRemoveSelectedLayerListener = null
        textOptionsFragmentListener = null
        undoRedoListener = null
        if (disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(true)
        }
        onLayersTouchEnabled = null
    }

    // Bottom bar click listeners
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.verticalTextButton -> switchVerticalMode()
            R.id.bottom_bar_apply_button -> onApplyPressed()
            R.id.bottom_bar_forward_button -> {
                // When a styles dialog or start option follows, applyToAllText is false, so the
                // keyboard close skips the operations menu and the preset default text. In
                // single-option mode the option opens only when text was typed.
                hideKeyboard(getComponent(), !showStyleSelection && !isStartWithOption())
                if (isSingleOptionSetup()) {
                    val textLength = getComponent()?.text?.length ?: 0
                    if (textLength > 0) {
                        openSingleOption()
                    }
                } else {
                    if (editCategory == TEXT_SIZE) {
                        closeTextSizeMenu()
                    }
                    // In mask mode the styles dialog is never offered, and a pending start option
                    // runs instead.
                    if (showStyleSelection && !isMaskMode) {
                        showStyleSelection = false
                        showStylesDialog(arguments?.let { it[ARG_SHOW_BLUR_OPTION] as? Boolean } ?: false)
                    } else if (isStartWithOption()) {
                        startWithOption()
                    }
                }
            }
            R.id.bottom_bar_reset_button -> onResetButtonClick()
            R.id.bottom_bar_reset_and_close_button,
            R.id.bottom_bar_cross_button -> onCrossButtonClick()
            // Deletion from the bar always reports that the layer had text.
            R.id.bottom_bar_delete_button -> onRemoveSelectedLayerListener?.onRemoveLayer(true)
            R.id.textRegisterButton -> onTextRegisterClick()
            // Both flip buttons act only inside the mask editor. They toggle the mask's flip, not
            // the text's, inside a history bracket.
            R.id.bottom_bar_flip_horizontal -> if (editCategory == MASK) {
                onStartChange()
                getComponent()?.let { it.setMaskFlipHorizontal(!it.isMaskFlipHorizontal) }
                onStopChange()
            }
            R.id.bottom_bar_flip_vertical -> if (editCategory == MASK) {
                onStartChange()
                getComponent()?.let { it.setMaskFlipVertical(!it.isMaskFlipVertical) }
                onStopChange()
            }
            // Undo maps to onTextEditReset and redo to onTextEditApply on the host.
            R.id.bottom_bar_undo -> undoRedoListener?.onTextEditReset()
            R.id.bottom_bar_redo -> undoRedoListener?.onTextEditApply()
            R.id.bottom_bar_clone_button -> cloneTextView()
            R.id.bottom_bar_transform -> openTransformMenu()
        }
    }

    /**
     * Results are passed on to whichever child option fragment is showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onFontAlignmentChanged(enabled: Boolean) {
        setTextAlignmentMenuVisible(enabled)
    }

    override fun onLineSpacingChanged(enabled: Boolean) {
        setLineSpacingMenuVisible(enabled)
    }

    /**
     * The bottom bar may not exist yet, and the undo button may be absent when undo/redo is
     * hidden. Both cases are skipped.
     */
    fun updateUndoControl(enabled: Boolean) {
        if (isBottomBarInitialized) {
            getBottomBar().findViewById<ImageView>(R.id.bottom_bar_undo)?.isEnabled = enabled
        }
    }

    fun updateRedoControl(enabled: Boolean) {
        if (isBottomBarInitialized) {
            getBottomBar().findViewById<ImageView>(R.id.bottom_bar_redo)?.isEnabled = enabled
        }
    }

    /**
     * With text present, leaving the ready-text dialog goes to the operations menu. Otherwise the
     * main menu is rebuilt, dropping the ready-text entry if the cache has emptied. The !! on text
     * requires the component's text to be non-null.
     */
    override fun onReadyTextDialogBack() {
        mainCategory = 0
        if (getComponent() != null && getComponent()!!.text!!.length != 0) {
            onTextStylesDialogBack(false)
            return
        }
        if (TextCookieCache.getInstance().isEmpty()) {
            mainMenuAdapter.removeItem(R.id.ready_text)
        }
        recyclerView.adapter = mainMenuAdapter
        fillBottomBarWithApply()
    }

    override fun onReadyTextDialogForward(cookie: TextCookie?) {
        onTextStylesDialogForward(cookie, true)
    }

    /**
     * If no layer exists yet, a blank one is requested first. The !! below requires the host to
     * have selected it during that call. A new layer with text records a REMOVE/ADD pair so that
     * undo removes it. For an existing layer the StyleTextLayer is marked not ready. A chosen
     * cookie becomes both the baseline and the live state inside one COMMON bracket, and
     * checkApplyToAll decides whether scale factor and path are reset.
     */
    override fun onTextStylesDialogForward(cookie: TextCookie?, checkApplyToAll: Boolean) {
        if (getComponent() == null) {
            onNewTextAdded = true
            textOptionsFragmentListener?.onTextCookieApplied(null)
        }
        if (TextCookieCache.getInstance().isEmpty()) {
            mainMenuAdapter.removeItem(R.id.ready_text)
        }
        showOperationsMenu()
        if (onNewTextAdded) {
            onNewTextAdded = false
            val textLength = getComponent()!!.text?.length ?: 0
            if (textLength > 0) {
                onStartChange("REMOVE")
                onStopChange("ADD")
            }
        } else {
            (selectedLayerProvider?.layer as? StyleTextLayer<*>)?.isReady = false
        }
        if (cookie != null) {
            onStartChange("COMMON")
            oldState.copyFrom(cookie)
            newState.copyFrom(cookie)
            restoreState(newState, checkApplyToAll)
            setVerticalTextButtonSelected(cookie.isVertical)
            onStopChange("COMMON")
        }
        // Any pending start option is run once after the dialog closes.
        startWithOption()
    }

    /**
     * Back from the styles dialog returns to wherever it was opened from: the keyboard if it came
     * from text input, and the operations menu otherwise.
     */
    override fun onTextStylesDialogBack(cameFromEditText: Boolean) {
        if (TextCookieCache.getInstance().isEmpty()) {
            mainMenuAdapter.removeItem(R.id.ready_text)
        }
        if (cameFromEditText) {
            showKeyboard()
        } else {
            showOperationsMenu()
        }
    }

    /**
     * Detaches the outgoing component and turns off its selection, cursor and touches. If an
     * inline slider or the mask editor is open, it is closed without committing: mask mode ends,
     * the highlight is cleared and editCategory goes to 0. TRANSFORM and child-fragment categories
     * are left as they are.
     */
    override fun onOldComponentDeselected() {
        getComponent()?.let {
            it.setTextClickListener(if (context is TextClickListener) context as TextClickListener else null)
            it.setTextOutsideClickListener(null)
            it.setTextScaleListener(null)
            it.setTextStyleListener(null)
            it.setSelectionEnabled(false)
            it.setEditingFlag(false)
            it.setCursorVisible(false)
            it.clearTouch()
            when (editCategory) {
                LINE_SPACING, LETTER_SPACING, MASK, TEXT_SIZE -> {
                    if (editCategory == MASK) {
                        it.setMaskMode(false)
                        it.setTouchEnabled(true)
                    }
                    operationsAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
                    editCategory = 0
                }
            }
        }
    }

    /**
     * Wires the new component and removes any child option fragment, then picks the first screen.
     * Text present and no forcing: an open keyboard is closed for the previous component, a ready
     * StyleTextLayer opens the keyboard, and anything else shows the operations menu. Empty text
     * or forcing: the main menu is shown when it has more than one item. Otherwise the keyboard
     * opens after 300 ms.
     */
    override fun onNewComponentSelected() {
        view?.visibility = View.VISIBLE
        val oldComponent = getComponent()
        val newComponent = selectedComponentProvider?.getSelectedComponent() as? TextComponent
        newComponent?.let { component ->
            component.setRectChangeListener { _ ->
                val cookie = component.cookie
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
            }
            component.setTextClickListener(this)
            component.setTextOutsideClickListener(this)
            component.setTextScaleListener(this)
            component.setTextStyleListener(this)
            // A non-editable component puts the host back into its editing state straight away.
            if (!component.isEditable) {
                textOptionsFragmentListener?.setTextEditing(true)
            }
        }
        setComponent(newComponent)
        val childFragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (childFragment is BaseOptionsFragment<*>) {
            FragmentManagerUtils.removeFragment(childFragmentManager, childFragment)
            showRecyclerViewParent()
        } else {
            recyclerViewContainer.visibility = View.VISIBLE
        }

        val selectedLayer = selectedLayerProvider?.layer as? StyleTextLayer<*>

        if (getComponent() != null) {
            val isTextEmpty = getComponent()?.text?.length == 0
            if (!isTextEmpty && !forceShowKeyboard) {
                if (editText != null) {
                    hideKeyboard(oldComponent ?: getComponent())
                    return
                }
                if (selectedLayer != null && selectedLayer.isReady) {
                    showKeyboard()
                    return
                }
                showOperationsMenu()
                return
            }
        }

        // The main menu is skipped when it has been pruned to one item. The keyboard then opens
        // directly, which is also what a forced keyboard with a component does.
        if (!forceShowKeyboard || getComponent() == null) {
            if (mainMenuAdapter.itemCount != 1) {
                mainCategory = 0
                recyclerView.adapter = mainMenuAdapter
                fillBottomBarWithApply()
                return
            }
        }

        // Empty text in mask mode allows one more fitToScreen on the next keyboard close.
        if (isMaskMode && getComponent()?.text?.length == 0) {
            fit2ScreenApplied = false
        }
        forceShowKeyboard = false
        showKeyboard(300)
    }

    /**
     * Before a new item runs, any open slider editor other than the clicked one is closed and its
     * value committed. The else-if chain closes at most one. onStartChange is called for every
     * click before dispatch, and the method always returns false.
     */
    override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>, v: View, position: Int, id: Long): Boolean {
        if (id.toInt() != R.id.text_editor_letter_spacing && editCategory == LETTER_SPACING) {
            closeLetterSpacingMenu()
        } else if (id.toInt() != R.id.text_editor_line_spacing && editCategory == LINE_SPACING) {
            closeLineSpacingMenu()
        } else if (id.toInt() != R.id.menu_text_size && editCategory == TEXT_SIZE) {
            closeTextSizeMenu()
            fillBottomBar()
        }
        onStartChange()
        if (id.toInt() == R.id.enter_text || id.toInt() == R.id.enter_style_text) {
            showStyleSelection = id.toInt() == R.id.enter_style_text
            onEnterTextClick()
        } else if (id.toInt() == R.id.edit_text) {
            // With a one-item main menu the edit entry goes straight to the keyboard. Otherwise it
            // returns to the main menu.
            if (mainMenuAdapter.itemCount == 1) {
                showKeyboard()
            } else {
                mainCategory = 0
                recyclerView.adapter = mainMenuAdapter
                if (TextCookieCache.getInstance().isEmpty()) {
                    mainMenuAdapter.removeItem(R.id.ready_text)
                }
                fillBottomBarWithApply()
            }
        } else if (id.toInt() == R.id.text_editor_add_text) {
            onAddNewText()
        } else if (id.toInt() == R.id.ready_text) {
            showReadyTextDialog(true)
        } else if (id.toInt() == R.id.text_editor_styles) {
            showStylesDialog(arguments?.let { it[ARG_SHOW_BLUR_OPTION] as? Boolean } ?: false)
        } else if (id.toInt() == R.id.text_editor_color) {
            showFillOptions()
        } else if (id.toInt() == R.id.menu_text_size) {
            onTextSizeClick()
        } else if (id.toInt() == R.id.font) {
            showFontsList()
        } else if (id.toInt() == R.id.text_editor_background) {
            showBackgroundOptions()
        } else if (id.toInt() == R.id.text_editor_border) {
            showBorderOptions()
        } else if (id.toInt() == R.id.text_editor_shadow) {
            showShadowOptions()
        } else if (id.toInt() == R.id.text_editor_mask) {
            showMaskMenu()
        } else if (id.toInt() == R.id.text_editor_line_spacing) {
            onLineSpacingClick()
        } else if (id.toInt() == R.id.text_editor_letter_spacing) {
            onLetterSpacingClick()
        } else if (id.toInt() == R.id.text_editor_glow) {
            showGlowOptions()
        } else if (id.toInt() == R.id.text_editor_path) {
            showPathOptions()
        } else if (id.toInt() == R.id.text_editor_mirror) {
            showMirrorOptions()
        } else {
            // Ids not handled here are passed to the panel manager.
            StudioLib.getPanelManager()?.onClick(v)
        }

        return false
    }

    override fun onTextDoubleClick() {
        showKeyboard()
    }

    /**
     * Only a centered text closes the keyboard on an outside tap.
     */
    override fun onTextOutsideClick() {
        val textComponent = getComponent()
        if (textComponent?.isCentered == true) {
            hideKeyboard(getComponent()!!)
        }
    }

    /**
     * Gesture scaling updates the live cookie. The slider is moved only when the text-size slider
     * is the one showing, because fillBottomBarWithScroll tags the scroll bar with the menu id.
     */
    override fun onTextScaleChanged(textScale: Float, textSize: Float) {
        newState.setScaleFactor(textScale)
        if (scrollBarContainer?.id == R.id.menu_text_size) {
            scrollBarContainer?.setValueByIndex(textSize)
        }
    }

    override fun onTextChanged() {
        updateRegisterButton()
    }

    /**
     * Slider positions become cookie values. Letter spacing goes through seekToScale(progress +
     * 50) and line spacing through seekToSize(progress). For text size, the size is progress + 50,
     * so progress 10 gives 60. It is applied only when it changes, and the font size is stored as
     * scale divided by baseScale.
     */
    override fun onValueChanged(scrollBar: CustomScrollBar) {
        when (scrollBar.id) {
            R.id.menu_letter_spacing -> {
                newState.setLetterSpacingMultiplier((BaseTextComponent.seekToScale(scrollBar.progress + 50)))
                getComponent()?.setLetterSpacingValue(newState.letterSpacingMultiplier, true)
            }
            R.id.menu_line_spacing -> {
                newState.setLineSpacingMultiplier(BaseTextComponent.seekToSize(scrollBar.progress))
                getComponent()?.setLineSpacingValue(newState.lineSpacingMultiplier, true)
            }
            R.id.menu_text_size -> {
                getComponent()?.let { textComponent ->
                    val newTextSize = (scrollBar.progress + 50).toFloat()
                    if (newTextSize != textComponent.textSizeValue) {
                        textComponent.setTextSizeValue(newTextSize)
                        newState.setFontSize(textComponent.scale / textComponent.baseScale)
                    }
                }
            }
        }
        updateResetBtn(editCategory)
    }

    /**
     * Each slider drag is one history bracket, opened here and closed in onStopTrackingTouch.
     */
    override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
        onStartChange()
        super.onStartTrackingTouch(scrollBar)
    }

    override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
        super.onStopTrackingTouch(scrollBar)
        onStopChange()
    }

    override fun onStateChanged() {
        refreshState()
    }

    /**
     * The IME Done action closes the keyboard and consumes the event.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(getComponent())
            return true
        }
        return false
    }

    /**
     * In single-option mode, backing out of empty text discards changes and finishes a
     * TextEditorActivity host. In every other case the keyboard is closed and the single option or
     * start option is opened.
     */
    override fun onEditTextBackPressed() {
        if (isSingleOptionSetup()) {
            if (getComponent()?.text?.length == 0) {
                val activity = activity
                if (activity is TextEditorActivity) {
                    activity.discardChanges()
                    activity.finish()
                }
                return
            }
        }
        if (editText != null) {
            hideKeyboard(getComponent())
        }
        if (isSingleOptionSetup()) {
            openSingleOption()
        } else if (isStartWithOption()) {
            startWithOption()
        }
    }

    /**
     * Opens the operations menu and then the option requested at launch. Resetting to NONE
     * afterwards makes this happen once. FONT_PACK takes the pack id from the activity intent,
     * defaulting to -1.
     */
    private fun startWithOption() {
        showOperationsMenu()
        when (startWithOption) {
            StartWithOption.MIRROR -> {
                showMirrorOptions()
            }
            StartWithOption.MASK -> {
                val position = operationsAdapter.getPositionOf(R.id.text_editor_mask)
                // getPositionOf returns -1 when the mask item is not in the operations list.
                if (position > -1) {
                    recyclerView.scrollToPosition(position)
                }
                // The mask editor needs the action bar rather than the text-field bar, which may
                // still be visible here.
                editTextBottomBar?.visibility = View.GONE
                getBottomBar().visibility = View.VISIBLE
                showMaskMenu()
            }
            StartWithOption.PATH -> {
                showPathOptions()
            }
            StartWithOption.TEXT_STYLES -> {
                showStylesDialog(arguments?.let { it[ARG_SHOW_BLUR_OPTION] as? Boolean } ?: false)
            }
            StartWithOption.FONT_PACK -> {
                showFontsList(requireActivity().intent.getIntExtra("SELECTED_PACK_ID", -1))
            }
            else -> {}
        }
        startWithOption = StartWithOption.NONE
    }

    private fun isSingleOptionSetup(): Boolean {
        return singleOptionSetup != SingleOptionSetup.NONE
    }

    private fun isStartWithOption(): Boolean {
        return startWithOption != StartWithOption.NONE
    }

    /**
     * Closing commits: the live multiplier becomes the baseline, the item highlight is cleared and
     * the standard bar is rebuilt. closeLetterSpacingMenu and closeTextSizeMenu follow the same
     * steps.
     */
    private fun closeLineSpacingMenu() {
        oldState.setLineSpacingMultiplier(newState.lineSpacingMultiplier)
        editCategory = 0
        operationsAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
        fillBottomBar()
    }

    private fun closeLetterSpacingMenu() {
        oldState.setLetterSpacingMultiplier(newState.letterSpacingMultiplier)
        editCategory = 0
        operationsAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
        fillBottomBar()
    }

    /**
     * Puts back the operations list and the scroll position saved by openTransformMenu.
     */
    private fun closeTransformMenu() {
        editCategory = 0
        recyclerView.adapter = operationsAdapter
        fillBottomBar()
        restoreRecyclerViewScrollState()
    }

    private fun closeTextSizeMenu() {
        oldState.setFontSize(newState.fontSize)
        editCategory = 0
        operationsAdapter.setSelectedPosition(RecyclerView.NO_POSITION)
        fillBottomBar()
    }

    /**
     * Pattern shared by every child option: record the category, tell the host that editing is
     * off, hide this fragment's list and bar, and add the child. onCloseChildFragment undoes the
     * first three steps.
     */
    private fun showPathOptions() {
        editCategory = PATH
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextPathOptionsFragment.newInstance(), "TextPathOptionsFragment",
        )
    }

    private fun showGlowOptions() {
        editCategory = GLOW
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextGlowOptionsFragment.newInstance(), "TextGlowOptionsFragment",
        )
    }

    /**
     * Toggles the letter-spacing slider. Opening it seeds the slider from the live multiplier and
     * sets the reset button. A second click closes and commits.
     */
    private fun onLetterSpacingClick() {
        if (editCategory != LETTER_SPACING) {
            editCategory = LETTER_SPACING
            operationsAdapter.setSelectedPosition(R.id.text_editor_letter_spacing)
            fillBottomBarWithScroll(
                R.id.menu_letter_spacing,
                BaseTextComponent.scaleToSeek(newState.letterSpacingMultiplier).toFloat(),
            )
            updateResetBtn(editCategory)
        } else {
            closeLetterSpacingMenu()
        }
    }

    private fun onLineSpacingClick() {
        if (editCategory != LINE_SPACING) {
            editCategory = LINE_SPACING
            operationsAdapter.setSelectedPosition(R.id.text_editor_line_spacing)
            fillBottomBarWithScroll(
                R.id.menu_line_spacing,
                BaseTextComponent.sizeToSeek(newState.lineSpacingMultiplier).toFloat(),
            )
            updateResetBtn(editCategory)
        } else {
            closeLineSpacingMenu()
        }
    }

    /**
     * Opening the text-size slider snapshots the font size and scale factor into the baseline.
     * resetTextSize restores that snapshot on reset or back.
     */
    private fun onTextSizeClick() {
        if (editCategory != TEXT_SIZE) {
            oldState.setFontSize(newState.fontSize)
            oldState.setScaleFactor(newState.scaleFactor)
            editCategory = TEXT_SIZE
            operationsAdapter.setSelectedPosition(R.id.menu_text_size)
            // The !! requires a selected component, since the slider starts at its current size.
            fillBottomBarWithScroll(R.id.menu_text_size, getComponent()!!.textSizeValue)
            updateResetBtn(editCategory)
        } else {
            closeTextSizeMenu()
        }
    }

    private fun showBorderOptions() {
        editCategory = BORDER
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextBorderOptionsFragment.newInstance(), "TextBorderOptionsFragment",
        )
    }

    private fun showBackgroundOptions() {
        editCategory = BACKGROUND
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextBackgroundOptionsFragment.newInstance(arguments?.let { it[ARG_SHOW_BLUR_OPTION] as? Boolean } ?: false),
            "TextBackgroundOptionsFragment",
        )
    }

    private fun showShadowOptions() {
        editCategory = SHADOW
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextShadowOptionsFragment.newInstance(), "TextShadowOptionsFragment",
        )
    }

    private fun showMirrorOptions() {
        editCategory = MIRROR
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextMirrorOptionsFragment.newInstance(), "TextMirrorOptionsFragment",
        )
    }

    private fun showFillOptions() {
        editCategory = FILL
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextFillOptionsFragment.newInstance(), "TextFillOptionsFragment",
        )
    }

    /**
     * Unlike the other options, it leaves editCategory unchanged. packId 0 is the default when no
     * pack is requested.
     */
    private fun showFontsList(packId: Int = 0) {
        textOptionsFragmentListener?.setTextEditing(false)
        hideRecyclerViewParent()
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            TextFontsListFragment.newInstance(packId), "TextFontsListFragment",
        )
    }

    private fun showRecyclerViewParent() {
        recyclerViewContainer.visibility = View.VISIBLE
        getBottomBar().visibility = View.VISIBLE
    }

    private fun hideRecyclerViewParent() {
        recyclerViewContainer.visibility = View.GONE
        getBottomBar().visibility = View.GONE
    }

    private fun showReadyTextDialog(blurDialogBg: Boolean) {
        mainCategory = READY_TEXT_DIALOG
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout,
            ReadyTextDialog.newInstance(blurDialogBg, this), "ReadyTextDialog",
        )
    }

    /**
     * cameFromEditText is read before mainCategory is overwritten, so back from the dialog can
     * reopen the keyboard. The dialog gets the trimmed text and the font id of the selected
     * component, which must exist.
     */
    private fun showStylesDialog(blurDialogBg: Boolean) {
        val cameFromEditText = mainCategory == TEXT_INPUT
        mainCategory = TEXT_STYLES_DIALOG
        FragmentManagerUtils.addFragment(
            childFragmentManager, R.id.fragment_layout, TextStylesDialog.newInstance(
                getComponent()!!.text.trim(), getComponent()!!.fontId,
                cameFromEditText, blurDialogBg, this,
            ), "TextStylesDialog",
        )
        showStyleSelection = false
    }

    /**
     * With no layer, a new one is created. With a styled entry on empty text, the style comes from
     * saved settings when the one-shot flag is set, or else from a copy of the previously selected
     * text component's cookie. The keyboard opens after 200 ms.
     */
    private fun onEnterTextClick() {
        if (getComponent() == null) {
            createLayerText()
        } else if (showStyleSelection) {
            if (getComponent()?.text?.length == 0) {
                if (loadTextStyleFromSettings) {
                    val cookie = getComponent()!!.cookie
                    loadTextStyleFromSettings(cookie)
                    getComponent()!!.applyCookie(cookie, false)
                } else {
                    val oldComponent = previousSelectedComponentProvider?.getPreviousSelectedComponent()
                    if (oldComponent is TextComponent) {
                        val cookie = TextCookie(oldComponent.cookie)
                        getComponent()?.applyCookie(cookie, false)
                    }
                }
            }
        }
        loadTextStyleFromSettings = false
        showKeyboard(200)
    }

    private fun getInputMethodManager(): InputMethodManager {
        return requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Opens history with onStartChange. The closing onStopChange comes from onSoftKeyboardClosed
     * or hideKeyboardOnDetach. It then blocks other layers, switches to TEXT_INPUT and builds the
     * text-field bar, which sets editText. The coroutine stops if focus fails, then waits, shows
     * the keyboard and puts the cursor at the end. The component gets the measured keyboard
     * height, or the view height when none is reported.
     */
    private fun showKeyboard(delayMillis: Long = 0) {
        onStartChange()
        getComponent()?.setTextWatcherHolder(this)
        if (!disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(false)
        }
        textOptionsFragmentListener?.setTextEditing(false)
        mainCategory = TEXT_INPUT
        hideRecyclerViewParent()
        requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        fillBottomBarWithEditText()
        lifecycleScope.launch {
            editText?.let {
                if (!it.requestFocus()) {
                    return@launch
                }
                delay(delayMillis)
                AdsManager.setAdsState(true)
                getInputMethodManager().showSoftInput(it, InputMethodManager.SHOW_FORCED)
                it.setSelection(it.length())
                val keyboardHeight = requireActivity().awaitKeyboardShow() ?: requireView().height
                getComponent()?.onSoftKeyboardOpened(keyboardHeight)
            }
        }
        AdsManager.setAdsState(true)
    }

    /**
     * Returns false when no field has focus. The menus and the callback still run, but
     * onSoftKeyboardClosed does not. Otherwise editText is cleared before the coroutine starts, so
     * later calls treat the keyboard as closed, and the component's close handling runs inside it.
     */
    private fun hideKeyboard(
        component: TextComponent?,
        applyToAllText: Boolean = true,
        onKeyboardClosed: () -> Unit = {},
    ): Boolean {
        component?.setTextWatcherHolder(null)
        val view: View? = editText ?: requireActivity().currentFocus
        if (view == null) {
            showRecyclerViewParent()
            onKeyboardClosed()
            return false
        }
        editText = null
        val activity = requireActivity()
        activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        activity.lifecycleScope.launch {
            view.clearFocus()
            getInputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
            if (!disableNotSelectedLayersTouches) {
                onLayersTouchEnabled?.setLayersTouchEnabled(true)
            }
            textOptionsFragmentListener?.setTextEditing(true)
            showRecyclerViewParent()
            component?.let { onSoftKeyboardClosed(it, applyToAllText, onKeyboardClosed) }
        }
        return true
    }

    /**
     * Synchronous close used while the view is torn down. It restores layer touches and editing
     * state, and onStopChange runs only if an edit field was open.
     */
    private fun hideKeyboardOnDetach() {
        getComponent()?.setTextWatcherHolder(null)
        if (!disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(true)
        }
        textOptionsFragmentListener?.setTextEditing(true)
        editText?.let {
            requireActivity().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            it.clearFocus()
            getInputMethodManager().hideSoftInputFromWindow(it.windowToken, 0)
            onStopChange()
        }
        editText = null
    }

    /**
     * A new layer with text records REMOVE/ADD. A new empty layer is removed when allowed, except
     * that a preset closing with applyToAllText stays and gets default text below. An existing
     * layer is marked not ready and its history bracket is closed. onKeyboardClosed runs only in
     * the empty new-layer branch and the existing-layer branch.
     */
    private fun onSoftKeyboardClosed(component: TextComponent, applyToAllText: Boolean, onKeyboardClosed: () -> Unit = {}) {
        component.onSoftKeyboardClosed()

        when {
            onNewTextAdded -> {
                onNewTextAdded = false
                val textLength = component.text?.length ?: 0
                if (textLength > 0) {
                    onStartChange("REMOVE")
                    onStopChange("ADD")
                } else if (callRemoveEmptyTextOnBackPress) {
                    onKeyboardClosed()
                    // An empty text preset stays on screen and gets a default text below
                    if (!applyToAllText || !isTextPreset) {
                        onRemoveSelectedLayerListener?.onRemoveLayer(oldState.text.length > 0)
                        return
                    }
                }
            }

            else -> {
                (selectedLayerProvider?.layer as? StyleTextLayer<*>)?.isReady = false
                onKeyboardClosed()
                onStopChange()
            }
        }

        // Only a full close returns to the operations menu. An empty preset is given the default
        // string and laid out again. In mask mode the first close fits the text to the screen.
        if (applyToAllText) {
            showOperationsMenu()
            if (isTextPreset) {
                isTextPreset = false
                val textLength = component.text?.length ?: 0
                if (textLength == 0) {
                    component.setTextValue(resources.getString(R.string.text_editor))
                    component.updateTextLayout()
                    component.onRelease()
                    component.onPress()
                }
            } else if (isMaskMode && !fit2ScreenApplied) {
                fit2ScreenApplied = true
                component.fitToScreen()
            }
        }
    }

    /**
     * When the layer already has text, the preset only restyles it: it becomes both baseline and
     * live state in one COMMON bracket, without resetting scale or path. Otherwise a new layer is
     * requested with the cookie, or the empty current one is restyled, and the keyboard opens
     * after 250 ms. The editing flag ends false in every case.
     */
    fun applyTextPreset(cookie: TextCookie?) {
        val smartApply = getComponent()?.text?.isNotEmpty() == true

        if (smartApply) {
            if (cookie != null) {
                showOperationsMenu()
                onStartChange("COMMON")
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
                restoreState(newState, false)
                onStopChange("COMMON")
            }
        } else {
            if (getComponent() == null) {
                onNewTextAdded = true
                textOptionsFragmentListener?.onTextCookieApplied(cookie)
            } else {
                oldState.copyFrom(cookie)
                newState.copyFrom(cookie)
                restoreState(newState, false)
            }
            showKeyboard(250)
        }

        getComponent()?.setEditingFlag(false)
    }

    /**
     * Makes the next keyboard close record the current text as an added layer.
     */
    fun addTextToHistoryOnKeyboardClose() {
        onNewTextAdded = true
    }

    /**
     * Builds the picker on first use and saves the operations scroll position. It then selects the
     * live mask id without firing click events and scrolls to it. The component enters mask mode
     * with touches off and previews the baseline mask.
     */
    private fun showMaskMenu() {
        if (maskFastAdapter.adapter(0) == null) {
            setupMaskAdapter()
        }
        saveRecyclerViewScrollState()
        editCategory = MASK
        recyclerView.adapter = maskFastAdapter
        val selectExtension = maskFastAdapter.getSelectExtension()
        selectExtension.deselect()
        selectExtension.selectByIdentifier(newState.maskId.toLong(), false, false)

        scrollToPosition(maskFastAdapter.getPosition(newState.maskId.toLong()))
        getComponent()?.let {
            it.setMaskMode(true)
            it.setTouchEnabled(false)
            it.setMaskPreview(oldState.maskId)
        }
        fillBottomBarMask()
        // Other layers are blocked while masking unless they are already blocked for the whole
        // session, in which case closeMaskMenu also leaves them alone.
        if (!disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(false)
        }
    }

    private fun onCloseChildFragment() {
        editCategory = 0
        showRecyclerViewParent()
        textOptionsFragmentListener?.setTextEditing(true)
    }

    /**
     * The reset-and-close button goes to onCrossButtonClick, which clears the mask and closes this
     * editor.
     */
    private fun fillBottomBarMask() {
        val bottomBar = getBottomBar()
        bottomBar.removeAllViews()
        bottomBar.addResetAndCloseButton()
        bottomBar.addFlipButtons()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Standard operations bar: optional transform, delete (hidden rather than omitted when removal
     * is off), clone enabled only for non-empty text, and vertical text only when there is no path
     * (id -1 or Int.MAX_VALUE) and the draw type is not SVG. Then undo/redo when enabled and
     * apply. Every rebuild notifies the host through onTextEditStart.
     */
    private fun fillBottomBar(enableClone: Boolean = true, enableVerticalText: Boolean = true, enableTransform: Boolean = true) {
        editTextBottomBar?.visibility = View.GONE
        getBottomBar().visibility = View.VISIBLE
        getBottomBar().removeAllViews()
        if (!disableTransform) {
            getBottomBar().addSizedIconButton(R.id.bottom_bar_transform, R.drawable.ic_transform, R.id.bottom_bar_transform, this).isEnabled = enableTransform
        }
        deleteButton = getBottomBar().addDeleteButton()
        deleteButton?.visibility = if (showRemoveButton) View.VISIBLE else View.GONE
        getComponent()?.let {
            getBottomBar().addCloneButton()?.isEnabled = ((it.text?.length ?: 0) > 0) && enableClone
            val textPath: TextPath? = it.pathDetails.textPath
            val textPathId = textPath?.id ?: -1
            if ((textPathId == -1 || textPathId == Int.MAX_VALUE) && it.drawType != DrawFigureBgHelper.DrawType.SVG) {
                verticalTextButton = getBottomBar().addVerticalTextButton()
                verticalTextButton?.isEnabled = enableVerticalText
                verticalTextButton?.isSelected = it.isVertical
            }
        }
        if (showUndoRedo) {
            getBottomBar().addUndoButton()
            getBottomBar().addRedoButton()
        }
        getBottomBar().addEmptyLayout()
        getBottomBar().addApplyButton()
        undoRedoListener?.onTextEditStart()
    }

    private fun fillBottomBarWithApply() {
        val bottomBar = getBottomBar()
        bottomBar.removeAllViews()
        bottomBar.addEmptyLayout()
        bottomBar.addApplyButton()
    }

    /**
     * Does nothing without a component. The new edit field is seeded with the component's text and
     * hooked to its text watcher, so typing updates the layer directly. The spacers get fresh view
     * ids so they do not collide.
     */
    private fun fillBottomBarWithEditText() {
        if (getComponent() == null) return
        val bottomBar = getBottomBar()
        bottomBar.visibility = View.VISIBLE
        bottomBar.removeAllViews()
        bottomBar.addCrossButton()
        bottomBar.addEmptyLayout(View.generateViewId())
        bottomBar.addTextRegisterButton()
        bottomBar.addEmptyLayout(View.generateViewId())
        bottomBar.addTooltipButton(R.id.bottom_bar_forward_button, R.drawable.ic_apply, R.id.bottom_bar_forward_button)
        editTextBottomBar?.let {
            it.visibility = View.VISIBLE
            it.removeAllViews()
            editText = it.addEditText(getComponent()!!.text, getComponent()!!.textWatcher)
            editText?.let {
                it.setOnEditorActionListener(this)
                it.setOnEditTextBackPressedListener(this)
            }
        }
        updateRegisterButton()
    }

    /**
     * resetBtn and scrollBarContainer are replaced on every call. Tagging the bar with the menu id
     * is what lets onValueChanged and onTextScaleChanged tell the sliders apart.
     */
    private fun fillBottomBarWithScroll(id: Int, progress: Float) {
        val bottomBar = getBottomBar()
        bottomBar.removeAllViews()
        resetBtn = bottomBar.addResetButton()
        scrollBarContainer = bottomBar.addScrollBar(50, id, progress)
        bottomBar.addApplyButton()
    }

    /**
     * Enum extras arrive as ordinals, with -1 meaning NONE. A present extra must be a valid
     * ordinal of its enum.
     */
    private fun readIntentExtras() {
        activity?.intent?.let {
            val singleOptionOrdinal = it.getIntExtra("SINGLE_OPTION_INDEX", -1)
            singleOptionSetup = if (singleOptionOrdinal > -1) {
                SingleOptionSetup.values()[singleOptionOrdinal]
            } else {
                SingleOptionSetup.NONE
            }
            val startWithOptionOrdinal = it.getIntExtra("START_WITH_OPTION_INDEX", -1)
            startWithOption = if (startWithOptionOrdinal > -1) {
                StartWithOption.values()[startWithOptionOrdinal]
            } else {
                StartWithOption.NONE
            }
            isMaskMode = it.getBooleanExtra("IS_MASK_MODE", false)
            disableTransform = it.getBooleanExtra("DISABLE_TRANSFORM", false)
        }
    }

    /**
     * The main menu loses the ready-text entry in mask mode, in single-option mode, or when the
     * cache is empty, and loses the presets and styled-text entries in the first two modes. The
     * operations menu never offers remove-text, loses the align items when transform is disabled,
     * and offers add-text only on request. Mask mode loads a different catalog list.
     */
    private fun setupAdapters() {
        val mainAdapter = MainMenuAdapter(requireContext(), StudioLib.getToolCatalog().getMainMenuItems(7))
        mainAdapter.setListener(this)
        if (isMaskMode || isSingleOptionSetup() || TextCookieCache.getInstance().isEmpty()) {
            mainAdapter.removeItem(R.id.ready_text)
        }
        if (isMaskMode || isSingleOptionSetup()) {
            mainAdapter.removeItem(R.id.presets_text)
        }
        if (isMaskMode || isSingleOptionSetup()) {
            mainAdapter.removeItem(R.id.enter_style_text)
        }
        mainMenuAdapter = mainAdapter
        val menuType = if (isMaskMode) 2 else 1
        val operations = MainMenuAdapter(requireContext(), StudioLib.getToolCatalog().getMainMenuItems(menuType))
        operations.setListener(this)
        operations.removeItem(R.id.text_editor_remove_text)
        if (disableTransform) {
            operations.removeItem(R.id.menu_align_vertical)
            operations.removeItem(R.id.menu_align_horizontal)
        }
        if (!showAddButton) {
            operations.removeItem(R.id.text_editor_add_text)
        }
        operationsAdapter = operations
    }

    /**
     * These four toggles show or hide one operations item by id, and the show/restore paths call
     * them repeatedly.
     */
    private fun setTextAlignmentMenuVisible(visible: Boolean) {
        if (visible) {
            operationsAdapter.addItemById(R.id.text_editor_aligment)
        } else {
            operationsAdapter.removeItem(R.id.text_editor_aligment)
        }
    }

    private fun setLineSpacingMenuVisible(visible: Boolean) {
        if (visible) {
            operationsAdapter.addItemById(R.id.text_editor_line_spacing)
        } else {
            operationsAdapter.removeItem(R.id.text_editor_line_spacing)
        }
    }

    private fun setLetterSpacingMenuVisible(visible: Boolean) {
        if (visible) {
            operationsAdapter.addItemById(R.id.text_editor_letter_spacing)
        } else {
            operationsAdapter.removeItem(R.id.text_editor_letter_spacing)
        }
    }

    private fun setMirrorMenuVisible(visible: Boolean) {
        if (visible) {
            operationsAdapter.addItemById(R.id.text_editor_mirror)
        } else {
            operationsAdapter.removeItem(R.id.text_editor_mirror)
        }
    }

    /**
     * Only these five options have a child fragment. Any other value opens nothing.
     */
    private fun openSingleOption() {
        when (singleOptionSetup) {
            SingleOptionSetup.BORDER -> showBorderOptions()
            SingleOptionSetup.SHADOW -> showShadowOptions()
            SingleOptionSetup.MIRROR -> showMirrorOptions()
            SingleOptionSetup.GLOW -> showGlowOptions()
            SingleOptionSetup.FILL -> showFillOptions()
            else -> {}
        }
    }

    /**
     * While typing, the cross clears both the edit field and the component. In the mask editor it
     * removes the mask and closes the editor. Other states ignore it.
     */
    private fun onCrossButtonClick() {
        when (mainCategory) {
            TEXT_INPUT -> {
                editText?.setText("")
                getComponent()?.clearText()
            }

            MAIN_OPERATIONS -> if (editCategory == MASK) {
                onMaskCrossButtonClick()
                closeMaskMenu()
            }
        }
    }

    /**
     * Reset applies only inside the operations menu. The reset button's state is then recomputed
     * against the baseline.
     */
    private fun onResetButtonClick() {
        if (mainCategory == MAIN_OPERATIONS) {
            when (editCategory) {
                LINE_SPACING -> resetLineSpacing()
                LETTER_SPACING -> resetLetterSpacing()
                TEXT_SIZE -> resetTextSize()
            }
            updateResetBtn(editCategory)
        }
    }

    /**
     * Changes the casing from the component's flags. Lower case becomes upper case. isUpperCase2
     * becomes capitalised, so "HELLO" gives "Hello", or fully lower case when a single character
     * remains after removing emoji. Any other state becomes lower case. Empty text under
     * isUpperCase2 is left as it is.
     */
    private fun onTextRegisterClick() {
        getComponent()?.let {
            val text = it.text!!
            if (it.isLowerCase) {
                it.setTextValue(text.uppercase(Locale.ROOT))
            } else if (it.isUpperCase2) {
                if (text.isNotEmpty()) {
                    val resultText = if (EmojiParser.removeAllEmojis(text).length == 1) {
                        text.lowercase(Locale.ROOT)
                    } else {
                        text.substring(0, 1).uppercase(Locale.ROOT) + text.substring(1).lowercase(Locale.ROOT)
                    }
                    it.setTextValue(resultText)
                }
            } else {
                it.setTextValue(text.lowercase(Locale.ROOT))
            }
        }
        updateRegisterButton()
    }

    /**
     * Updates the live cookie and the component together. oldState changes only through
     * onMaskCrossButtonClick.
     */
    private fun onMaskSelected(id: Int) {
        getComponent()?.let {
            newState.setMaskId(id)
            it.setMask(id, true)
        }
    }

    /**
     * Passed on only to the child options that have purchasable content.
     */
    fun onPackagePurchased() {
        when (val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)) {
            is TextFillOptionsFragment -> fragment.onPackagePurchased()
            is TextBorderOptionsFragment -> fragment.onPackagePurchased()
            is TextBackgroundOptionsFragment -> fragment.onPackagePurchased()
            is TextFontsListFragment -> fragment.onPackagePurchased()
        }
    }

    /**
     * Adjusts the operations items to the component before showing them. The single-line removal
     * of line spacing is overridden a few lines later by the isMultiLine check. On API levels 19
     * and 21 the path item is dropped when a border is set. The scroll position is saved and
     * restored around the adapter swap.
     */
    private fun showOperationsMenu() {
        mainCategory = MAIN_OPERATIONS
        getComponent()?.let {
            if (it.lineCount == 1) {
                operationsAdapter.removeItem(R.id.text_editor_line_spacing)
            } else {
                operationsAdapter.addItemById(R.id.text_editor_line_spacing)
            }
            if (newState.borderSize > 0 &&
                (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21)) {
                operationsAdapter.removeItem(R.id.text_editor_path)
            }
            val textPath: TextPath? = it.pathDetails.textPath
            val textPathId = textPath?.id ?: -1
            setTextAlignmentMenuVisible(it.lineCount > 1 && textPathId == -1 && !it.isVertical)
            setLetterSpacingMenuVisible(!it.isVertical && !it.isUpperCase)
            setLineSpacingMenuVisible(it.isMultiLine)
            setMirrorMenuVisible(it.pathDetails.textPath == null)
        }
        saveRecyclerViewScrollState()
        recyclerView.adapter = operationsAdapter
        restoreRecyclerViewScrollState()
        fillBottomBar()
    }

    /**
     * Back item first, then the catalog entries, where multiline horizontal text gets a different
     * list from the rest. The !! requires a selected component.
     */
    private fun createTransformItemList(): List<IItem<out RecyclerView.ViewHolder>> {
        val textComponent = getComponent()!!
        val menuType = if (textComponent.isMultiLine && !textComponent.isVertical) 9 else 8
        val currentItems: MutableList<IItem<out RecyclerView.ViewHolder>> =
            mutableListOf<IItem<out RecyclerView.ViewHolder>>().apply {
                // The back item comes first. setupTransformAdapter treats any TintedIconItem click as
                // back.
                add(
                    TintedIconItem(
                        R.id.back_button,
                        R.drawable.ic_back_button,
                    ),
                )
                addAll(
                    StudioLib.getToolCatalog().getMainMenuItems(menuType)
                        .map { MainMenuAdapterItem(it.itemId, it.titleRes, it.iconRes) },
                )
            }
        return currentItems
    }

    private fun openTransformMenu() {
        saveRecyclerViewScrollState()
        editCategory = TRANSFORM
        // The click listener is installed only on the first opening, while the item adapter is
        // still empty.
        if (transformItemAdapter.adapterItems.isEmpty()) {
            setupTransformAdapter()
        }
        transformItemAdapter.set(createTransformItemList())
        recyclerView.adapter = transformFastAdapter
        fillBottomBarWithApply()
    }

    /**
     * Clone is passed to the host as onTextReset.
     */
    private fun cloneTextView() {
        textOptionsFragmentListener?.onTextReset()
    }

    /**
     * Re-reads both cookies from the component after a child option or outside change. It
     * recomputes which items are shown, including the path item on API 19 and 21 based on path
     * length, and rebuilds the bar only when the operations menu is showing.
     */
    private fun refreshState() {
        getComponent()?.let {
            val cookie = it.cookie
            oldState.copyFrom(cookie)
            newState.copyFrom(cookie)
            if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
                val length = it.textPathLength
                if (length > 0) {
                    operationsAdapter.removeItem(R.id.text_editor_path)
                } else {
                    operationsAdapter.addItemById(R.id.text_editor_path)
                }
            }
            val textPath = it.pathDetails.textPath
            val textPathId = textPath?.id ?: -1
            setTextAlignmentMenuVisible((it.lineCount > 1 && textPathId == -1 && !it.isVertical))
            setLineSpacingMenuVisible(textPathId == -1 && (it.lineCount > 1 || it.isVertical))
            setLetterSpacingMenuVisible(!it.isVertical && !TextEditorComponent.containsArabic(it.text))
            setMirrorMenuVisible(textPathId == -1)
            if (mainCategory == MAIN_OPERATIONS) {
                fillBottomBar()
            }
        }
    }

    /**
     * Vertical text calls onRelease, hides alignment and letter spacing, and always shows line
     * spacing. Horizontal text bases alignment and line spacing on line count and letter spacing
     * on the upper-case flag. Pass false to skip the history bracket.
     */
    private fun switchVerticalMode(useHistory: Boolean = true) {
        if (useHistory) onStartChange()
        getComponent()?.let {
            val vertical = !it.isVertical
            it.setVertical(vertical)
            verticalTextButton?.isSelected = vertical
            if (vertical) {
                it.onRelease()
                setTextAlignmentMenuVisible(false)
                setLineSpacingMenuVisible(true)
                setLetterSpacingMenuVisible(false)
            } else {
                setTextAlignmentMenuVisible(it.isMultiLine)
                setLineSpacingMenuVisible(it.isMultiLine)
                setLetterSpacingMenuVisible(!it.isUpperCase)
            }
        }
        if (useHistory) onStopChange()
    }

    private fun setStraightAngle() {
        onStartChange()
        getComponent()?.straightenAngle()
        onStopChange()
    }

    private fun setZeroAngle() {
        onStartChange()
        getComponent()?.resetAngle()
        onStopChange()
    }

    /**
     * The styled entry copies the previous text component's style and clears its text, turning
     * fully transparent colour into opaque white. With no previous component it uses the saved
     * settings. The plain entry uses opaque white, the catalog's default font and no texture or
     * gradient (-1). The host creates and selects the layer from this cookie. A previous component
     * must be a TextComponent for the cast.
     */
    private fun createLayerText() {
        onNewTextAdded = true
        val cookie: TextCookie
        if (showStyleSelection) {
            val oldComponent = previousSelectedComponentProvider?.getPreviousSelectedComponent()
            cookie = TextCookie()
            if (oldComponent == null) {
                loadTextStyleFromSettings(cookie)
            } else {
                cookie.copyFrom((oldComponent as TextComponent).cookie)
                if (cookie.colorAlpha == 0) {
                    cookie.setColorAlpha(255)
                    cookie.setColor(Color.WHITE)
                }
                cookie.setText("")
            }
        } else {
            cookie = TextCookie()
            cookie.setColorAlpha(255)
            cookie.setColor(Color.WHITE)
            cookie.setFontId(FontCatalog.defaultLimit)
            cookie.setTextureId(-1)
            cookie.setGradientId(-1)
        }
        textOptionsFragmentListener?.onTextCookieApplied(cookie)
        if (disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(false)
        }
    }

    /**
     * Adding is refused while the current text is empty, and the main menu is shown instead.
     * Otherwise the host is asked for a new blank layer, and onNewTextAdded ties its later history
     * entry to it.
     */
    private fun onAddNewText() {
        val textLength = getComponent()?.text?.length ?: 0
        if (textLength == 0) {
            mainCategory = 0
            recyclerView.adapter = mainMenuAdapter
            fillBottomBarWithApply()
        } else {
            onNewTextAdded = true
            textOptionsFragmentListener?.onTextCookieApplied(null)
        }
    }

    /**
     * Clears mask id and flips in both cookies, so the reset baseline is cleared as well, then
     * applies the empty mask as one history step.
     */
    private fun onMaskCrossButtonClick() {
        oldState.setMaskId(0)
        newState.setMaskId(0)
        newState.setMaskFlipH(false)
        newState.setMaskFlipV(false)
        oldState.setMaskFlipH(false)
        oldState.setMaskFlipV(false)
        onStartChange()
        getComponent()?.setMask(oldState.maskId, true)
        onStopChange()
    }

    /**
     * Each transform is one history step. Vertical alignment calls onPress and horizontal calls
     * onRelease. Left, center and right map to the alignment codes 0, 2 and 1.
     */
    private fun onTransformMenuItemClick(itemId: Int) {
        when (itemId) {
            R.id.menu_align_vertical -> {
                onStartChange()
                getComponent()?.onPress()
                onStopChange()
            }
            R.id.menu_align_horizontal -> {
                onStartChange()
                getComponent()?.onRelease()
                onStopChange()
            }
            R.id.text_menu_flip_horizontal -> {
                onStartChange()
                getComponent()?.let {
                    it.setFlipHorizontal(!it.isFlipHorizontal)
                }
                onStopChange()
            }
            R.id.text_menu_flip_vertical -> {
                onStartChange()
                getComponent()?.let {
                    it.setFlipVertical(!it.isFlipVertical)
                }
                onStopChange()
            }
            R.id.menu_straight_angle -> setStraightAngle()
            R.id.menu_zero_angle -> setZeroAngle()
            R.id.text_align_left -> {
                onStartChange()
                getComponent()?.setAlignment(0)
                onStopChange()
            }
            R.id.text_align_center -> {
                onStartChange()
                getComponent()?.setAlignment(2)
                onStopChange()
            }
            R.id.text_align_right -> {
                onStartChange()
                getComponent()?.setAlignment(1)
                onStopChange()
            }
        }
    }

    //LOAD FONTS
    override fun showDownloadedPackContent(packId: Int) {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        if (fragment is BaseOptionsFragmentWithRecyclerView<*>) {
            fragment.showDownloadedPackContent(packId)
        }
    }

    /**
     * A saved colour with zero alpha becomes opaque white. Otherwise alpha is kept separately and
     * the colour is stored fully opaque. For example, 0x80FF0000 gives alpha 128 and colour
     * 0xFFFF0000. Font, texture and gradient are copied as saved.
     */
    private fun loadTextStyleFromSettings(cookie: TextCookie) {
        val photoStudioSharedPreferences = StudioLib.getSettings()
        val savedTextColor = photoStudioSharedPreferences.getInt("TEXT_EDITOR_FILL_COLOR")
        if (Color.alpha(savedTextColor) == 0) {
            cookie.setColorAlpha(255)
            cookie.setColor(Color.WHITE)
        } else {
            cookie.setColorAlpha(Color.alpha(savedTextColor))
            cookie.setColor(-0x1000000 or savedTextColor)
        }
        cookie.setFontId(photoStudioSharedPreferences.getInt("TEXT_EDITOR_FONT_ID"))
        cookie.setTextureId(photoStudioSharedPreferences.getInt("TEXT_EDITOR_FILL_TEXTURE"))
        cookie.setGradientId(photoStudioSharedPreferences.getInt("TEXT_EDITOR_FILL_GRADIENT"))
    }

    fun setLoadTextStyleFromSettings(loadTextStyleFromSettings: Boolean) {
        this.loadTextStyleFromSettings = loadTextStyleFromSettings
    }

    override fun onTextClick() {
    }

    /**
     * The bar is rebuilt at once only when the operations bar is showing with no sub-editor open.
     */
    fun setShowRemoveButton(showRemoveButton: Boolean) {
        this.showRemoveButton = showRemoveButton
        if (editCategory == 0 && mainCategory == MAIN_OPERATIONS) {
            fillBottomBar()
        }
    }

    /**
     * Text on a path hides alignment and line spacing, and on API levels 19 and 21 it also hides
     * border.
     */
    private fun hideTextPathMainMenuItems() {
        operationsAdapter.removeItem(R.id.text_editor_aligment)
        operationsAdapter.removeItem(R.id.text_editor_line_spacing)
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            operationsAdapter.removeItem(R.id.text_editor_border)
        }
    }

    /**
     * Alignment and line spacing return only for multiline text, while border returns on API 19
     * and 21 whatever the line count.
     */
    private fun restoreTextPathMainMenuItems() {
        val isMultiline = getComponent() != null && getComponent()!!.isMultiLine
        if (isMultiline) {
            operationsAdapter.addItemById(R.id.text_editor_aligment)
            operationsAdapter.addItemById(R.id.text_editor_line_spacing)
        }
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            operationsAdapter.addItemById(R.id.text_editor_border)
        }
    }

    fun setVerticalTextButtonSelected(select: Boolean) {
        verticalTextButton?.isSelected = select
    }

    /**
     * With no text left, the menu list is hidden and the bar is rebuilt with clone, vertical text
     * and transform disabled.
     */
    fun onLastTextRemoved() {
        recyclerViewContainer.visibility = View.GONE
        fillBottomBar(false, false, false)
    }

    /**
     * Reverses showMaskMenu: the scroll position comes back, the operations list returns, and the
     * component leaves mask mode and accepts touches again.
     */
    private fun closeMaskMenu() {
        restoreRecyclerViewScrollState()
        editCategory = 0
        recyclerView.adapter = operationsAdapter
        getComponent()?.let {
            it.setMaskMode(false)
            it.setTouchEnabled(true)
        }
        fillBottomBar()
        if (!disableNotSelectedLayersTouches) {
            onLayersTouchEnabled?.setLayersTouchEnabled(true)
        }
    }

    /**
     * A TintedIconItem can only be the back item, so it closes the menu. Other items are
     * dispatched by identifier. Returning false leaves the click unconsumed.
     */
    private fun setupTransformAdapter() {
        transformFastAdapter.onClickListener = { _, _, item, _ ->
            if (item is TintedIconItem) {
                closeTransformMenu()
            } else if (item is MainMenuAdapterItem) {
                onTransformMenuItemClick(item.identifier.toInt())
            }
            false
        }
    }

    /**
     * Line spacing resets to 1.0, not to the baseline. The button is disabled here, but
     * onResetButtonClick then recomputes it against oldState, so it stays enabled if the baseline
     * was not 1.0.
     */
    private fun resetLineSpacing() {
        onStartChange()
        newState.setLineSpacingMultiplier(1.0f)
        getComponent()?.setLineSpacingValue(newState.lineSpacingMultiplier, true)
        scrollBarContainer?.setValueByIndex(BaseTextComponent.sizeToSeek(newState.lineSpacingMultiplier))
        resetBtn?.isEnabled = false
        onStopChange()
    }

    /**
     * Letter spacing resets to 0.0, and the slider is moved to match.
     */
    private fun resetLetterSpacing() {
        onStartChange()
        newState.setLetterSpacingMultiplier(0.0f)
        getComponent()?.setLetterSpacingValue(newState.letterSpacingMultiplier, true)
        scrollBarContainer?.setValueByIndex(BaseTextComponent.scaleToSeek(newState.letterSpacingMultiplier))
        onStopChange()
    }

    /**
     * Restores the size and scale snapshot taken in onTextSizeClick. The font size is multiplied
     * by baseScale, reversing the ratio stored in onValueChanged. The slider value is read after
     * the font size is set and before the scale is applied.
     */
    private fun resetTextSize() {
        onStartChange()
        val factor = oldState.scaleFactor
        newState.setScaleFactor(factor)
        newState.setFontSize(oldState.fontSize)
        getComponent()?.let {
            it.setFontSizeValue(oldState.fontSize * it.baseScale)
            val textSize = it.textSizeValue
            it.setTextScaleValue(factor)
            scrollBarContainer?.setValueByIndex(textSize)
            it.notifyChanged()
        }
        onStopChange()
    }

    /**
     * Records the current path id before restoring. A full restore (restoreFactor and
     * applyToAllText) resets the path and re-applies the cookie's line spacing. When the cookie's
     * path differs, path items are hidden or restored and the bar rebuilt. For example, going from
     * -1 to path 5 hides alignment and mirror and drops the vertical-text button.
     */
    private fun restoreState(cookie: TextCookie, restoreFactor: Boolean = true, applyToAllText: Boolean = true) {
        var textPathId = -1
        getComponent()?.let {
            textPathId = it.pathDetails.textPath?.id ?: -1
            it.setSelectionEnabled(false)
            if (restoreFactor && applyToAllText) {
                it.resetTextPath()
            }
            if (applyToAllText) {
                it.restoreCookie(cookie, restoreFactor, false, true)
                if (restoreFactor) {
                    it.setLineSpacingValue(cookie.lineSpacingMultiplier, true)
                }
            }
        }
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21) {
            val hasBorder = cookie.borderSize > 0
            if (hasBorder) {
                operationsAdapter.removeItem(R.id.text_editor_path)
            } else {
                operationsAdapter.addItemById(R.id.text_editor_path)
            }
        }
        val textPathCookie = cookie.textPathCookie
        if (textPathCookie != null && textPathId != textPathCookie.textPathId) {
            textPathId = textPathCookie.textPathId
            if (textPathId > -1) {
                hideTextPathMainMenuItems()
            } else {
                restoreTextPathMainMenuItems()
            }
            fillBottomBar()
        } else if (textPathCookie != null) {
            restoreTextPathMainMenuItems()
        }
        getComponent()?.let {
            setTextAlignmentMenuVisible(it.lineCount > 1 && textPathId == -1 && !it.isVertical)
            setLineSpacingMenuVisible(textPathId == -1 && (it.lineCount > 1 || it.isVertical))
            setLetterSpacingMenuVisible(!it.isVertical && !it.isUpperCase)
            setMirrorMenuVisible(textPathId == -1)
        }
    }

    /**
     * Single selection without deselection, with item updates. Tapping the already selected mask
     * closes the menu and consumes the click. The back item closes, and any other mask applies
     * inside a history bracket. Masks follow the back item in the registry's sorted order.
     */
    private fun setupMaskAdapter() {
        val selectExtension = maskFastAdapter.getSelectExtension()
        selectExtension.isSelectable = true
        selectExtension.allowDeselection = false
        selectExtension.selectWithItemUpdate = true
        // A click on the already selected mask closes the menu
        maskFastAdapter.onPreClickListener = { _, _, item, _ ->
            if (item is RoundCornerImageItem && item.isSelected) {
                closeMaskMenu()
                true
            } else {
                false
            }
        }
        maskFastAdapter.onClickListener = { _, _, item, _ ->
            if (item is TintedIconItem) {
                closeMaskMenu()
            } else if (item is RoundCornerImageItem) {
                onStartChange()
                onMaskSelected(item.miniature.id)
                onStopChange()
            }
            false
        }
        val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
        itemAdapter.add(
            TintedIconItem(
                R.id.back_button,
                R.drawable.ic_back_button,
            ),
        )

        itemAdapter.add(
            TextMaskRegistry.getInstance().sortedMasks.map { miniature ->
                RoundCornerImageItem(miniature)
            },
        )

        maskFastAdapter.addAdapter(0, itemAdapter)
    }

    /**
     * Reset is enabled only when the live value differs from the baseline. For example, a baseline
     * letter spacing of 0.0 and a live 0.2 enable it.
     */
    private fun updateResetBtn(editCategory: Int) {
        when (editCategory) {
            LINE_SPACING -> resetBtn?.isEnabled = oldState.lineSpacingMultiplier != newState.lineSpacingMultiplier
            LETTER_SPACING ->
                resetBtn?.isEnabled = oldState.letterSpacingMultiplier != newState.letterSpacingMultiplier
            TEXT_SIZE -> resetBtn?.isEnabled = oldState.fontSize != newState.fontSize
            else -> {}
        }
    }

    /**
     * The case button shows only when text remains after emoji are removed and the component is
     * not flagged isUpperCase. Its icon follows the lower-case and isUpperCase2 flags. The !!
     * requires non-null text.
     */
    private fun updateRegisterButton() {
        val registerButton = getBottomBar().findViewById<ImageView>(R.id.textRegisterButton)
        registerButton?.let {
            getComponent()?.let { component ->
                val textWithoutEmoji = EmojiParser.removeAllEmojis(component.text!!)
                if (textWithoutEmoji.isNotEmpty() && !component.isUpperCase) {
                    it.visibility = View.VISIBLE
                    it.setImageResource(
                        if (component.isLowerCase) R.drawable.ic_lowercase
                        else if (component.isUpperCase2) R.drawable.ic_uppercase
                        else R.drawable.ic_capitalize
                    )
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Passed on only to the child options that use textures.
     */
    fun onReplaceInvalidTexture() {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_layout)
        when (fragment) {
            is TextFillOptionsFragment -> fragment.onReplaceInvalidTexture()
            is TextBackgroundOptionsFragment -> fragment.onReplaceInvalidTexture()
            is TextBorderOptionsFragment -> fragment.onReplaceInvalidTexture()
        }
    }

    /**
     * Values for mainCategory (0 is the main menu) and for editCategory. They are only compared
     * for equality, and each group's values differ from one another.
     */
    companion object {
        const val TAG = "TextOptionsFragment"

        private const val TEXT_INPUT = 1
        private const val READY_TEXT_DIALOG = 2
        private const val TEXT_STYLES_DIALOG = 3
        private const val MAIN_OPERATIONS = 5

        private const val ARG_SHOW_UNDO_REDO = "ARG_SHOW_UNDO_REDO"
        private const val ARG_SHOW_ADD_BUTTON = "ARG_SHOW_ADD_BUTTON"
        private const val ARG_SHOW_REMOVE_BUTTON = "ARG_SHOW_REMOVE_BUTTON"
        private const val ARG_IS_TEXT_PRESET = "ARG_IS_TEXT_PRESET"
        private const val ARG_FORCE_SHOW_KEYBOARD = "ARG_FORCE_SHOW_KEYBOARD"
        private const val ARG_CALL_REMOVE_EMPTY_TEXT_ON_BACK_PRESS = "ARG_CALL_REMOVE_EMPTY_TEXT_ON_BACK_PRESS"
        private const val ARG_SHOW_BLUR_OPTION = "ARG_SHOW_BLUR_OPTION"
        private const val DISABLE_NOT_SELECTED_LAYERS_TOUCHES = "DISABLE_NOT_SELECTED_LAYERS_TOUCHES"

        private const val TEXT_SIZE = 22
        private const val FILL = 2
        private const val SHADOW = 12
        private const val MIRROR = 20
        private const val MASK = 18
        private const val BACKGROUND = 4
        private const val BORDER = 10
        private const val LINE_SPACING = 13
        private const val LETTER_SPACING = 19
        private const val GLOW = 14
        private const val PATH = 16
        private const val TRANSFORM = 23

        /**
         * Each parameter becomes one Boolean argument, read back in onViewCreated.
         * showKeyboardAfterSelectText is stored as ARG_FORCE_SHOW_KEYBOARD.
         */
        @JvmStatic
        fun newInstance(
            showUndoRedoInBottomBar: Boolean = true,
            showAddButton: Boolean = false,
            showRemoveButton: Boolean = true,
            isTextPreset: Boolean = false,
            showKeyboardAfterSelectText: Boolean = false,
            callRemoveEmptyTextOnBackPress: Boolean = true,
            showBlurOption: Boolean = false,
            disableNotSelectedLayersTouches: Boolean = false,
        ): TextOptionsFragment {
            val args = Bundle()
            val fragment = TextOptionsFragment()
            args.putBoolean(ARG_SHOW_UNDO_REDO, showUndoRedoInBottomBar)
            args.putBoolean(ARG_SHOW_ADD_BUTTON, showAddButton)
            args.putBoolean(ARG_SHOW_REMOVE_BUTTON, showRemoveButton)
            args.putBoolean(ARG_IS_TEXT_PRESET, isTextPreset)
            args.putBoolean(ARG_FORCE_SHOW_KEYBOARD, showKeyboardAfterSelectText)
            args.putBoolean(ARG_CALL_REMOVE_EMPTY_TEXT_ON_BACK_PRESS, callRemoveEmptyTextOnBackPress)
            args.putBoolean(ARG_SHOW_BLUR_OPTION, showBlurOption)
            args.putBoolean(DISABLE_NOT_SELECTED_LAYERS_TOUCHES, disableNotSelectedLayersTouches)
            fragment.arguments = args
            return fragment
        }
    }
}
