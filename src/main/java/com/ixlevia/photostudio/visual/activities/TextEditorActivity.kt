/*
 * Hosts a full-screen editor that places styled text layers over the current photo and then either
 * returns the texts to the caller or draws them into the photo. onCreate picks one of three start
 * paths: an external edit action that loads a photo from a path and restores texts from a JSON
 * array, a fresh open driven by intent extras, or a restore from saved state that first waits for
 * session recovery. Every path reads the intent flags before building the background bitmap, then
 * opens the bottom-bar TextOptionsFragment. Text changes go through the editor layout, and the
 * fragment in the bottom-bar container is found again by id whenever it must be kept in sync. Undo
 * and redo go through a HistoryManager held in the companion object, so it is shared across
 * instances. The activity pairs removed and added history items through pendingHistoryItem and
 * clears the history in finish.
 */
package com.ixlevia.photostudio.visual.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.billing.BillingFactory
import app.ui.callbacks.HistoryListener
import com.ixlevia.photostudio.ads.AbstractAdNetwork
import com.ixlevia.photostudio.awaitNextDraw
import com.ixlevia.photostudio.billing.base.BillingManager
import com.ixlevia.photostudio.data.MultiTextCookie
import com.ixlevia.photostudio.data.Operation
import com.ixlevia.photostudio.data.PhotoEditor
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.lazyFindView
import com.ixlevia.photostudio.utils.ActivityTracker
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.PhotoHolder
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextCookieCache
import com.ixlevia.photostudio.utils.TextCookieUriGranter
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.history.TextHistoryItem
import com.ixlevia.photostudio.utils.preset.PresetAnalytics
import com.ixlevia.photostudio.utils.replaceFragment
import com.ixlevia.photostudio.utils.session.awaitSessionRecovery
import com.ixlevia.photostudio.utils.session.ensureSessionRecovery
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.photostudio.visual.components.MultiTextEditorLayout
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import com.ixlevia.photostudio.visual.fragment.TextOptionsFragment
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.photostudio.visual.viewmodel.TextEditorViewModel
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.HistoryManager
import app.context.StudioLib
import highlight.HighlightManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.listeners.ApplyPressedListener
import app.listeners.AsyncComponentSelectionHandler
import app.listeners.CustomScrollBarListener as BackPressListener
import app.listeners.TextCookieListener
import app.listeners.HistoryItemProvider
import app.listeners.PreviousComponentProvider
import app.listeners.RemoveLayerListener
import app.listeners.StateListener
import app.listeners.TextEditListener
import app.listeners.ValueProvider
import logging.Logger
import org.json.JSONArray
import org.json.JSONException
import com.ixlevia.posters.R
import app.serialization.PosterGson
import java.util.UUID

class TextEditorActivity : BaseActivity(),
    ValueProvider,
    TextCookieListener,
    View.OnClickListener,
    ApplyPressedListener,
    View.OnLayoutChangeListener,
    AbstractAdNetwork.ContentHeightListener,
    RemoveLayerListener,
        HistoryListener<TextEditorComponent?>, HistoryManager.ItemChangeListener<BaseHistoryItem>, HistoryManager.HistoryListener<BaseHistoryItem>, HistoryManager.UndoRedoAvailabilityListener,
    TextEditListener,
        HistoryItemProvider<BaseHistoryItem> ,PreviousComponentProvider, AsyncComponentSelectionHandler {

    /**
     * Lazily resolved editor view that nearly every method works through; it is first read in
     * onCreate after setContentView, when the available height is measured.
     */
    private val layout by lazyFindView<MultiTextEditorLayout>(R.id.component_layout)
    /**
     * Its textIdToPresetMap links text component unique ids to the presets they were opened from;
     * finishEditing reads it to log which presets were actually kept.
     */
    private val viewModel by viewModels<TextEditorViewModel>()

    /**
     * Set only in onSimpleOpen, and only when no existing operation was parsed and neither mask
     * mode nor a text preset is active. It is read once by onAttachFragment and then reset to
     * false, so only the first attached options fragment loads the text style from settings.
     */
    private var loadStyleFromSettings = false
    /**
     * True on the external edit path, or restored from saved state. It sends finishEditing to
     * returnEditedCookie and makes discardChanges clear the holder's photo.
     */
    private var openedFromAnotherApp = false
    /**
     * Read from IS_MASK_MODE by readIntentFlags. It must be set before setViewBitmap runs, because
     * it chooses a white canvas instead of the photo and forces black text, glow alpha 85 and max
     * zoom 15.
     */
    private var maskMode = false
    /**
     * True when the incoming PS_EXTRA_COOKIE yields an empty array, including malformed JSON,
     * which parseJsonArray turns into an empty array. It is sent back to the caller as
     * PS_EXTRA_IS_NEW and kept across recreation.
     */
    private var isNewCookie = false

    /**
     * Height last reported through onHeightChanged; updateBounds subtracts it from the usable
     * height. It starts at 0, so nothing is reserved until a report arrives.
     */
    private var keyboardHeight = 0

    /**
     * Видимая высота экрана (нужна для корректной настройки высоты и позиции текста)
     */
    private var availableHeight = 0f
    /**
     * From DISABLE_TRANSFORM; when true, setViewBitmap hides the component border and blocks
     * moving components.
     */
    private var transformDisabled = false

    /**
     * Created on first use in registerKeyboardListener; onDestroy removes all of its listeners.
     */
    private val keyboardWatcher by lazy { SoftKeyboardWatcher(this) }

    /**
     * Key under which the shared history state is saved and restored. It is set on the edit path,
     * in onRestoreState, from a parsed operation's cookie uuid, or randomly at the end of
     * onSimpleOpen. processAndApplyOnPhoto reads it, and reading it before any of these would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var cookieUUID: String
    /**
     * Caller package taken from PS_EXTRA_POSTERS_PACKAGE_NAME; returnEditedCookie passes it on
     * when granting URI permissions for the returned cookie.
     */
    private var packageName: String? = null

    /**
     * The coroutine that restores saved state. It is set back to null when it finishes or finds no
     * saved cookie. awaitRestoreJob and the request-116 result handler join it, so a preset is
     * never applied under a half-restored layout.
     */
    private var restoreJob: Job? = null

    /**
     * The item most recently reported by onItemRemoved. onItemAdded links it as previousItem of
     * the next matching added item, and onHistoryChanged drops it when nothing is selected.
     */
    private var pendingHistoryItem: BaseHistoryItem? = null

    /**
     * Prompts only when there is an editable component and hasUnsavedChanges is true. Save goes
     * through finishEditing and its usual result routing. Discard cancels and finishes. Without a
     * prompt the activity finishes without setting a result here.
     */
    private fun showDiscardDialog() {
        if (layout.hasEditableComponent() && hasUnsavedChanges()) {
            SimpleDialog.newBuilder().setTitle(R.string.save_title).setMessage(R.string.discard_text)
                .setPositiveButton(R.string.save).setNegativeButton(R.string.discard).build()
                .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                    override fun onNegative() {
                        discardChanges()
                        setResult(RESULT_CANCELED)
                        finish()
                    }

                    override fun onPositive() {
                        finishEditing()
                    }
                }).show(this)
        } else {
            finish()
        }
    }

    /**
     * Builds the background on Dispatchers.Default and then applies it to the layout back in the
     * caller's context. In mask mode the canvas is a white bitmap with the photo's size and
     * config, falling back to ARGB_8888 when the config is null; otherwise it is
     * BitmapUtils.prepareBitmap of the photo. The holder must already have a photo, from loadPhoto
     * or session recovery, and readIntentFlags must already have run.
     */
    private suspend fun setViewBitmap() {
        val bitmap = withContext(Dispatchers.Default) {
            val photoBitmap = PhotoHolder.getInstance().photo.bitmap
            val result = if (maskMode) {
                Bitmap.createBitmap(
                    photoBitmap.width,
                    photoBitmap.height,
                    photoBitmap.config ?: Bitmap.Config.ARGB_8888
                ).also { it.eraseColor(Color.WHITE) }
            } else BitmapUtils.prepareBitmap(photoBitmap)

            BitmapUtils.blur(result, true)
            result
        }
        layout.setSourceBitmap(bitmap)
        layout.setBlurredBitmap(BitmapUtils.getBlurredBitmap())
        // These mask-mode settings are also applied again in the add-text callbacks, so texts
        // added later get the same styling.
        if (maskMode) {
            layout.setTextColor(Color.BLACK)
            layout.setGlowAlpha(85)
            layout.setMaxZoom(15f)
        }
        layout.setMaskMode(maskMode)
        layout.setBorderVisible(!transformDisabled)
        layout.setMoveAllowed(!transformDisabled)
        // The grid was hidden in onCreate; it is shown only once a background exists.
        GridPainter.instance.visibility = View.VISIBLE
    }

    /**
     * The remove button shows only when more than one component exists: 2 children shows it, 1
     * hides it. When RETURN_RESULT_WITH_COOKIES is set it is never touched, which matches
     * openOptionsFragment hiding it in that mode.
     */
    private fun updateRemoveButton() {
        if (!intent.getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false)) {
            (supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container) as? TextOptionsFragment)?.let {
                it.setShowRemoveButton(layout.getChildCount() > 1)
            }
        }
    }

    /**
     * Keeps the vertical-text toggle in line with the selected component after undo or redo
     * changes it.
     */
    private fun updateVerticalTextButton() {
        val fragment =
            supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container) as? TextOptionsFragment
        fragment?.setVerticalTextButtonSelected(layout.getSelectedTextComponent().isVerticalText())
    }

    private fun registerBackCallback() {
        onBackPressedDispatcher.addCallback(this) {
            handleBack()
        }
    }

    /**
     * Saves the text as operation type 18. An operationPosition of -1 means a new operation, which
     * is appended. Any other position updates the stored copy at that index. Either way the
     * preview bitmap and hasModifiedComponent go along. It is called on Dispatchers.Default from
     * processAndApplyOnPhoto.
     */
    private fun saveOperation(cookie: MultiTextCookie, previewBitmap: Bitmap) {
        val operation = Operation(18, cookie)
        if (operationPosition == -1) {
            StudioLib.getOperations().addOperationAndNotify(
                operation,
                previewBitmap,
                layout.hasModifiedComponent()
            )
        } else {
            StudioLib.getOperations().updateOperationCopyAt(
                operationPosition,
                operation,
                previewBitmap,
                layout.hasModifiedComponent()
            )
        }

        logSave(operation.typeName)
    }

    /**
     * Inserts a component at the given index, or where the layout chooses when the index is null,
     * and applies the cookie inside the creation callback.
     */
    private fun addTextWithCookie(
        textCookie: TextCookie,
        position: Int? = null
    ) {
        layout.addComponentAt(false, false, position) {
            it.setTextCookie(textCookie, true, false, true)
        }
    }

    /**
     * Only the closing of the keyboard matters here; it refreshes the remove button, because the
     * component count may have changed while typing.
     */
    private fun registerKeyboardListener() {
        keyboardWatcher.addListener(object : SoftKeyboardWatcher.KeyboardListener {
            override fun onSoftKeyboardOpened(availableHeightInPx: Int) {}
            override fun onSoftKeyboardClosed() {
                updateRemoveButton()
            }
        })
    }

    /**
     * A fragment in the bottom bar can block the back action. The flow goes on to the discard
     * dialog only when there is no fragment, or when the fragment is a BackPressListener whose
     * onBackPressed returns true. A fragment that does not implement the listener also stops it
     * here.
     */
    private fun handleBack() {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        if (fragment != null) {
            if (fragment !is BackPressListener || !fragment.onBackPressed()) return
        }
        showDiscardDialog()
    }

    /**
     * A new operation (position -1) always counts as unsaved. Otherwise the stored operation
     * copy's cookie is compared with the layout's current cookie through equals.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (operationPosition == -1) return true
        return !StudioLib.getOperations().getOperationCopyAt(operationPosition).cookie.equals(layout.getCookie())
    }

    /**
     * A JSONException yields an empty array instead of failing, and restoreCookies then treats the
     * input as a new cookie.
     */
    private fun parseJsonArray(json: String?): JSONArray {
        return try {
            JSONArray(json)
        } catch (e: JSONException) {
            JSONArray()
        }
    }

    private suspend fun loadPhoto(imagePath: String?): PhotoEditor = withContext(Dispatchers.Default) {
        // The caller's photo becomes the holder's photo, which setViewBitmap and the save path read.
        PhotoHolder.getInstance().setPhotoPaths(imagePath, "")
        return@withContext PhotoHolder.getInstance().photo
    }

    /**
     * Notifies the options fragment that the state of the layout has changed
     */
    private fun notifyOptionsStateChanged() {
        val optionsFragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        if (optionsFragment is StateListener) {
            optionsFragment.onStateChanged()
        }
    }

    /**
     * Order matters here. The photo must be loaded into the holder before setViewBitmap reads it,
     * and the cookies are restored only after the background is set. A fresh UUID is created
     * because no operation supplies one on this path.
     */
    private fun onActionEdit(extras: Bundle) {
        cookieUUID = UUID.randomUUID().toString()
        openedFromAnotherApp = true
        packageName = extras.getString("PS_EXTRA_POSTERS_PACKAGE_NAME")

        lifecycleScope.launch {
            loadPhoto(extras.getString("PS_EXTRA_FILE_PATH"))
            readIntentFlags()
            setViewBitmap()
            restoreCookies(extras)
            openOptionsFragment(forceShowKeyboard = true)
        }
    }

    /**
     * Called for every plain text added through addTextWithCallbackSuspend. It reapplies the
     * mask-mode styling so new text matches, then opens or refreshes the options fragment without
     * forcing the keyboard.
     */
    private fun addTextCallback(textComponent: TextEditorComponent) {
        if (maskMode) {
            layout.setTextColor(Color.BLACK)
            layout.setGlowAlpha(85)
            layout.setMaxZoom(15f)
        }

        openOptionsFragment()
    }

    /**
     * Same as addTextCallback, except that the options fragment is opened with the keyboard
     * forced.
     */
    private fun addPresetTextCallback(textComponent: TextEditorComponent) {
        if (maskMode) {
            layout.setTextColor(Color.BLACK)
            layout.setGlowAlpha(85)
            layout.setMaxZoom(15f)
        }

        openOptionsFragment(forceShowKeyboard = true)
    }

    /**
     * Undo path for an item whose previous event was ADD. It fills the component just created by
     * addTextWithCallback with the history item's cookie, then refreshes the remove button and
     * redraws.
     */
    private fun addHistoryTextCallback(
        historyItem: TextHistoryItem,
        needSelect: TextEditorComponent
    ) {
        needSelect.setTextCookie(historyItem.cookie, true, false, true)
        updateRemoveButton()
        layout.invalidate()
    }

    /**
     * Redo counterpart of addHistoryTextCallback, used when the redone item's own event is ADD.
     */
    private fun addRedoTextCallback(
        redoItem: TextHistoryItem,
        needSelect: TextEditorComponent
    ) {
        needSelect.setTextCookie(redoItem.cookie, true, false, true)
        updateRemoveButton()
        layout.invalidate()
    }


    /**
     * Fits the layout to the available height and updates the grid bounds
     */
    private fun updateBounds() {
        val imageRect = layout.displayRect ?: return
        // Landscape reserves nothing. Portrait reserves watermark_text_height only while the
        // fragment's watermark view is visible.
        val availableHeight = if (StudioLib.isLandscape()) {
            0f
        } else {
            val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
            val isWatermarkVisible = fragment?.view?.findViewById<View>(R.id.watermark_text_view)?.visibility == View.VISIBLE

            if (isWatermarkVisible) resources.getDimension(R.dimen.watermark_text_height) else 0f
        }

        // The local availableHeight shadows the field, so this.availableHeight is the measured
        // screen height. For example, 1600 measured minus a 48 watermark minus a 700 keyboard fits
        // the image to 852.
        layout.fitToHeight(this.availableHeight - availableHeight - keyboardHeight)

        // The rect is copied so that mapRect does not change displayRect, and the grid follows the
        // image as currently transformed.
        val transformedRect = RectF(imageRect)
        layout.getTransformMatrix().mapRect(transformedRect)

        GridPainter.setGridBounds(
            transformedRect.left,
            transformedRect.top,
            transformedRect.right,
            transformedRect.bottom
        )
    }

    private fun onRestoreState(savedInstanceState: Bundle) {
        openedFromAnotherApp = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP")
        packageName = savedInstanceState.getString("ANOTHER_APP_PACKAGE_NAME")
        isNewCookie = savedInstanceState.getBoolean("IS_NEW_CREATED")
        // The fallback UUID is used when the bundle holds no COOKIE_UUID.
        cookieUUID = savedInstanceState.getString("COOKIE_UUID", UUID.randomUUID().toString())

        restoreJob = lifecycleScope.launch {
            // make sure the session recovery is complete before continuing
            awaitSessionRecovery()

            readIntentFlags()
            setViewBitmap()

            // Without a saved cookie the job ends early and the options fragment is not opened.
            val cookie =
                savedInstanceState.getParcelable<MultiTextCookie>("TEXT_COOKIE") ?: run {
                    restoreJob = null
                    return@launch
                }

            layout.awaitNextDraw()
            // The selection is cleared before the saved cookie replaces the layout contents, and
            // the fragment is opened only afterwards so it binds to the restored selection.
            layout.deactivateSelected()
            layout.applyCookie(cookie, true, false)
            openOptionsFragment()
            restoreJob = null
        }
    }

    /**
     * Every start path calls this before setViewBitmap, because both flags change how the
     * background and the layout are set up.
     */
    private fun readIntentFlags() {
        maskMode = intent.getBooleanExtra("IS_MASK_MODE", false)
        transformDisabled = intent.getBooleanExtra("DISABLE_TRANSFORM", false)
    }

    /**
     * The extras are checked in a fixed priority: a non-empty MULTI_TEXT_COOKIE array, then
     * TEXT_COOKIE, then a preset operation, and otherwise the operation at OPERATION_POSITION. In
     * that last case a new text falls back to loading its style from settings.
     */
    private fun onSimpleOpen() {
        lifecycleScope.launch {
            readIntentFlags()
            setViewBitmap()
            layout.awaitNextDraw()

            if (intent.hasExtra("MULTI_TEXT_COOKIE") &&
                intent.getParcelableArrayExtra("MULTI_TEXT_COOKIE")!!.isNotEmpty()
            ) {
                openWithMultiTexts()
            } else if (intent.hasExtra("TEXT_COOKIE")) {
                openSingleText()
            } else if (isEditPresetOperation()) {
                parsePresetOperation()
            } else {
                val isTextPreset = intent.getBooleanExtra("IS_TEXT_PRESET", false)
                val isParsed = parseOperationAt(intent.getIntExtra("OPERATION_POSITION", -1))

                if (!isParsed && !maskMode && !isTextPreset) {
                    loadStyleFromSettings = true
                }

                // The keyboard is forced for presets, for mask mode, or when
                // START_WITH_OPTION_INDEX is given. Only when it is not forced is a layout pass
                // requested here.
                val forceKeyboard = isTextPreset || maskMode ||
                        intent.getIntExtra("START_WITH_OPTION_INDEX", -1) != -1

                openOptionsFragment(isTextPreset, forceKeyboard)

                if (!forceKeyboard) layout.requestLayout()
            }

            // parseOperation may already have taken the UUID from the operation's cookie, so a
            // random one is made only when none was set.
            if (!::cookieUUID.isInitialized) {
                cookieUUID = UUID.randomUUID().toString()
            }
        }
    }

    /**
     * When a TextOptionsFragment is already present it is only told about the new selection, and
     * both arguments are ignored. Otherwise a new fragment replaces whatever is in the container.
     * It shows the remove button only with more than one child and not in cookie-returning mode,
     * and the add button defaults to shown.
     */
    private fun openOptionsFragment(isTextPreset: Boolean = false, forceShowKeyboard: Boolean = false) {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        if (fragment is TextOptionsFragment) {
            fragment.onNewComponentSelected()
            return
        }

        val showAddOrCloneButton = intent.getBooleanExtra("SHOW_ADD_OR_CLONE_BUTTON", true)
        val returnResultWithCookies = intent.getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false)
        val applyPostProcess = intent.getBooleanExtra("APPLY_POST_PROCESS", false)

        supportFragmentManager.replaceFragment(
            R.id.bottom_bar_fragment_container,
            TextOptionsFragment.newInstance(
                showUndoRedoInBottomBar = true,
                showAddButton = showAddOrCloneButton,
                showRemoveButton = layout.getChildCount() > 1 && !returnResultWithCookies,
                isTextPreset = isTextPreset,
                showKeyboardAfterSelectText = forceShowKeyboard
            ),
            "TextOptionsFragment"
        )
    }

    private fun isEditTextAction(action: String?): Boolean = "com.ixlevia.photostudio.action.EDIT_TEXT" == action
    private fun isEditPresetOperation() = intent.getBooleanExtra("EDIT_PRESET_OPERATION", false)

    /**
     * Without SELECTED_TEXT_INDEX, each cookie is added at its own index. With an index, the
     * fragment is opened and given a component first, adding an empty text if the layout has none.
     * The selected cookie goes through the styles dialog and the others are appended. For example,
     * with 3 cookies and index 1, cookie 1 is forwarded and cookies 0 and 2 are appended in order.
     */
    private suspend fun openWithMultiTexts() {
        val cookies = intent.getParcelableArrayExtra("MULTI_TEXT_COOKIE")!!
            .map { it as TextCookie }
            .toMutableList()

        val position = intent.getIntExtra("SELECTED_TEXT_INDEX", -1)
        // simple case when there is no selected text
        if (position < 0) {
            cookies.forEachIndexed { index, textCookie ->
                addTextWithCookie(textCookie, index)
            }
        } else {
            openOptionsFragment(false, false)

            val fragment = supportFragmentManager
                .findFragmentById(R.id.bottom_bar_fragment_container)

            if (fragment is TextOptionsFragment) {
                // ensure at least one text is added
                if (fragment.component == null) {
                    if (layout.getComponentList().isNotEmpty()) {
                        fragment.component = layout.getComponentList()[0]
                    } else {
                        addTextWithCallbackSuspend(null)
                        fragment.addTextToHistoryOnKeyboardClose()
                        fragment.component = layout.getComponentList()[0]
                    }
                }

                // open the selected text
                fragment.onTextStylesDialogForward(
                    cookies[position],
                    true
                )
                cookies.removeAt(position)
            }

            cookies.forEach {
                addTextWithCookie(it)
            }
        }

        // position is -1 in the no-selection case, which is passed to setActive unchanged.
        layout.setActive(position)

        (supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container) as? TextOptionsFragment)
            ?.let { it.component = layout.getSelectedTextComponent() }
        // In the no-selection case a further text is added afterwards: the TEXT_COOKIE text, a new
        // empty preset-style text, or, for preset edits, the preset operation restored into the
        // last index.
        if (position < 0) {
            if (!isEditPresetOperation()) {
                if (intent.hasExtra("TEXT_COOKIE")) {
                    openSingleText()
                } else {
                    layout.addTextWithCallback(false) { addPresetTextCallback(it) }
                }
            } else {
                parsePresetOperation(layout.getComponentList().size - 1)
            }
        }
        layout.requestLayout()
    }

    /**
     * Adds a text through the layout's callback, applies the cookie when one is given, and then
     * runs the usual add-text setup.
     */
    override suspend fun addTextWithCallbackSuspend(textCookie: TextCookie?) {
        layout.addTextWithCallback(false) {
            if (textCookie != null) it.setTextCookie(textCookie, true, false, true)
            addTextCallback(it)
        }
    }

    /**
     * Launched on lifecycleScope because adding a text suspends; a null cookie adds a default
     * text.
     */
    override fun onTextCookieApplied(cookie: TextCookie?) {
        lifecycleScope.launch { addTextWithCallbackSuspend(cookie) }
    }

    /**
     * Returns at once when no restore is in progress.
     */
    override suspend fun awaitRestoreJob() {
        restoreJob?.join()
    }

    /**
     * The fragment is opened first so that a TextOptionsFragment exists to receive the cookie from
     * TEXT_COOKIE.
     */
    private fun openSingleText() {
        openOptionsFragment(false, false)
        val textCookie = intent.getParcelableExtra<TextCookie>("TEXT_COOKIE")
        (supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container) as? TextOptionsFragment)
            ?.onReadyTextDialogForward(textCookie)
        layout.requestLayout()
    }

    /**
     * The JSON is read twice. org.json only counts the elements to decide isNewCookie, and Gson
     * builds the TextCookie array. An empty array stops before touching the layout. Any exception
     * is logged and leaves the layout as it was, with isNewCookie already set.
     */
    private fun restoreCookies(extras: Bundle) {
        try {
            val cookieString = extras.getString("PS_EXTRA_COOKIE")
            val array = parseJsonArray(cookieString)
            isNewCookie = array.length() == 0
            if (isNewCookie) return

            val cookies = PosterGson.gson.fromJson(
                cookieString,
                Array<TextCookie>::class.java
            )
            layout.deactivateSelected()
            cookies!!.forEach {
                layout.addTextFromCookie(it)
            }
        } catch (e: Exception) {
            Logger.instance.error(e)
        }
    }

    /**
     * Only MultiTextCookie operations are applied. Each text cookie is changed in place first: an
     * unknown font id becomes the default font, and an unavailable texture or background texture
     * becomes -1.
     */
    private suspend fun parseOperation(op: Operation, position: Int? = null) {
        val cookie = op.cookie as? MultiTextCookie ?: return
        val config = StudioLib.getProjectConfig()

        // if the font was removed reset it to the default one
        cookie.textCookieList.forEach {
            if (config.getFontById(it.fontId) == null) {
                it.fontId = config.defaultFont.id
            }
            if (!TextureRepository.isTextureAvailable(it.textureId)) {
                it.textureId = -1
            }
            if (!TextureRepository.isTextureAvailable(it.backgroundTextureId)) {
                it.backgroundTextureId = -1
            }
        }

        // With an index only that slot is restored; otherwise the whole cookie replaces the
        // layout.
        if (position != null)
            layout.restoreCookieAt(cookie, true, index = position)
        else layout.applyCookie(cookie, true)

        // restore history if needed
        if (cookie.uuid != null) {
            cookieUUID = cookie.uuid
            historyManager.restoreState(cookie.uuid)
        }
    }

    /**
     * Returns false for a missing operation or one whose type is not 18, and onSimpleOpen then
     * treats the session as a new text.
     */
    private suspend fun parseOperationAt(position: Int): Boolean {
        val operation = StudioLib.getOperations().getOperationCopyAt(position)
        if (operation == null || operation.type != 18) return false
        parseOperation(operation)
        return true
    }

    /**
     * Does nothing while the operations copy is empty. It applies the last entry of operationList
     * and then clears the copy, so the preset is applied once.
     */
    private suspend fun parsePresetOperation(index: Int? = null) {
        if (StudioLib.getOperations().isOperationsCopyEmpty()) return
        val operations = StudioLib.getOperations().operationList.toMutableList()
        parseOperation(operations.last(), index)
        StudioLib.getOperations().clearOperationsCopy()

        val selectedTextComponent = layout.getSelectedTextComponent()
        val presetName = intent.getStringExtra("PRESET_NAME")
        // The preset is recorded against the selected component's unique id; finishEditing logs it
        // as saved only if that component still exists.
        if (presetName != null) {
            PresetAnalytics.logPresetOpened("TextEditorActivityPreset", presetName)
            viewModel.addPreset(selectedTextComponent.uniqueId, presetName)
        }

        // For a whole-layout preset the sample texts are replaced: a single component gets an
        // empty string, several get the placeholder R.string.text, and each is recalculated and
        // refreshed.
        if (index == null) {
            val isSingleText = layout.getChildCount() == 1
            for (component in layout.getComponentList()) {
                val text = if (isSingleText) "" else getString(R.string.text)
                component.setText(text)
                component.recalculate()
                component.refresh()
            }
        }
        openOptionsFragment(false, true)
    }

    /**
     * The buffer has one int per pixel, so a 1080x1350 image needs 1,458,000 ints. It starts
     * zeroed when any component is modified and is otherwise copied from the bitmap. The result
     * goes back into the holder's photo only outside mask mode and with no modified component.
     */
    private fun getImageBitmapCopy(): Bitmap {
        val bitmap = layout.getImageBitmap()
        try {
            val size = bitmap.width * bitmap.height
            val pixels = IntArray(size)
            if (layout.hasModifiedComponent())
                pixels.fill(0, 0, size)
            else bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

            layout.drawComponents(bitmap, pixels)
            if (!maskMode && !layout.hasModifiedComponent())
                PhotoHolder.getInstance().photo.setBitmap(bitmap, pixels)
        } catch (e: Throwable) {
            throw e
        }

        return bitmap
    }

    /**
     * When a font still needs unlocking nothing is saved here; the unlock flow calls finishEditing
     * again. Otherwise the history is saved under cookieUUID and the cookie is stamped with the
     * same uuid. The bitmap is rendered and saved on Dispatchers.Default, where any Throwable
     * turns into RESULT_CANCELED, and the result is set and the activity finished on Main.
     */
    private fun processAndApplyOnPhoto() {
        val multiTextCookie = layout.getCookie()
        if (!needsFontUnlock(multiTextCookie)) {
            historyManager.saveState(cookieUUID)
            multiTextCookie.setUuid(cookieUUID)

            showProgressDialog()

            lifecycleScope.launch(Dispatchers.Default) {
                val saved = try {
                    saveOperation(multiTextCookie, getImageBitmapCopy())
                    true
                } catch (e: Throwable) {
                    false
                }
                withContext(Dispatchers.Main) {
                    setResult(if (saved) RESULT_OK else RESULT_CANCELED)
                    finish()
                }
            }
        }
    }

    /**
     * The check is skipped entirely when either remote-config flag is true. Otherwise the first
     * non-null text whose font belongs to a pack above 0 that has not been purchased starts the
     * workspace unlock action with finishEditing as its callback, and true is returned. Fonts in
     * pack 0 or with unknown ids never block.
     */
    private fun needsFontUnlock(cookie: MultiTextCookie): Boolean {
        if (!StudioLib.getRemoteConfig().getBoolean("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN") &&
            !StudioLib.getRemoteConfig().getBoolean("11449_SAVE_PRESET")
        ) {
            for (textCookie in cookie.textCookieList) {
                if (textCookie != null) {
                    val font = StudioLib.getProjectConfig().getFontById(textCookie.fontId)
                    if (font != null && font.pack > 0 && !StudioLib.getPacksStore().isPurchased(font.pack)) {
                        StudioLib.getWorkspaceView().onActivityAction(this, font.pack, font.id) {
                            finishEditing()
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Result path for the external edit action. It grants URI permissions to the caller's package
     * on the cookie, returns it as a JSON array with the isNew flag, and clears the photo that
     * loadPhoto put into the holder.
     */
    private fun returnEditedCookie() {
        val updatedCookie = TextCookieUriGranter.grantMultiTextCookiePermissions(
            this@TextEditorActivity,
            layout.getCookie(),
            packageName
        )
        val data = Intent("com.ixlevia.photostudio.action.EDIT_TEXT").apply {
            putExtra("PS_EXTRA_COOKIE", updatedCookie.toJsonArray().toString())
            putExtra("PS_EXTRA_IS_NEW", isNewCookie)
        }
        setResult(RESULT_OK, data)
        PhotoHolder.getInstance().clearPhoto()
        finish()
    }

    /**
     * Called from onActivityResult for request 500.
     */
    private fun resetLayout() {
        layout.fixInvalidStyles()
    }

    /**
     * Called from onActivityResult for requests 300 and 1200.
     */
    private fun clearLayoutState() {
        layout.updateFonts()
    }

    private fun finishEditing() {
        // Both template positions go back to 0 on every finish through this method, as they also
        // do in discardChanges.
        StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_TEMPLATE_POSITION", 0)
        StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0)
        // use this extra if TextEditorActivity is opened via intent without
        // the need to save photo, but to get array of text cookies
        val returnResultWithCookies = intent.getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false)
        val applyPostProcess = intent.getBooleanExtra("APPLY_POST_PROCESS", false)

        if (viewModel.textIdToPresetMap.isNotEmpty()) {
            val list = layout.getComponentList()
            for (presetOption in viewModel.textIdToPresetMap.values) {
                val n = list.indexOfFirst { it.uniqueId == presetOption.id }
                if (n > -1) {
                    PresetAnalytics.onPresetAdded(presetOption.presetName)
                    PresetAnalytics.logPresetSaved("TextEditorActivityPreset", presetOption.presetName)
                }
            }
        }

        // Results are routed in priority order. The cookie-returning and post-process modes cache
        // the cookie and return it as JSON. The external edit action goes through
        // returnEditedCookie. Any other case renders into the photo and saves.
        if (returnResultWithCookies || applyPostProcess) {
            TextCookieCache.getInstance().addMultiCookie(layout.getCookie())
            setResult(RESULT_OK, Intent().apply {
                putExtra("PS_EXTRA_COOKIE", layout.getCookie().toJsonArray().toString())
                putExtra("PS_EXTRA_IS_NEW", isNewCookie)
            })
            finish()
        } else if (openedFromAnotherApp)
            returnEditedCookie()
        else processAndApplyOnPhoto()
    }

    override fun setTextEditing(enabled: Boolean) {
        layout.setTextDoubleClickEnabled(enabled)
    }

    /**
     * Adds a new component built from the selected component's current cookie, then refreshes the
     * remove button because the component count grew.
     */
    override fun onTextReset() {
        val component = layout.getSelectedTextComponent()
        val cookie = component.cookie
        layout.addTextFromCookie(cookie)
        updateRemoveButton()
    }

    /**
     * Builds the history entry for the selected component, tagged with the given event name.
     */
    override fun getItem(event: String): BaseHistoryItem = layout.createSelectedHistoryItem(event)

    /**
     * Brings the fragment's undo and redo controls in line with the shared history when editing
     * starts.
     */
    override fun onTextEditStart() {
        onUndoAvailableChanged(historyManager.canUndo())
        onRedoAvailableChanged(historyManager.canRedo())
    }

    fun onTextEditEnd() {}

    /**
     * The requested layout pass reaches onLayoutChange, which calls updateBounds with the new
     * height subtracted.
     */
    override fun onHeightChanged(height: Int) {
        keyboardHeight = height
        layout.requestLayout()
    }

    /**
     * Removes the selected text component; finishes when nothing was removed and its text is blank
     */
    override fun onRemoveLayer(recordToHistory: Boolean) {
        if (layout.removeSelectedComponent(recordToHistory)) {
            val fragment = supportFragmentManager
                .findFragmentById(R.id.bottom_bar_fragment_container) as? TextOptionsFragment
            fragment?.let {
                it.onNewComponentSelected()
                val returnResultWithCookies =
                    intent.getBooleanExtra("RETURN_RESULT_WITH_COOKIES", false)
                if (!returnResultWithCookies) {
                    it.setShowRemoveButton(layout.getChildCount() > 1)
                }
            }
        } else {
            // Nothing was removed; if the remaining text is blank the activity closes without
            // setting a result here.
            val text = layout.getSelectedTextComponent().text
            if (text.trim().isEmpty()) {
                finish()
            }
        }
    }

    /**
     * The branch depends on the event of the item before the undone one. ADD rebuilds a component
     * from this item's cookie. REMOVE removes the selected component without recording it. Any
     * other event applies the undo item, and when it leaves the only component with a blank
     * previous text the options are hidden.
     */
    override fun onUndo(historyState: Pair<BaseHistoryItem, BaseHistoryItem>) {
        val historyItem = historyState.second as TextHistoryItem
        val previousEvent = historyItem.previousItem?.event
        when (previousEvent) {
            "ADD" -> {
                layout.addTextWithCallback(false) { addHistoryTextCallback(historyItem, it) }
            }
            "REMOVE" -> {
                onRemoveLayer(false)
                updateRemoveButton()
            }
            else -> {
                var cookieEmpty = false
                val previousItem = historyItem.previousItem
                if (layout.getChildCount() == 1 && previousItem is TextHistoryItem) {
                    if (previousItem.cookie.text.trim().isEmpty()) cookieEmpty = true
                }
                layout.applyUndoItem(historyItem)
                if (cookieEmpty) {
                    val fragment = supportFragmentManager
                        .findFragmentById(R.id.bottom_bar_fragment_container)
                    if (fragment is TextOptionsFragment) {
                        fragment.hideOptions()
                    }
                }
                updateRemoveButton()
                updateVerticalTextButton()
                notifyOptionsStateChanged()
            }
        }
    }

    override fun initBillingManager() {
        val manager = BillingFactory.createBillingManager(this)
        // Locked fonts and textures are drawn with their lock state, so the layout redraws once
        // billing is ready and whenever purchases change.
        manager.addListener(object : BillingManager.PurchasesListener {
            override fun onReady() = this@TextEditorActivity.layout.invalidate()

            override fun onPurchasesChanged(skuList: List<String>, isPurchased: Boolean) =
                this@TextEditorActivity.layout.invalidate()
        })
        // Stored in the billingManager property, which this class does not declare.
        billingManager = manager
    }

    /**
     * Applying a text edit is carried out as a redo on the shared history.
     */
    override fun onTextEditApply() {
        historyManager.redo()
    }

    /**
     * Resetting a text edit is carried out as an undo on the shared history.
     */
    override fun onTextEditReset() {
        historyManager.undo()
    }

    /**
     * Both the external-app and mask-mode branches set RESULT_CANCELED. Mask mode also re-prepares
     * the holder's photo bitmap, because setViewBitmap used a white canvas instead. The template
     * positions are reset in every case.
     */
    fun discardChanges() {
        if (openedFromAnotherApp) {
            PhotoHolder.getInstance().clearPhoto()
            setResult(RESULT_CANCELED)
        }
        if (maskMode) {
            BitmapUtils.prepareBitmap(PhotoHolder.getInstance().getPhotoSynced(false).bitmap)
            setResult(RESULT_CANCELED)
        }
        StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_TEMPLATE_POSITION", 0)
        StudioLib.getRemoteConfig().setInt("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0)
    }

    /**
     * Runs the deselect hook only when a component is passed. With no active component the pending
     * history item is dropped and the options are hidden; otherwise the fragment binds to the new
     * selection.
     */
    override fun onHistoryChanged(textEditorComponent: TextEditorComponent?, isFromHistory: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        if (fragment is TextOptionsFragment) {
            textEditorComponent?.let {
                fragment.onOldComponentDeselected()
            }
            if (layout.active == null) {
                pendingHistoryItem = null
                fragment.hideOptions()
            } else {
                fragment.onNewComponentSelected()
            }
        }
    }


    /**
     * Every finish path clears the shared history and releases the downloader, after super.finish.
     */
    override fun finish() {
        super.finish()
        historyManager.clearHistory(false)
        StudioLib.getDownloader().release()
    }

    /**
     * Ignored unless the bottom bar holds a TextOptionsFragment, and the same holds for the redo
     * control below.
     */
    override fun onUndoAvailableChanged(isUndoAvailable: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        (fragment as? TextOptionsFragment)?.updateUndoControl(isUndoAvailable)
    }

    override fun onRedoAvailableChanged(isRedoAvailable: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
        (fragment as? TextOptionsFragment)?.updateRedoControl(isRedoAvailable)
    }

    override fun onPairChanged(historyOnTop: Pair<BaseHistoryItem, BaseHistoryItem>) {}

    override fun onPairRemoved(historyOnTop: Pair<BaseHistoryItem, BaseHistoryItem>) {}

    override fun onHistoryChanged() {}

    /**
     * Links the last removed item to the newly added one. If the classes differ, or it is the same
     * object, the link is made and the item re-added only when the events differ. A different
     * object of the same class is always linked and re-added. The pending item is cleared only
     * when the classes match; otherwise it waits for a matching item.
     */
    override fun onItemAdded(historyOnTop: BaseHistoryItem) {
        if (pendingHistoryItem != null) {
            if (historyOnTop.javaClass != pendingHistoryItem?.javaClass || historyOnTop == pendingHistoryItem) {
                if (historyOnTop.event != pendingHistoryItem?.event) {
                    historyOnTop.previousItem = pendingHistoryItem
                    historyManager.addItem(historyOnTop)
                }
            } else {
                historyOnTop.previousItem = pendingHistoryItem
                historyManager.addItem(historyOnTop)
            }
        }

        if (historyOnTop.javaClass == pendingHistoryItem?.javaClass) {
            pendingHistoryItem = null
        }
    }

    override fun getSelectedComponent(): Any? = layout.getSelectedTextComponent()

    override fun getPreviousSelectedComponent(): Any? = layout.getPreviousTextComponent()

    /**
     * Kept until an item of the same class is added or the selection becomes empty.
     */
    override fun onItemRemoved(historyItem: BaseHistoryItem) {
        pendingHistoryItem = historyItem
    }

    /**
     * Unlike onUndo, this branches on the redone item's own event: ADD rebuilds a component from
     * the item's cookie, REMOVE removes the selected component without recording it, and any other
     * event applies the item.
     */
    override fun onRedo(historyState: Pair<BaseHistoryItem, BaseHistoryItem>) {
        val historyItem = historyState.second as TextHistoryItem
        when (historyItem.event) {
            "ADD" -> {
                layout.addTextWithCallback(false) { addRedoTextCallback(historyItem, it) }
            }
            "REMOVE" -> onRemoveLayer(false)
            else -> {
                // check if component need to be removed
                var cookieEmpty = false
                // A blank previous text means the component ends up empty after redo, so it is
                // removed without a history entry.
                if (historyItem.previousItem is TextHistoryItem) {
                    val textHistoryItem = historyItem.previousItem as TextHistoryItem
                    if (textHistoryItem.cookie.text.trim().isEmpty()) cookieEmpty = true
                }

                layout.applyHistoryItem(historyItem)
                if (cookieEmpty) {
                    onRemoveLayer(false)
                }
                updateRemoveButton()
                updateVerticalTextButton()
                notifyOptionsStateChanged()
            }
        }
    }

    override fun onClick(v: View) {}

    /**
     * Uses the same fragment gate as handleBack. After that it saves only when there is an
     * editable component with unsaved changes, and a new operation always counts as unsaved;
     * otherwise it discards and cancels.
     */
    override fun onApplyPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)

        if (fragment != null) {
            if (fragment !is BackPressListener || !fragment.onBackPressed()) return
        }

        if (layout.hasEditableComponent() && hasUnsavedChanges()) finishEditing()
        else {
            discardChanges()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Passes the settings-style flag to the first options fragment that attaches, then clears it.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is TextOptionsFragment && loadStyleFromSettings) {
            fragment.setLoadTextStyleFromSettings(true)
            loadStyleFromSettings = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 116 returns a preset cookie under key "multi_text_cookies". Only its first text is applied,
        // after any pending restore has finished and the layout has been drawn.
        if (requestCode == 116) {
            if (data != null) {
                val multiTextCookie = data.getParcelableExtra<MultiTextCookie>("multi_text_cookies")
                val fragment = supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
                if (fragment is TextOptionsFragment && multiTextCookie != null &&
                    multiTextCookie.textCookieList.isNotEmpty()
                ) {
                    lifecycleScope.launch {
                        restoreJob?.join()
                        layout.awaitNextDraw()
                        fragment.applyTextPreset(multiTextCookie.textCookieList.first())
                    }
                }
            }
        } else {
            // Requests 300 and 1200 call updateFonts and 500 calls fixInvalidStyles. Every result
            // other than 116 is then forwarded to the fragment in the bottom bar.
            when (requestCode) {
                300 -> clearLayoutState()
                500 -> resetLayout()
                1200 -> clearLayoutState()
            }
            supportFragmentManager.findFragmentById(R.id.bottom_bar_fragment_container)
                ?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The history listeners are set before any start path can record history. The usable height is
     * measured once, after the first layout if none has happened yet. For example, a 2000 px root
     * with a 150 px banner gives a minimum height of 1850.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_editor)
        CommonUtils.lockOrientation(this)
        showOperationTitle(R.string.text)

        HighlightManager.getInstance().attachToActivity(this)

        registerBackCallback()
        historyManager.setListener(this)
        historyManager.setUndoRedoListener(this)
        val rootView = findViewById<View>(R.id.editor_container)!!

        if (!rootView.isLaidOut || rootView.isLayoutRequested) {
            rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                    oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    availableHeight = rootView.height - resources.getDimension(R.dimen.banner_height)
                    layout.setMinHeight(availableHeight)
                }
            })
        } else {
            availableHeight = rootView.height - resources.getDimension(R.dimen.banner_height)
            layout.setMinHeight(availableHeight)
        }

        GridPainter.instance = findViewById(R.id.grid_painter)
        // The grid stays hidden until setViewBitmap has set a background.
        GridPainter.instance.visibility = View.GONE

        layout.addOnLayoutChangeListener(this)
        layout.setSelectionChangedListener(this)

        // Recovery is started before the branches, and onRestoreState waits for it with
        // awaitSessionRecovery.
        ensureSessionRecovery()
        if (savedInstanceState == null) {
            logOpen(Operation.typeName(18))
            if (isEditTextAction(intent.action)) onActionEdit(intent.extras!!) else onSimpleOpen()
        } else onRestoreState(savedInstanceState)

        ActivityTracker.register(this)
        registerKeyboardListener()
    }

    /**
     * The listeners on the companion history manager are unset so the shared manager keeps no
     * reference to this destroyed instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        keyboardWatcher.removeAllListeners()
        historyManager.setListener(null)
        historyManager.setUndoRedoListener(null)
        ActivityTracker.unregister(this)
        BitmapUtils.clear()
    }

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
        // updateBounds is skipped until onCreate has measured availableHeight, because fitting to
        // a non-positive height would be meaningless.
        if (availableHeight > 0) {
            updateBounds()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", openedFromAnotherApp)
        outState.putString("ANOTHER_APP_PACKAGE_NAME", packageName)
        outState.putBoolean("IS_NEW_CREATED", isNewCookie)

        val cookie = layout.getCookie()
        val textCookieList = cookie.textCookieList

        // The selected text's cookie is marked with whether it was being edited, with editing
        // switched off and back on around that step, so a restored layout can tell which text was
        // in edit mode.
        if (textCookieList.isNotEmpty()) {
            val editMode = layout.isSelectedEditing()
            if (editMode) layout.setSelectedEnabled(false, false)
            val layer = layout.getSelectedTextComponent()
            textCookieList.firstOrNull { it.uniqueId == layer.uniqueId }?.setEditing(editMode)
            if (editMode) layout.setSelectedEnabled(true, false)
        }
        outState.putParcelable("TEXT_COOKIE", cookie)

    }

    companion object {
        /**
         * A single manager held in the companion object and shared by every instance of this
         * activity, so its history survives recreation. That is why finish clears it and onDestroy
         * unsets the listeners.
         */
        private val historyManager = HistoryManager<BaseHistoryItem>()
    }

    enum class SingleOptionSetup {
        NONE,
        BORDER,
        SHADOW,
        MIRROR,
        FILL,
        GLOW
    }

    enum class StartWithOption {
        NONE,
        MASK,
        MIRROR,
        PATH,
        TEXT_STYLES,
        FONT_PACK,
        JUST_TEXT
    }
}
