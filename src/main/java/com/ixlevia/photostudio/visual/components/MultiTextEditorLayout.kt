/*
 * A photo view that lays a list of TextComponent layers over a bitmap and keeps one of them
 * selected through the components' isActive flag. Touches are mapped back through inverseMatrix,
 * passed to every component, and then given to the topmost locked component or else to the active
 * one. New components are inserted at once, but their bitmap, scale and margins are set only after
 * waitForLayout, in a MainScope coroutine, so callers needing a ready component use the callback
 * or addComponentAwait. transformMatrix, set by fitToHeight, is shared by drawing, touch mapping
 * and the components' base scale and margins. Undo entries go in pairs to a listener taken from
 * the Context.
 */
package com.ixlevia.photostudio.visual.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.values
import androidx.core.view.ViewCompat
import app.context.StudioLib
import com.ixlevia.posters.R
import app.ui.callbacks.HistoryListener as OnSelectionChangedListener
import com.ixlevia.photostudio.data.MultiTextCookie
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.history.TextHistoryItem
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.HistoryManager
import java.util.Observable
import java.util.Observer
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class MultiTextEditorLayout : SimplePhotoView, Observer {
    /**
     * View-level matrix that onDraw concatenates before anything is drawn; it stays identity until
     * fitToHeight, and inverseMatrix is always reset from it so that touches map back to the same
     * space.
     */
    private val transformMatrix = Matrix()
    private val inverseMatrix = Matrix()

    /**
     * Time of the last ACTION_DOWN that reached a component, compared on ACTION_UP against a 200
     * ms limit.
     */
    private var lastTouchTime: Long = 0
    /**
     * Set on ACTION_MOVE and cleared on down and up, so the tap shortcut at the start of
     * onTouchEvent only fires for a gesture without moves.
     */
    private var isDragging: Boolean = false

    /**
     * These three hold the last arguments given to applyCookie or restoreCookieAt.
     */
    private var fullRestore: Boolean = false
    private var centered: Boolean = false
    private var cookie: MultiTextCookie? = null

    /**
     * Drawn under COLOR_OVERLAY only while some component is in modified state.
     */
    private var blurredBitmap: Bitmap? = null

    /**
     * Called through onHistoryChanged, mostly with the component that was active before a
     * selection change.
     */
    private var selectionListener: OnSelectionChangedListener<in TextComponent?>? = null
    private var historyListener: HistoryManager.ItemChangeListener<BaseHistoryItem>? = null

    /**
     * Index of the component that was active when setActive was last called, or -1 if none was;
     * getPreviousTextComponent reads it.
     */
    private var activeIndex: Int = -1
    private val components = mutableListOf<TextComponent>()

    /**
     * Photo's display rect rounded out, filled once on the first layout that has a display rect;
     * used as every component's visible rect and as the mapping source in drawComponents.
     */
    private val visibleRect = Rect()
    /**
     * Only its children are cancelled on detach, so the scope can still launch after the view is
     * attached again.
     */
    private val scope: CoroutineScope = MainScope()
    private val overlay: CenteringLines = CenteringLines()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Like the other single-component setters, this goes through getSelectedTextComponent, which
     * with no active component picks the last one, or adds a new component if the list is empty.
     */
    fun setBorderVisible(isBorderVisible: Boolean) {
        getSelectedTextComponent().setBorderVisible(isBorderVisible)
    }

    fun setGlowAlpha(alpha: Int) {
        getSelectedTextComponent().setGlowAlpha(alpha)
    }

    fun setMaskMode(maskMode: Boolean) {
        getSelectedTextComponent().setMaskMode(maskMode)
    }

    fun setMaxZoom(zoom: Float) {
        getSelectedTextComponent().setMaxZoom(zoom)
    }

    fun setMoveAllowed(isMoveAllowed: Boolean) {
        getSelectedTextComponent().setMoveAllowed(isMoveAllowed)
    }

    fun setSelectionChangedListener(listener: OnSelectionChangedListener<in TextComponent?>?) {
        selectionListener = listener
    }

    fun setTextColor(color: Int) {
        getSelectedTextComponent().setTextColor(color)
    }

    fun setTextDoubleClickEnabled(isEnabled: Boolean) {
        for (textComponent in components) {
            textComponent.setEnabled(isEnabled)
        }
    }

    /**
     * Blank texts are dropped before the selected index is looked up, so the index counts only
     * kept cookies. Example: texts "A", " ", "B" with "B" selected give cookies [A, B] and index
     * 1; if the selected text is blank the index is -1.
     */
    fun getCookie(): MultiTextCookie {
        val cookies: List<TextCookie> = components
            .asSequence()
            .map(::extractCookie)
            .filterNot(::isBlankCookie)
            .toMutableList()

        val indexOfFirst = cookies.indexOfFirst { textCookie ->
            textCookie.uniqueId == getSelectedTextComponent().uuid
        }

        return MultiTextCookie(cookies, indexOfFirst)
    }

    /**
     * Resumes only when onLayoutDone runs, which is after waitForLayout and the bitmap, scale and
     * margins have been set, so the new component is fully set up when this returns.
     */
    suspend fun addComponentAwait(
        addToHistory: Boolean = true,
        notifySelectionChanged: Boolean = true
    ) = suspendCoroutine<Unit> { continuation ->
        addTextWithCallback(addToHistory, notifySelectionChanged) {
            continuation.resume(Unit)
        }
    }

    /**
     * A null cookie throws at the !! below. Components are matched to cookies by position, and
     * each gets the cookie's uniqueId as its uuid.
     */
    suspend fun applyCookie(cookie: MultiTextCookie?, fullRestore: Boolean, centered: Boolean = false) {
        this.cookie = cookie
        this.fullRestore = fullRestore
        this.centered = centered

        val textCookies = cookie!!.textCookieList

        when {
            textCookies.size == components.size -> {
                textCookies.forEachIndexed { index, singleCookie ->
                    components[index].uuid = singleCookie.uniqueId
                    restoreComponent(index, singleCookie, fullRestore, centered)
                }
            }

            // Missing components are added one by one and awaited, so components[index] exists
            // before it is restored. Example: 2 components and 4 cookies add and restore indexes 2
            // and 3, and restore 0 and 1 in place.
            textCookies.size > components.size -> {
                textCookies.forEachIndexed { index, singleCookie ->
                    if (index >= components.size) {
                        // addComponentAt pushes history only when more than one component exists.
                        addComponentAwait(addToHistory = true, notifySelectionChanged = false)
                    }
                    components[index].uuid = singleCookie.uniqueId
                    restoreComponent(index, singleCookie, fullRestore, centered)
                }
            }

            else -> {
                // With fewer cookies, only removals happen, with no restore. Example: 3 components
                // and 1 cookie call removeSelectedComponent twice, which refuses to remove the
                // last component.
                repeat(components.size - cookie.textCookieList.size) {
                    removeSelectedComponent()
                }
            }
        }
    }

    /**
     * Makes sure at least one component exists; the await ends only after a layout in which the
     * image bitmap is present.
     */
    suspend fun setSourceBitmap(bmp: Bitmap?) {
        setImageBitmap(bmp)

        if (components.isEmpty()) {
            addComponentAwait()
        }
    }

    fun getComponentList(): List<TextComponent> {
        return components
    }

    fun getChildCount(): Int {
        return components.size
    }

    /**
     * Finds the component by uuid and restores the item's cookie into it; other item types, or a
     * uuid no component has, change nothing.
     */
    fun restoreFromHistory(item: BaseHistoryItem?) {
        when (item) {
            is TextHistoryItem -> {
                components.firstOrNull { it.uuid == item.uuid }?.restoreCookie(item.cookie, true, false, true)
            }
            else -> Unit
        }
    }

    /**
     * Only the first cookie of the list is used, so an empty list throws NoSuchElementException,
     * and index must be a valid position in components.
     */
    suspend fun restoreCookieAt(
        cookie: MultiTextCookie,
        fullRestore: Boolean,
        centered: Boolean = false,
        index: Int
    ) {
        this.cookie = cookie
        this.fullRestore = fullRestore
        this.centered = centered
        val singleCookie = cookie.textCookieList.first()
        restoreComponent(index, singleCookie, fullRestore, centered)
    }

    /**
     * Each component registers this layout in createComponent, so any change it notifies triggers
     * a redraw.
     */
    override fun update(observable: Observable?, data: Any?) {
        invalidate()
    }

    /**
     * activeIndex is computed before the flags change, so it records the component active at call
     * time. Then isHidden is set on selectedIndex only and cleared on all others; an index out of
     * range clears it everywhere.
     */
    fun setActive(selectedIndex: Int) {
        activeIndex = components.indexOfFirst { it.isActive }
        components.forEachIndexed { index, textComponent ->
            textComponent.isHidden = selectedIndex == index
        }
    }

    /**
     * Same as above, but the component is matched by uuid instead of position.
     */
    private fun setActive(component: TextComponent) {
        activeIndex = components.indexOfFirst { it.isActive }
        components.forEach { textComponent ->
            textComponent.isHidden = textComponent.uuid == component.uuid
        }
    }

    fun hasEditableComponent(): Boolean =
        components.firstOrNull { it.isEditable } != null

    /**
     * Each component receives its own current cookie together with the shared bitmap and pixels.
     */
    fun updateComponentsShader(bitmap: Bitmap?, pixelBitmap: IntArray?) {
        for (component in components) {
            component.updateShader(bitmap, pixelBitmap, component.cookie)
        }
    }

    fun restoreSelectedCookie(cookie: TextCookie, isFullRestore: Boolean, centered: Boolean, updateShader: Boolean) {
        getSelectedTextComponent().restoreCookie(cookie, isFullRestore, centered, updateShader)
    }

    /**
     * The given cookie gets a fresh uniqueId, which changes the caller's object, so the copy never
     * shares an id with its source. History is off in addComponentAt and pushed here after the
     * restore and shift, so both items carry the restored text.
     */
    fun addTextFromCookie(cookie: TextCookie) {
        addTextWithCallback(addToHistory = false) { component ->
            cookie.uniqueId = UUID.randomUUID()
            component.restoreCookie(cookie, true, false, true)

            centerSelectedComponent()
            val historyItem = createSelectedHistoryItem("REMOVE")
            pushAddHistory(historyItem)
            pushRemoveHistory(createSelectedHistoryItem("ADD"))
        }
    }

    fun createSelectedHistoryItem(event: String): TextHistoryItem {
        return createHistoryItem(event, getSelectedTextComponent())
    }

    fun hasModifiedComponent(): Boolean {
        if (components.isEmpty()) {
            return false
        }

        return components.any { it.hasModifications() }
    }

    /**
     * The cast throws if the drawable is not a BitmapDrawable; hasImageBitmap below is the checked
     * form.
     */
    fun getImageBitmap(): Bitmap {
        return (drawable as BitmapDrawable).bitmap
    }

    fun hasImageBitmap(): Boolean = (drawable as? BitmapDrawable)?.bitmap != null

    fun deactivateSelected() {
        getSelectedTextComponent().deactivate()
    }

    fun isSelectedEditing(): Boolean {
        return getSelectedTextComponent().isTextEditing
    }

    fun applyHistoryItem(item: BaseHistoryItem?) {
        restoreFromHistory(item)
    }

    /**
     * Restores the state linked as previousItem when there is one, else the item's own state.
     */
    fun applyUndoItem(item: BaseHistoryItem) {
        val previousItem = item.previousItem
        restoreFromHistory(previousItem ?: item)
    }

    /**
     * Returns false without changes when exactly one component is left. History items are built
     * before removeAt, so they carry the removed component's cookie.
     */
    fun removeSelectedComponent(addToHistory: Boolean = true): Boolean {
        if (components.size == 1) {
            return false
        }

        val selectedIndex = getSelectedTextComponentIndex()
        if (selectedIndex > -1) {
            if (addToHistory) {
                val historyItem = createSelectedHistoryItem("ADD")
                pushAddHistory(historyItem)
                pushRemoveHistory(createSelectedHistoryItem("REMOVE"))
            }

            components.removeAt(selectedIndex)
            // Selection moves to the previous component, or wraps to the last. Example: with 3
            // components and index 0 removed, newIndex is 1, the last of the two left; with index
            // 2 removed it is also 1.
            val newIndex = if (selectedIndex > 0) selectedIndex - 1 else components.size - 1
            setActive(newIndex)
        } else {
            // With no selection, every blank component is removed; if all were blank the list ends
            // empty and setActive(-1) selects nothing.
            components.removeAll(::isBlankComponent)
            setActive(components.size - 1)
        }

        invalidate()
        return true
    }

    /**
     * Any component whose font is not installed gets the catalog's default typeface and id; the
     * view is redrawn only when at least one changed.
     */
    fun updateFonts() {
        val fontCatalog: FontCatalog = StudioLib.getFontCatalog()
        var isChanged = false
        for (component in components) {
            if (!fontCatalog.isFontInstalled(component.fontId)) {
                val defaultFont = fontCatalog.getDefaultFont()
                component.setTypefaceStyle(defaultFont.getTypeface(), defaultFont.getId())
                isChanged = true
            }
        }

        if (isChanged) {
            invalidate()
        }
    }

    /**
     * -1 marks an unset texture and is skipped. The main texture is remapped through
     * resolveTextureId, while a border or background texture that is not available is set to 0.
     */
    fun fixInvalidStyles() {
        var isChanged = false

        for (component in components) {
            val textureId = component.textureId
            if (textureId != -1) {
                val resolvedTextureId: Int = TextureRepository.resolveTextureId(textureId)
                if (resolvedTextureId != textureId) {
                    component.setTextureId(resolvedTextureId)
                    isChanged = true
                }
            }

            val textureBorderId = component.borderTextureId
            if (textureBorderId != -1 && !TextureRepository.isTextureAvailable(textureBorderId)) {
                component.borderTextureId = 0
                isChanged = true
            }

            val backgroundTextureId = component.backgroundTextureId
            if (backgroundTextureId != -1 && !TextureRepository.isTextureAvailable(backgroundTextureId)) {
                component.backgroundTextureId = 0
                isChanged = true
            }
        }

        if (isChanged) {
            invalidate()
        }
    }

    fun setSelectedEnabled(enabled: Boolean, apply: Boolean) {
        getSelectedTextComponent().setEnabledState(enabled, apply)
    }

    fun centerSelectedComponent() {
        val selected = getSelectedTextComponent()
        val rect = selected.textBounds

        // The shift step is half the smaller side of the text bounds.
        val padding = min(rect.width() / 2f, rect.height() / 2f)

        // Example: width 1000 and bounds left 900, right 1100, height 100 give padding 50; since
        // 1150 > 1000 and 850 > 0, dx is -50. Bounds 100..300 fail the first test, and 150 < 1000
        // gives dx = +50. dy follows the same rules against height.
        val dx = when {
            rect.right + padding > width && rect.left - padding > 0 -> -padding
            rect.left + padding < width -> padding
            else -> 0f
        }

        val dy = when {
            rect.bottom + padding > height && rect.top - padding > 0 -> -padding
            rect.top + padding < height -> padding
            else -> 0f
        }

        selected.shiftLeftTop(dx, dy)
        invalidate()
    }

    /**
     * displayRect must be non-null here. The display rect is fitted into width × minHeight with
     * CENTER, so the scale is min(1, minHeight / rect height). Example: a 1500-tall rect and
     * minHeight 750 give 0.5. The image matrix's x translation is then added.
     */
    fun fitToHeight(minHeight: Float) {
        val originRect = displayRect!!
        val currentRect = RectF(originRect)
        val targetRect = RectF(0f, 0f, currentRect.width(), minHeight)
        val tempMatrix = Matrix()
        tempMatrix.setRectToRect(currentRect, targetRect, Matrix.ScaleToFit.CENTER)
        tempMatrix.mapRect(currentRect)

        val imageMatrixValues = FloatArray(9)

        transformMatrix.reset()
        imageMatrix.getValues(imageMatrixValues)
        transformMatrix.preConcat(tempMatrix)
        transformMatrix.postTranslate(imageMatrixValues[Matrix.MTRANS_X], 0f)
        transformMatrix.invert(inverseMatrix)

        // Each component takes the new scale and translation as its base scale and margins, the
        // same values addComponentAt sets.
        for (component in components) {
            val values = transformMatrix.values()
            component.setBaseScale(values[Matrix.MSCALE_X])
            component.setMargins(values[Matrix.MTRANS_X].toInt(), values[Matrix.MTRANS_Y].toInt())
        }

        invalidate()
    }

    /**
     * Returns a copy, so callers cannot change the matrix used for drawing and touch mapping.
     */
    fun getTransformMatrix(): Matrix {
        return Matrix(transformMatrix)
    }

    fun getSelectedTextComponentIndex(): Int {
        return components.indexOfFirst {
            it.isActive
        }
    }

    /**
     * When no component was active at the last setActive call, this falls back to the last
     * component that is not active now.
     */
    fun getPreviousTextComponent(): TextComponent? {
        return if (activeIndex < 0) {
            components.findLast {
                !it.isActive
            }
        } else {
            components.getOrNull(activeIndex)
        }
    }

    /**
     * Never returns null. With no active component it marks the last one with isHidden and tells
     * the listener with null; with an empty list it adds a component whose setup is still pending.
     */
    fun getSelectedTextComponent(): TextComponent {
        val selected = components.firstOrNull {
            it.isActive
        }

        return selected ?: if (components.isEmpty()) {
            addTextWithCallback()
        } else {
            components.last().also {
                it.isHidden = true
                selectionListener?.onHistoryChanged(null, false)
            }
        }
    }

    /**
     * Pending setup coroutines are cancelled, so a component added just before detaching may never
     * get its bitmap or scale. The listeners are assigned in initView, which runs only at
     * construction.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope.coroutineContext.cancelChildren()

        selectionListener = null
        historyListener = null
    }

    override fun onDraw(canvas: Canvas) {
        // Skips the whole frame while the bitmap is missing or recycled; a drawable that is not a
        // BitmapDrawable is still drawn.
        val didnRestore = drawable.let { it is BitmapDrawable && (it.bitmap == null || it.bitmap.isRecycled) }
        if (didnRestore) {
            return
        }

        // restoreToCount in finally keeps the canvas save stack balanced even if a draw call
        // throws.
        val saveCount = canvas.save()
        canvas.concat(transformMatrix)

        try {
            super.onDraw(canvas)

            // The blurred image uses the same padding and image matrix as the photo drawn by
            // super, so it covers it exactly before being dimmed. Texts are drawn last in list
            // order, so later components are on top, which matches the reversed hit search in
            // onTouchEvent.
            if (components.any { it.isModifiedState }) {
                blurredBitmap?.let { image ->
                    canvas.save()
                    canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
                    canvas.concat(getImageMatrix())
                    canvas.drawBitmap(image, null, drawable.bounds, null)
                    canvas.restore()
                }

                canvas.drawColor(COLOR_OVERLAY)
            }

            overlay.draw(canvas)
            components.forEach { it.drawContent(canvas) }
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onLayout(isLayoutChanged: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(isLayoutChanged, left, top, right, bottom)

        // Filled only once; later layout changes leave visibleRect and the guide bounds as they
        // are.
        if (visibleRect.isEmpty) {
            displayRect?.let { displayRect ->
                val rect = Rect()
                displayRect.roundOut(rect)
                visibleRect.set(rect)
                overlay.setBounds(rect)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (components.isEmpty()) {
            return false
        }

        // transform changes the event in place, so every later handler sees untransformed
        // coordinates.
        event.transform(inverseMatrix)
        dispatchTouchToComponents(event)

        val activeComponent = active

        // Tap shortcut: an up without dragging that hits neither of the active component's
        // handles, outside modified state, marks it with isHidden = false, reports it to the
        // listener and ends the event as unhandled.
        if (event.action == MotionEvent.ACTION_UP && !isDragging && activeComponent != null &&
            !(activeComponent.handleTouchMove(event) || activeComponent.handleTouchDown(event)) &&
            !activeComponent.isModifiedState) {
            activeComponent.isHidden = false
            selectionListener?.onHistoryChanged(activeComponent, false)

            invalidate()
            return false
        }

        var touchedComponent: TextComponent? = null
        // Searches from the end, the topmost drawn, for a component locked on ACTION_DOWN that
        // also claims the event through handleTouchUp.
        for (i in components.indices.reversed()) {
            val sticker = components[i]
            if (sticker.isLocked) {
                if (sticker.handleTouchUp(event)) {
                    touchedComponent = sticker
                    break
                }
            }
        }

        // Nothing under the touch: the active component takes the event
        val currentComponent = touchedComponent ?: active?.also {
            it.isLocked = true
            it.handleTouchUp(event)
        } ?: return if (event.action == MotionEvent.ACTION_DOWN) true else false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = false
                lastTouchTime = System.currentTimeMillis()

                val oldActive = active
                if (!currentComponent.isActive) {
                    setActive(currentComponent)
                    selectionListener?.onHistoryChanged(oldActive, false)
                }

                // The COMMON item pushed on down records the state before the gesture; the one on
                // up, after more than 200 ms, records the result. Example: a touch released after
                // 150 ms pushes only the down item. Components with blocked move or rotation push
                // neither.
                if (!currentComponent.isMoveBlocked && !currentComponent.isRotateBlocked) {
                    pushAddHistory(createSelectedHistoryItem("COMMON"))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                isDragging = true

                if (currentComponent.isLocked) {
                    overlay.updateFromBounds(currentComponent.textBounds)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Passes the final bounds to the centering guides, which may move the component
                // through shiftLeftTop.
                overlay.applyShift(currentComponent.textBounds, currentComponent::shiftLeftTop)
                if (System.currentTimeMillis() - lastTouchTime > 200) {
                    if (!currentComponent.isMoveBlocked && !currentComponent.isRotateBlocked) {
                        pushRemoveHistory(createSelectedHistoryItem("COMMON"))
                    }
                }

                isDragging = false
            }
            else -> Unit
        }

        return true
    }

    fun addTextWithCallback(
        addToHistory: Boolean = true,
        notifySelectionChanged: Boolean = true,
        onLayoutDone: (TextComponent) -> Unit = {}
    ): TextComponent = addComponentAt(addToHistory, notifySelectionChanged, null, onLayoutDone)

    /**
     * The component is inserted, made active and returned at once; a null index appends it.
     * Everything that needs a laid-out view and a bitmap is deferred to the coroutine.
     */
    fun addComponentAt(
        addToHistory: Boolean,
        notifySelectionChanged: Boolean,
        index: Int?,
        onLayoutDone: (TextComponent) -> Unit
    ): TextComponent {
        val oldActive = active
        val component = createComponent()

        val insertIndex = index ?: components.size
        components.add(insertIndex, component)
        setActive(component)

        // If the visible rect is already known it is given at once, so the component has bounds
        // before the coroutine runs.
        if (!visibleRect.isEmpty) {
            component.setVisibleRect(visibleRect)
        }

        scope.launch {
            waitForLayout()
            val windowRect = Rect()
            getWindowVisibleDisplayFrame(windowRect)
            component.setVisibleRect(visibleRect)
            component.deactivate()
            // The cast throws if the drawable is not a BitmapDrawable at that point.
            component.setBitmap((drawable as BitmapDrawable).bitmap)

            val values = transformMatrix.values()
            component.setBaseScale(values[Matrix.MSCALE_X])
            component.setMargins(values[Matrix.MTRANS_X].toInt(), values[Matrix.MTRANS_Y].toInt())
            onLayoutDone(component)

            // The first component never creates an undo pair, since getChildCount is 1 then.
            if (addToHistory && getChildCount() > 1) {
                pushAddHistory(createHistoryItem("REMOVE", component))
                pushRemoveHistory(createHistoryItem("ADD", component))
            }

            if (notifySelectionChanged && oldActive != null) {
                selectionListener?.onHistoryChanged(oldActive, false)
            }
        }

        return component
    }

    /**
     * Draws every text, without selection frames, over the pixels of a bitmap the size of the
     * photo, and puts the result in both the pixels and the bitmap (when it can be changed).
     */
    fun drawComponents(bitmap: Bitmap, pixels: IntArray) {
        // pixels must hold at least width × height values in row order, stride equal to width.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val canvas = Canvas(result)
        // The texts live in view coordinates, where the photo fills visibleRect.
        canvas.scale(bitmap.width / visibleRect.width().toFloat(), bitmap.height / visibleRect.height().toFloat())
        // Example: visibleRect (100, 50, 600, 425) and a 2000×1500 bitmap give scale 4 on both
        // axes, and view point (100, 50) lands on the bitmap origin.
        canvas.translate(-visibleRect.left.toFloat(), -visibleRect.top.toFloat())
        components.forEach { it.drawLayer(canvas) }
        result.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // setPixels throws on an immutable bitmap, so such a bitmap keeps its old content and only
        // pixels carries the result.
        if (bitmap.isMutable) {
            bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        }
    }

    fun setBlurredBitmap(bmp: Bitmap?) {
        blurredBitmap = bmp
        invalidate()
    }

    /**
     * Uses event.action, so only plain down and up change anything. On down, isAnimated records a
     * hit on the move handle, and isLocked a hit on either handle; on up, animation ends and only
     * the active component stays locked.
     */
    private fun dispatchTouchToComponents(event: MotionEvent) {
        components.forEach { component ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    component.isAnimated = component.handleTouchMove(event)
                    component.isLocked = component.handleTouchDown(event) || component.isAnimated
                }

                MotionEvent.ACTION_UP -> {
                    component.isAnimated = false
                    if (!component.isActive) {
                        component.isLocked = false
                    }
                }
            }
        }
    }

    /**
     * Resumes at once when the view is laid out, has no pending layout and has a bitmap. Otherwise
     * it waits for the first layout change at which a bitmap exists. The listener removes itself
     * before resuming, so the continuation is resumed once.
     */
    private suspend fun waitForLayout() = suspendCoroutine<Unit> { continuation ->
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested && hasImageBitmap()) {
            continuation.resume(Unit)
            return@suspendCoroutine
        }

        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (hasImageBitmap()) {
                    view.removeOnLayoutChangeListener(this)
                    continuation.resume(Unit)
                }
            }
        })
    }

    /**
     * First component whose isActive is true, or null when none is.
     */
    val active: TextComponent?
        get() = components.firstOrNull { it.isActive }

    /**
     * Registers this layout as observer, so the component's notifications reach update.
     */
    private fun createComponent(): TextComponent = TextComponent(context, -1).apply {
        addObserver(this@MultiTextEditorLayout)
    }

    /**
     * Snapshot used for undo; the cookie is read from the component at the time of the call.
     */
    private fun createHistoryItem(event: String, component: TextComponent): TextHistoryItem {
        return TextHistoryItem(event, true, extractCookie(component))
    }

    private fun extractCookie(component: TextComponent): TextCookie {
        return component.cookie
    }

    /**
     * Gives the item to the listener's onItemAdded; each history pair uses this for its second
     * item.
     */
    private fun pushRemoveHistory(item: TextHistoryItem) {
        historyListener?.onItemAdded(item)
    }

    /**
     * Gives the item to the listener's onItemRemoved; each history pair uses this for its first
     * item.
     */
    private fun pushAddHistory(item: TextHistoryItem) {
        historyListener?.onItemRemoved(item)
    }

    /**
     * Text made only of whitespace counts as blank, the same test isBlankCookie applies to
     * cookies.
     */
    private fun isBlankComponent(component: TextComponent): Boolean {
        return component.text.trim().isEmpty()
    }

    private fun isBlankCookie(cookie: TextCookie): Boolean {
        return cookie.text.trim().isEmpty()
    }

    /**
     * Each listener is taken from the Context only when it implements that interface, through
     * unchecked casts.
     */
    private fun initView() {
        if (context is OnSelectionChangedListener<*>) {
            selectionListener = context as OnSelectionChangedListener<TextComponent?>
        }

        super.setBackgroundColor(ResourceUtils.getThemeColor(context, R.attr.backgroundColor))

        if (context is HistoryManager.ItemChangeListener<*>) {
            historyListener = context as HistoryManager.ItemChangeListener<BaseHistoryItem>
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Clears modified state and gives an empty clip rect the photo's visible rect. The restore
     * uses a new TextCookie built from the given one, with its uniqueId set to the component's
     * uuid, so the given cookie's id stays unchanged.
     */
    private fun restoreComponent(
        index: Int,
        cookie: TextCookie,
        isFullRestore: Boolean,
        centered: Boolean
    ) {
        val component = components[index]
        component.isModifiedState = false

        if (component.clipRect.isEmpty) {
            component.clipRect.set(visibleRect)
        }

        val cookieCopy = TextCookie(cookie)
        cookieCopy.uniqueId = component.uuid
        component.restoreCookie(cookieCopy, isFullRestore, centered, true)
    }

    init {
        initView()
    }

    companion object {
        /**
         * ARGB black at alpha 0x88, about 53% opaque, used to dim the photo while a component is
         * in modified state.
         */
        private const val COLOR_OVERLAY = 0x88000000.toInt()
    }
}
