/*
 * Shows a background bitmap and draws over it a stack of sticker elements, each a
 * LayerTouchController built from an SvgCookies description, either as decoded bitmap layers or as
 * a loaded SVG picture. Controllers are kept in a list in draw order, and most getters and setters
 * act on its last entry. Touch handling reorders the list so the touched element moves to the end.
 * Drawing and touch both go through drawMatrix, and fitToHeight keeps inverseMatrix as its inverse
 * so events reach the layers in the same space they are drawn in. Controllers call back through
 * the Observer update method, and selections and moves are sent to a history listener taken from
 * the hosting context.
 */
package com.ixlevia.photostudio.visual.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

import app.ui.callbacks.HistoryListener
import app.listeners.RemoveLayerListener
import com.ixlevia.posters.R
import app.texture.control.CookieRenderer
import app.texture.control.LayerTouchController

import com.ixlevia.photostudio.data.Clipart
import com.ixlevia.photostudio.data.MultiClipart
import com.ixlevia.photostudio.data.cookies.CookieTemplate
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.BitmapCache
import com.ixlevia.photostudio.utils.CenteringLines
import com.ixlevia.photostudio.utils.PorterDuffModeParser
import com.ixlevia.photostudio.utils.StickerSaveLogger
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.utils.history.ElementHistoryItem
import com.ixlevia.photostudio.utils.packs.KeyStreamCipher
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.larvalabs.svgandroid.SVGParseException

import java.util.Observable
import java.util.Observer
import java.util.UUID
import java.util.Vector

import kotlin.math.min

import svg.SvgLoader

class StickersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr), Observer {

    /**
     * Screen rectangle the fitted background occupies, filled by updateImageMatrix or setBounds.
     * It is passed to each controller through setViewBounds when the controller is created, and
     * again whenever setBounds changes it.
     */
    private val bounds = Rect()

    /**
     * Decoded layer bitmaps keyed as id_resId or id_fileName. Before decoding, addBitmapElement
     * checks this cache, so repeated adds of the same sticker reuse a bitmap that is already
     * there.
     */
    private val bitmapCache = BitmapCache()

    /**
     * Concatenated onto the canvas in onDraw. Only fitToHeight writes it, so it stays identity
     * until that method is called.
     */
    private val drawMatrix = Matrix() // холст для перемещения и масштабирования
    /**
     * fitToHeight recomputes this right after drawMatrix. onTouchEvent maps every event through
     * it, so hit tests use the same coordinates the layers are drawn in.
     */
    private val inverseMatrix = Matrix()

    /**
     * Cleared by disableTouch and never set back. When false, onTouchEvent ignores the elements,
     * new controllers get setFitOnLoad(false), and no element is drawn in its active state.
     */
    private var touchEnabled = true
    /**
     * When true, onDraw draws nothing until a BitmapDrawable holding a bitmap that is not recycled
     * has been set.
     */
    private var needBitmap = true

    // масштабированные размеры изображения
    private val imageSize = Point()
    /**
     * View midpoint from updateCenter, handed to the guide overlay on every draw.
     */
    private val center = Point()

    /**
     * Top-left corner of the fitted background inside the view, from updateImageMatrix, handed to
     * the guide.
     */
    private var offsetY = 0f

    private var offsetX = 0f
    /**
     * Size of the last background passed to setBitmap, used as the source rectangle in
     * updateImageMatrix.
     */
    private var bitmapHeight = 0
    private var bitmapWidth = 0

    private val guide = GuideOverlay()
    val colorPickerPreview = ColorPicker()

    /**
     * Draw order, bottom first. Flip, glow, alpha, angle and color helpers act on the last entry,
     * and an ACTION_DOWN on another element moves that element to the end.
     */
    private val elements = ArrayList<LayerTouchController>()
    /**
     * Centering lines drawn under the layers. On ACTION_UP, applyShift may nudge the moved
     * element.
     */
    private val borderPainter = CenteringLines()

    private var removeLayerListener: RemoveLayerListener? = null

    private var selectionChangedListener: HistoryListener<LayerTouchController>? = null

    val hasNoElements: Boolean
        get() = elements.isEmpty()

    /**
     * Set in init only when the context implements the listener, and cleared on detach, so history
     * calls after detach go nowhere.
     */
    private var historyManager: HistoryManager.ItemChangeListener<BaseHistoryItem>? = null

    /**
     * @return параметры элементов, которые нужно сохранить
     */
    val savableCookies: Vector<SvgCookies>
        get() {
            // Only elements whose hasLayerData is true contribute, in draw order. A new Vector is
            // built on each access.
            val cookiesList = Vector<SvgCookies>()
            elements.forEach {
                if (it.hasLayerData) {
                    cookiesList.add(it.cookie)
                }
            }

            return cookiesList
        }

    init {
        // MATRIX scale type makes the view use the imageMatrix built in updateImageMatrix as it
        // is.
        scaleType = ImageView.ScaleType.MATRIX
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        if (context is HistoryManager.ItemChangeListener<*>) {
            // The generic parameter cannot be checked at runtime, so this cast assumes the
            // listener takes BaseHistoryItem.
            @Suppress("UNCHECKED_CAST")
            historyManager = context as HistoryManager.ItemChangeListener<BaseHistoryItem>
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // открепляем цветной пикер
        colorPickerPreview.release()
        selectionChangedListener = null
        historyManager = null
        // clearElements empties the bitmap cache and each controller's layers. The controllers
        // stay in the list, so elementCount does not change.
        clearElements()
    }

    /**
     * Удаляет объект из списка и убирает его слои, битмапы которых можно удалить из кэша.
     *
     * @param element
     * ссылка на удаляемый объект
     */
    private fun removeElement(element: LayerTouchController?) {
        // A null argument is ignored, so callers can pass the result of a find that matched
        // nothing.
        element ?: return

        elements.remove(element)
        val data = element.layerData
        val svgLayer = data.svgLayer

        if (svgLayer != null) {
            // For bitmap stickers, layers whose cache entry is marked removable are dropped from
            // the removed element's data. Layers with no cache entry, or whose entry is not
            // removable, are kept.
            if (svgLayer.isBitmapBackground) {
                val layerIterator = data.layers?.iterator()
                if (layerIterator != null) {
                    while (layerIterator.hasNext()) {
                        val layer = layerIterator.next()
                        // убираем слой, если его битмап можно удалить из кэша
                        val cachedEntry = bitmapCache.findEntry(layer.name)
                        if (cachedEntry != null && cachedEntry.isRemovable) {
                            layerIterator.remove()
                        }
                    }
                }
            }

            // changed is reset only when this removal empties the list.
            if (elements.isEmpty()) {
                changed = false
            }

            // The new last element becomes the one passed to setActive.
            elements.lastOrNull()?.let(::setActive)
            invalidate()
        }
    }

    /**
     * Fits the background into the view with its aspect ratio kept, centred. Example: a 1000×500
     * bitmap in an 800×800 view scales by 0.8 to 800×400, so viewSrc becomes (0,200,800,600).
     * bounds takes that rectangle, offsetX is 0 and offsetY is 200.
     */
    private fun updateImageMatrix() {
        val viewSrc = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        val viewDst = RectF(0f, 0f, width.toFloat(), height.toFloat())

        val viewTransform = Matrix()
        viewTransform.setRectToRect(viewSrc, viewDst, Matrix.ScaleToFit.CENTER)
        viewTransform.mapRect(viewSrc)

        // Rect's indexed set operator is Rect.set(left, top, right, bottom). The float edges are
        // truncated toward zero.
        bounds[viewSrc.left.toInt(), viewSrc.top.toInt(), viewSrc.right.toInt()] = viewSrc.bottom.toInt()
        offsetX = viewSrc.left
        offsetY = viewSrc.top
        imageMatrix = viewTransform
    }

    /**
     * Integer halves, so a width of 801 gives a centre x of 400.
     */
    private fun updateCenter() {
        center.x = width / 2
        center.y = height / 2
    }

    /**
     * Builds a CookieTemplate with one layer for a single texture, or one layer per file name for
     * a multi texture. Each bitmap comes from the cache or is decoded at view size and then
     * cached. The template is wrapped in a controller, appended, activated and marks changed. A
     * failed decode logs and returns null before anything is appended, but bitmaps cached earlier
     * in the same call stay cached.
     */
    private fun addBitmapElement(cookie: SvgCookies, key: KeyStreamCipher?): LayerTouchController? {
        val layer = CookieTemplate(cookie.id, cookie.filePath, cookie.uri?.toString())
        val fileNames = cookie.fileNames

        if (fileNames.isNullOrEmpty()) {
            // одиночная текстура
            val bitmapKey = "${cookie.id}_${cookie.resId}"
            val bmp = if (bitmapCache.hasBitmap(bitmapKey)) {
                bitmapCache.getBitmap(bitmapKey, true)
            } else {
                CookieRenderer.decodeCookieBitmap(
                    cookie.resId, cookie.filePath, cookie.uri, width, height, key
                ).also {
                    // The return inside this lambda leaves addBitmapElement itself with null.
                    if (it != null) bitmapCache.putBitmap(bitmapKey, it) else {
                        StickerSaveLogger.logStickerSaveError(cookie)
                        return null
                    }
                }
            }
            layer.addLayer(CookieTemplate.CookieLayer(bitmapKey, bmp, null))
        } else {
            // для мультитекстур
            fileNames.forEach { fileName ->
                val bitmapKey = "${cookie.id}_$fileName"

                val bmp = if (bitmapCache.hasBitmap(bitmapKey)) {
                    bitmapCache.getBitmap(bitmapKey, true)
                } else {
                    // Each file is read from fileRootPath followed by its name, and its cache key
                    // joins the id and that name, for example "7_a.png".
                    CookieRenderer.decodeCookieBitmap(
                        cookie.resId, cookie.fileRootPath + fileName, cookie.uri, width, height, key
                    ).also {
                        if (it != null) bitmapCache.putBitmap(bitmapKey, it) else {
                            StickerSaveLogger.logStickerSaveError(cookie)
                            return null
                        }
                    }
                }

                // Each multi-texture layer gets a blend mode found from its file name, while a
                // single texture layer gets none.
                layer.addLayer(
                    CookieTemplate.CookieLayer(bitmapKey, bmp, PorterDuffModeParser.findPorterDuffMode(fileName))
                )
            }
        }

        layer.layerIndex = cookie.resId
        layer.svgLayer = cookie

        val controllerLayer = createElement().apply {
            applyLayer(layer)
            setMirrorEnabled(StickersStore.isPackEnabled(layer.id))
            // The aspect ratio is locked only when a remove listener was registered before this
            // element was added.
            setLockAspect(removeLayerListener != null)
        }

        elements.add(controllerLayer)
        setActive(controllerLayer)
        changed = true

        return controllerLayer
    }

    private fun addSvgElement(cookie: SvgCookies): LayerTouchController? {
        // If the picture cannot be loaded, the failure is logged and null is returned, so no
        // element is added.
        val svg = SvgLoader.load(
            context, cookie.filePath, cookie.uri, cookie.resId
        ) ?: run {
            StickerSaveLogger.logStickerSaveError(cookie)
            return null
        }

        val layer = CookieTemplate(cookie.id, cookie.filePath, cookie.uri?.toString()).apply {
            layerIndex = cookie.resId
            picture = svg
            svgLayer = cookie
        }

        val layerController = createElement().apply {
            // SVG layers go through applyLayerWithRect, while bitmap layers use applyLayer.
            applyLayerWithRect(layer)
            setMirrorEnabled(StickersStore.isPackEnabled(layer.id))
            setLockAspect(removeLayerListener != null)
        }

        elements.add(layerController)
        setActive(layerController)
        changed = true

        return layerController
    }

    private fun showErrorToast(view: StickersView) {
        AppToast.show(view.context, R.string.failed)
    }

    /**
     * Snapshot of the active element's cookie tagged "COMMON", or null when no element is
     * move-locked.
     */
    private fun createHistoryItem(): ElementHistoryItem? {
        val activeElement = activeElement

        return if (activeElement != null) {
            val cookies = activeElement.cookie
            ElementHistoryItem("COMMON", true, cookies)
        } else {
            null
        }
    }

    /**
     * Создает элемент, связанный с этим View
     */
    private fun createElement(): LayerTouchController {
        // Registers this view as an observer, so the controller's notifications reach update(),
        // and passes the current bounds and touch setting.
        return LayerTouchController(context).apply {
            addObserver(this@StickersView)
            setViewBounds(bounds)
            setFitOnLoad(touchEnabled)
        }
    }

    private fun getElementTexture(svgIndex: Int): Int {
        // Only an empty list returns 0. Otherwise svgIndex must be a valid index, and callers pass
        // the last one.
        return if (elements.isEmpty()) 0 else elements[svgIndex].cookieIndex
    }

    /**
     * On ACTION_DOWN every element stores in isFlipped whether the touch hit it anywhere, and
     * becomes touch-active if it hit the layer or that wider area. On ACTION_UP the flag is
     * cleared, and touch activity is dropped except on move-locked elements, so the selected
     * element stays active.
     */
    private fun updateTouchState(ev: MotionEvent) {
        // проверяем касания по всем объектам
        elements.forEach { elem ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // сохраняем значение для перемещения
                    val isTouch = elem.hitTestAll(ev)
                    elem.isFlipped = isTouch
                    elem.setTouchActive(elem.hitTestLayer(ev) || elem.isFlipped)
                }

                MotionEvent.ACTION_UP -> {
                    elem.isFlipped = false
                    if (!elem.isMoveLocked) {
                        elem.setTouchActive(false)
                    }
                }
            }
        }
    }

    private fun setActive(activeLayer: LayerTouchController?) {
        elements.forEach { elem ->
            elem.isRotationLocked = (activeLayer!!.layerId == elem.layerId)
        }
    }

    fun removeLastElement() {
        if (elements.isEmpty()) {
            return
        }

        // Removes the topmost element.
        removeElement(elements.lastOrNull())
    }

    fun removeElementByUuid(uuid: UUID) {
        if (elements.isEmpty()) {
            return
        }

        // Matches on the cookie's uniqueId. When nothing matches, removeElement gets null and does
        // nothing.
        val element = elements.find { element ->
            element.cookie.uniqueId == uuid
        }

        removeElement(element)
    }

    /**
     * Масштабирует холст так, чтобы изображение поместилось по высоте
     *
     * @param dst новая высота
     */
    fun fitToHeight(dst: Float) {
        if (bounds.isEmpty) {
            return
        }

        val srcRect = RectF(bounds)

        // размеры и позиция целевого прямоугольника
        val targetSize = RectF(0f, 0f, srcRect.width(), dst)

        val tf = Matrix()
        tf.setRectToRect(srcRect, targetSize, Matrix.ScaleToFit.CENTER)

        val values = FloatArray(9)
        imageMatrix.getValues(values)

        drawMatrix.reset()
        drawMatrix.preConcat(tf)
        drawMatrix.postTranslate(values[Matrix.MTRANS_X], 0f)
        // Recomputing the inverse here keeps touch mapping in step with what onDraw draws.
        drawMatrix.invert(inverseMatrix)

        drawMatrix.mapRect(srcRect)
        GridPainter.setGridBounds(
            srcRect.left, srcRect.top, srcRect.right, srcRect.bottom
        )

        invalidate()
    }

    /**
     * Указывает цвет для объекта [elements] в индексе [stackPosition].
     */
    @Throws(SVGParseException::class)
    fun setElementColor(stackPosition: Int, @ColorInt newColor: Int) {
        // Only an empty list returns early. stackPosition must be a valid index. The change is
        // flagged before the color is applied.
        if (elements.isEmpty()) return

        changed = true
        val controlLayer = elements[stackPosition]

        controlLayer.setLayerColor(newColor)
    }

    /**
     * Задает цвет свечения объекта в индексе [stackPosition].
     */
    fun setElementGlowColor(stackPosition: Int, @ColorInt glowColor: Int) {
        // Unlike setElementColor, setting the glow does not set changed.
        if (elements.isEmpty()) return

        elements[stackPosition].setLayerShadow(glowColor)
    }

    val elementCount: Int
        get() = elements.size

    /**
     * @param savedCookies сохраненные параметры элемента или null
     */
    fun addClipart(clipart: Clipart, savedCookies: SvgCookies?, key: KeyStreamCipher? = StickersStore.getPackKey(clipart.id)): LayerTouchController? {
        // A saved state is copied but given a fresh uniqueId, so a duplicate is not found by its
        // source's uuid. Without saved state, Float.MIN_VALUE (the smallest positive float) marks
        // the offsets as not yet set. Multi clipart fills the root path and file names, and single
        // clipart fills filePath. isBitmap picks the bitmap or the SVG path.
        val cookie = SvgCookies(clipart.id)
        if (savedCookies != null) {
            cookie.copyFrom(savedCookies)
            cookie.uniqueId = UUID.randomUUID()
        } else {
            // координаты не заданы
            cookie.leftOffset = Float.MIN_VALUE
            cookie.topOffset = Float.MIN_VALUE
        }

        if (clipart is MultiClipart) {
            cookie.fileRootPath = clipart.path
            cookie.fileNames = clipart.fileNames
        } else {
            cookie.filePath = clipart.path
        }

        cookie.uri = clipart.path2?.let(Uri::parse)
        cookie.resId = clipart.packId2
        cookie.isBitmapBackground = clipart.isBitmap

        return if (cookie.isBitmapBackground) {
            addBitmapElement(cookie, key)
        } else {
            addSvgElement(cookie)
        }
    }

    fun applyHistoryItem(item: BaseHistoryItem?) {
        // Only ElementHistoryItem is handled. The element is found by its uniqueId, and if none
        // matches, nothing changes.
        if (item is ElementHistoryItem) {
            // ищем по uuid и восстанавливаем
            elements.find { element ->
                element.layerData.svgLayer.uniqueId == item.uuid
            }?.applyCookies(item.cookie)
        }
    }

    fun clearElements() {
        // очищаем кеш с битмапами слоев
        bitmapCache.clear()
        // Controllers stay in the list. Only their layers are cleared.
        elements.forEach(LayerTouchController::clearLayer)
    }

    val activeElement: LayerTouchController?
        get() {
            // The first move-locked element in list order, or null. It is looked up again on every
            // access.
            return elements.find { element ->
                element.isMoveLocked
            }
        }

    val activeElementColor: Int
        @ColorInt get() {
            // Reads the last element, or returns 0 when the list is empty.
            return if (elements.isNotEmpty()) {
                getElementColor(elementCount - 1)
            } else 0
        }

    val activeElementTexture: Int
        @DrawableRes get() {
            return if (elements.isNotEmpty()) {
                getElementTexture(elementCount - 1)
            } else 0
        }

    fun getSVGAlpha(): Int {
        return if (elements.isNotEmpty()) {
            // Returns 0xFF, fully opaque, when there are no elements.
            elements[elementCount - 1].getOutlineOpacity()
        } else 0xFF
    }

    /**
     * Duplicates the last element through addClipart with its cookie, then offsets the copy by
     * half of the rectangle's shorter side. The later checks override the earlier ones, so the
     * shift is negative only when the forward move is not possible. Example: width 1000, rectangle
     * left 980, right 1080, height 100 gives an offset of 50. The first check gives dx = −50, and
     * the second fails because 1030 is not below 1000, so dx stays −50.
     */
    fun duplicateActiveElement() {
        if (elements.isEmpty()) {
            return
        }

        val layer = elements[elementCount - 1]
        val clipart = StickersStore.getInstance().getClipart(layer.layerType)

        try {
            val destRect = layer.layerRect
            val offsetSize = min(destRect.width() / 2f, destRect.height() / 2f)

            var dx = 0f
            if (destRect.right + offsetSize > width && destRect.left - offsetSize > 0f) {
                dx = -offsetSize
            }

            if (destRect.left + offsetSize < width) {
                dx = offsetSize
            }

            var dy = 0f
            if (destRect.bottom + offsetSize > height && destRect.top - offsetSize > 0f) {
                dy = -offsetSize
            }

            if (destRect.top + offsetSize < height) {
                dy = offsetSize
            }

            val cookie = layer.cookie
            // A null clipart throws here, and the catch below turns that into the same toast as a
            // failed add.
            val addedLayer = addClipart(clipart!!, cookie)
            if (addedLayer == null) {
                // post runs the toast on the view's message queue after this call returns.
                post { showErrorToast(this@StickersView) }
                return
            }

            addedLayer.shiftLeftTop(dx, dy)

            // A texture id above 0 is applied again to the copy through updateHandlerFlag.
            if (cookie.textureId > 0) {
                addedLayer.updateHandlerFlag(cookie.textureId, true)
            }

            invalidate()
        } catch (ignored: Exception) {
            post { showErrorToast(this@StickersView) }
        }
    }

    fun disableTouch() {
        touchEnabled = false
    }

    fun flipLastHorizontally() {
        if (elements.isEmpty()) {
            return
        }

        val element = elements[elementCount - 1]
        element.flipHorizontal()
    }

    fun flipLastVertically() {
        if (elements.isEmpty()) {
            return
        }

        val element = elements[elementCount - 1]
        element.flipVertical()
    }

    /**
     * Draws the background through super, then the centering lines, the layers from bottom to top,
     * the picker preview and the guide. All of it is inside save and restore, so drawMatrix
     * applies only here.
     */
    override fun onDraw(canvas: Canvas) {
        // пропускаем отрисовку если не задан целевой битмап
        if (needBitmap) {
            // A missing drawable ends the draw through the elvis return.
            val bitmap = ((drawable ?: return) as BitmapDrawable).bitmap

            if (bitmap == null || bitmap.isRecycled) {
                return
            }
        }

        canvas.save()
        canvas.concat(drawMatrix)

        super.onDraw(canvas)
        // линии центрирования
        borderPainter.draw(canvas)

        // draw clipart layers
        elements.forEach {
            // An element gets its active look only when touch is enabled and it is move-locked.
            it.drawLayer(canvas, 0, 0, touchEnabled && it.isMoveLocked, false)
        }

        colorPickerPreview.draw(canvas)

        if (guide.isVisible) {
            // Offset and centre are pushed right before drawing because setBitmap can change them.
            guide.setOffset(offsetX, offsetY)
            guide.setCenter(center.x, center.y)
            guide.draw(canvas)
        }

        canvas.restore()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Before any bounds exist, the lines span the whole view.
        if (bounds.isEmpty) {
            borderPainter.setBounds(0, 0, width, height)
        } else {
            borderPainter.setBounds(bounds)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Rewrites the event's coordinates in place into drawMatrix space. The picker gets first
        // use of the event. When it consumes the event, or touch is disabled, the method returns
        // true.
        ev.transform(inverseMatrix)

        if (!colorPickerPreview.handleTouch(this, ev) && touchEnabled) {
            if (elements.isEmpty()) {
                // Returning false on ACTION_DOWN means the rest of the gesture is not delivered.
                return false
            }

            // касания по внешним границам слоя
            updateTouchState(ev)
            // A tap with no move that the active element's dispatchTouch rejects deselects it. Its
            // rotation lock is cleared, the listener is told, and the event is not consumed.
            if (ev.action == MotionEvent.ACTION_UP && !isMoved) {
                // проверяем касание к заданному element и далее работаем с ним
                if (activeElement != null && !activeElement!!.dispatchTouch(ev)) {
                    activeElement?.dispatchHandlerTouch(ev)
                    activeElement?.isRotationLocked = false
                    selectionChangedListener?.onHistoryChanged(activeElement, false)
                    invalidate()
                    return false
                }
            }

            // ищем верхний элемент, обработавший касание
            var element = elements.asReversed().find { elem ->
                elem.isTouchActive && elem.dispatchHandlerTouch(ev)
            }

            if (element == null) {
                // иначе касание передается активному элементу
                element = activeElement?.also {
                    it.setTouchActive(true)
                    it.dispatchHandlerTouch(ev)
                }
            }

            element?.let {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        isMoved = false
                        // The touched element is brought to the top unless it is already
                        // move-locked. Example: [A,B,C] touched on A becomes [B,C,A], C loses its
                        // rotation lock, and C is reported to the listener.
                        if (!it.isMoveLocked) {
                            val oldElement = elements[elementCount - 1]
                            val elemIndex = elements.indexOf(it)

                            oldElement.isRotationLocked = false
                            it.isRotationLocked = true
                            elements.removeAt(elemIndex)
                            elements.add(it)

                            selectionChangedListener?.onHistoryChanged(oldElement, false)
                            invalidate()
                        }

                        if (!it.isHidden) {
                            // Before a possible move, a snapshot of the active element is passed
                            // to onItemRemoved.
                            val item = createHistoryItem()

                            if (item != null) {
                                historyManager?.onItemRemoved(item)
                            }
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // On release, the centering lines may shift the element into alignment.
                        borderPainter.applyShift(it.stickerBounds) { dx, dy ->
                            it.shiftLeftTop(dx, dy)
                        }

                        // A history item is recorded only after a real move, and isMoved is reset
                        // so the next tap is seen as a tap.
                        if (isMoved && !it.isHidden) {
                            isMoved = false
                            val item = createHistoryItem()

                            if (item != null) {
                                historyManager?.onItemAdded(item)
                            }
                        }
                    }

                    MotionEvent.ACTION_MOVE -> {
                        isMoved = true
                        borderPainter.updateFromBounds(it.stickerBounds)
                    }
                }

                return true
            }

            // When no element took the event, only ACTION_DOWN is claimed, so the gesture keeps
            // arriving.
            return ev.action == MotionEvent.ACTION_DOWN
        }

        return true
    }

    /**
     * [MotionEvent] has moved.
     */
    private var isMoved = false

    /**
     * Get color of element at [stackPosition] in [elements]
     *
     * @param stackPosition index of element in array
     * @return color @ColorInt
     */
    @ColorInt
    fun getElementColor(stackPosition: Int): Int {
        if (elements.isEmpty()) {
            return 0
        }
        return elements[stackPosition].cornerRadius
    }

    /**
     * @return `true` if elements were changed.
     */
    var changed: Boolean = false
        private set

    fun setActiveElementNewColor(@ColorInt color: Int) {
        if (elements.isNotEmpty()) {
            try {
                // Any exception from the color change, including SVGParseException, is swallowed.
                setElementColor(elementCount - 1, color)
            } catch (ignored: Exception) {
            }
        }
    }

    fun setAngle(angle: Float) {
        if (elements.isEmpty()) {
            return
        }

        val element = elements[elementCount - 1]
        element.alignToLayer()
        element.scaleFactorX = angle
        element.alignToCenter()
        element.refreshPreview()
    }

    fun setBitmap(bmp: Bitmap?) {
        // A null bitmap is ignored. The size must be stored before updateImageMatrix, which uses
        // it as its source.
        bmp ?: return
        super.setImageBitmap(bmp)

        if (bitmapHeight != bmp.height || bitmapWidth != bmp.width) {
            bitmapHeight = bmp.height
            bitmapWidth = bmp.width
        }

        updateImageMatrix()
        updateCenter()

        val boundsMatrix = imageMatrix
        val values = FloatArray(9)
        boundsMatrix.getValues(values)

        // масштабируем размеры изображения
        val resultW = (bmp.width * values[Matrix.MSCALE_X]).toInt()
        val resultH = (bmp.height * values[Matrix.MSCALE_Y]).toInt()

        // сохранение размеров холста
        imageSize.x = resultW
        imageSize.y = resultH
        guide.setSize(resultW)
        GridPainter.setGridBounds(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat()
        )
    }

    fun setBounds(bounds: Rect) {
        // Copied into this view's own rectangle, which is then passed again to every controller.
        this.bounds.set(bounds)
        elements.forEach { it.setViewBounds(this.bounds) }
    }

    fun setFlipHorizont(value: Boolean) {
        // Flips only when the last element's state differs, so repeating the same value changes
        // nothing.
        if (elements.isNotEmpty() && isFlippedHorizontally != value) {
            flipLastHorizontally()
        }
    }

    fun setFlipVert(value: Boolean) {
        if (elements.isNotEmpty() && isFlippedVertically != value) {
            flipLastVertically()
        }
    }

    fun setGlowColor(@ColorInt point: Int) {
        // With no elements the index is −1, but setElementGlowColor returns before using it.
        setElementGlowColor(elementCount - 1, point)
    }

    fun setNeedBitmap(needBitmap: Boolean) {
        this.needBitmap = needBitmap
    }

    /**
     * Слушатель удаления выбранного слоя.
     */
    fun setRemoveSelectedLayerListener(listener: RemoveLayerListener?) {
        removeLayerListener = listener
    }

    fun setSelectionChangedListener(listener: HistoryListener<LayerTouchController>?) {
        selectionChangedListener = listener
    }

    val isFlippedHorizontally: Boolean
        get() {
            return if (elements.isEmpty()) {
                false
            } else elements[elementCount - 1].isHorizontallyFlipped
        }

    /**
     * A payload whose text parses as true (case-insensitive) triggers onRemoveLayer(false). Every
     * notification redraws the view.
     */
    override fun update(observable: Observable?, data: Any?) {
        if (data != null) {
            val result = java.lang.Boolean.parseBoolean(data.toString())
            if (result) {
                removeLayerListener?.onRemoveLayer(false)
            }
        }
        invalidate()
    }

    val isFlippedVertically: Boolean
        get() = if (elements.isEmpty()) {
            false
        } else elements[elementCount - 1].isVerticallyFlipped

    /**
     * Обновляет все объекты, относящиеся к паку заданного addOnsElement
     *
     * @param addOnsElement
     */
    fun updatePackElements(addOnsElement: AddOnsElement?) {
        // Keeps elements with a cookieIndex other than −1 whose pack id, looked up in
        // TextureRepository, equals the given pack's id. A null element or pack matches nothing.
        val contentElements = elements.filter { it.cookieIndex != -1 }.filterTo(mutableListOf()) {
            addOnsElement?.pack?.let { pack ->
                val layerPackId = TextureRepository.getInstance().findPackIdFor(it.cookieIndex)
                layerPackId == pack.packId
            } == true
        }

        contentElements.forEach(LayerTouchController::applyHandlerUpdate)
    }

    fun restoreHistoryItem(item: BaseHistoryItem?) {
        applyHistoryItem(item)
    }

    fun restoreHistoryItemRoot(item: BaseHistoryItem) {
        // Goes back to the previous item when there is one, otherwise to the item itself.
        applyHistoryItem(item.previousItem ?: item)
    }

    /**
     * Drops elements whose clipart id is no longer found in StickersStore, pruning removable
     * cached layers as removeElement does. It does not touch changed or the active element, and
     * does not redraw. Elements without layer data or a cookie are kept.
     */
    fun removeMissingElements() {
        val iterator = elements.iterator()
        while (iterator.hasNext()) {
            val data = iterator.next().layerData
            val cookie = data?.svgLayer

            if (data != null && cookie != null) {
                // если pack оказался удален, убираем его
                if (StickersStore.getInstance().getClipart(data.id) == null) {
                    iterator.remove()
                    if (cookie.isBitmapBackground) {
                        val layerIterator = data.layers?.iterator()
                        if (layerIterator != null) {
                            while (layerIterator.hasNext()) {
                                val layer = layerIterator.next()
                                // убираем слой, если его битмап можно удалить из кэша
                                val cachedEntry = bitmapCache.findEntry(layer.name)
                                if (cachedEntry != null && cachedEntry.isRemovable) {
                                    layerIterator.remove()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
