/*
 * Shows text style templates in a RecyclerView, each as a preview bitmap rendered on a single
 * background thread. bindPreview looks up previewCache by cookie id. On a miss it hides the image
 * and queues one PreviewRenderTask per id, tracked in pendingKeys. The task lays out the sample or
 * own text, draws it onto a pooled bitmap, crops it to the text, scales it up to previewHeight and
 * caches it. It then posts the row position to a main-thread handler, which calls
 * notifyItemChanged so the next bind finds the bitmap. allCookies is the full list, and
 * visibleCookies, which every position indexes, is reshaped by filtering, show/hide and removal.
 */
package app.dalrotec.list

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.edit.filter.StyledTextRenderer
import com.bumptech.glide.Glide
import com.ixlevia.photostudio.data.TextCookie
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.ListDiffCallback
import com.ixlevia.photostudio.utils.TextCookieCache
import com.ixlevia.photostudio.utils.TextMeasureUtils
import com.ixlevia.photostudio.visual.components.ExtendedStaticLayout
import com.ixlevia.photostudio.visual.components.TextPathDetails
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.BaseTextComponent
import com.ixlevia.posters.utils.fitTextToLines
import com.ixlevia.posters.utils.findWidestLineIndex
import com.ixlevia.posters.utils.getLineWidthSafe
import logging.Logger
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class TextTemplateAdapter(
    context: Context,
    textCookies: List<TextCookie>,
    sampleText: String?,
    private val fontId: Int,
    private val itemWidth: Int,
    private val fullRestore: Boolean,
    private val usersStyle: Boolean,
) :
    SelectableAdapter<TextTemplateAdapter.TemplateViewHolder>(context) {
    /**
     * Taken from the context in init when it implements the interface, or set later; called only
     * after a remove-button click.
     */
    private var templateListener: TextTemplateListener? = null

    /**
     * Applied as each item view's background in onCreateViewHolder, so it must be set before views
     * are created.
     */
    private var backgroundResId = 0
    /**
     * Resolved from the theme attribute in setBackgroundResId and painted behind the text of every
     * preview rendered afterwards.
     */
    private var backgroundColor = 0

    /**
     * Minimum preview height; cropped previews shorter than this are scaled up to it.
     */
    private val previewHeight: Int = context.resources.getDimensionPixelSize(R.dimen.templatePreviewHeight)

    private val sampleText: String = if (sampleText.isNullOrEmpty()) {
        context.resources.getString(R.string.defaultSampleText)
    } else {
        sampleText
    }

    /**
     * Separate lists: allCookies is the master set, visibleCookies is what the adapter shows.
     */
    private val allCookies = textCookies.toMutableList()
    private val visibleCookies = textCookies.toMutableList()

    /**
     * Keyed by cookie id, written on the worker thread and read on the main thread, hence a
     * concurrent map.
     */
    private val previewCache = ConcurrentHashMap<Long, Bitmap>()

    /**
     * Becomes null after detach and is recreated lazily by bindPreview.
     */
    private var executor: ThreadPoolExecutor? = createExecutor()
    /**
     * Ids queued or rendering; stops duplicate tasks when a row is rebound before its preview is
     * ready. The task removes its id in finally, even on failure.
     */
    private val pendingKeys = CopyOnWriteArrayList<Long>()

    /**
     * The message carries the position captured when the task was queued, not the cookie id.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // msg.what carries the adapter position whose preview is ready
            notifyItemChanged(msg.what)
        }
    }

    val isFullRestore: Boolean
        get() = fullRestore


    init {
        if (context is TextTemplateListener) {
            templateListener = context
        }
    }

    /**
     * Either shows the cached bitmap or hides the image and schedules a render; the handler's
     * notifyItemChanged brings control back here once the bitmap exists.
     */
    private fun bindPreview(holder: TemplateViewHolder, position: Int) {
        val cookie = visibleCookies[position]
        val bitmap = previewCache[cookie.id]
        if (bitmap == null) {
            holder.previewImage.visibility = View.INVISIBLE

            if (executor == null) {
                executor = createExecutor()
            }

            if (!pendingKeys.contains(cookie.id)) {
                pendingKeys.add(cookie.id)
                executor!!.execute(PreviewRenderTask(cookie, position))
            }
            return
        }

        holder.previewImage.visibility = View.VISIBLE
        holder.previewImage.setImageBitmap(bitmap)
    }

    /**
     * onBindViewHolder stores the position as the item view id, so the id maps straight back to
     * the position.
     */
    override fun getPositionOf(id: Int): Int {
        return id
    }

    /**
     * An empty filter shows nothing rather than everything. Cookie text is lowercased with
     * Locale.ROOT but filterText is not, so a caller must pass lowercase text: "ab" matches "Abc",
     * while "AB" matches nothing.
     */
    fun filterByText(filterText: String) {
        visibleCookies.clear()

        visibleCookies.addAll(
            if (filterText.isEmpty()) {
                emptyList()
            } else {
                allCookies.filter { cookie ->
                    cookie.text.lowercase(Locale.ROOT).contains(filterText)
                }.toMutableList()
            }
        )

        notifyDataSetChanged()
    }

    /**
     * Builds a new TextCookie from the visible item, whereas getCookie returns the held instance.
     */
    fun copyItem(position: Int): TextCookie {
        return TextCookie(visibleCookies[position])
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        // The id feeds getPositionOf and the tag holds the same position for the shared click
        // handling.
        holder.itemView.id = position
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(this)

        bindPreview(holder, position)

        // The remove button appears only for user styles; its position tag is read back in
        // onClick.
        if (usersStyle) {
            holder.removeButton.visibility = View.VISIBLE
            holder.removeButton.setOnClickListener(this)
            holder.removeButton.setTag(R.id.positionTag, position)
        }

        holder.selectedIndicator.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        // Inflated without a parent; the background set via setBackgroundResId is applied here.
        val view = View.inflate(context, R.layout.textTemplateItem, null)
        view.setBackgroundResource(backgroundResId)
        return TemplateViewHolder(view)
    }

    class TemplateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val previewImage: ImageView = itemView.findViewById(R.id.previewImage)
        val removeButton: View = itemView.findViewById(R.id.removeButton)
        val selectedIndicator: View = itemView.findViewById(R.id.selectedIndicator)
    }

    override fun onSelectionChanged(holder: TemplateViewHolder, position: Int) {
        holder.selectedIndicator.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
    }

    /**
     * A zero resource leaves backgroundColor at its previous value.
     */
    fun setBackgroundResId(backgroundResource: Int) {
        backgroundResId = backgroundResource
        if (backgroundResource != 0) {
            backgroundColor = CommonUtils.getThemeAttributeValue(context, backgroundResource)
        }
    }

    override fun getItemCount() : Int {
        return visibleCookies.size
    }

    override fun getItemId(position: Int): Long {
        return visibleCookies[position].id
    }

    fun getCookie(position: Int): TextCookie = visibleCookies[position]

    fun setTextTemplateListener(textTemplateListener: TextTemplateListener?) {
        templateListener = textTemplateListener
    }

    interface TextTemplateListener {
        fun onTextTemplateRemoved(wasSelected: Boolean, newPosition: Int)
    }

    /**
     * Either restores the full list or empties the view.
     */
    fun setAllItemsVisible(show: Boolean) {
        visibleCookies.clear()
        if (show) {
            visibleCookies.addAll(allCookies)
        }
        notifyDataSetChanged()
    }

    /**
     * Remove-button clicks are handled here; all other clicks go to the superclass.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.removeButton) {
            val position = v.getTag(R.id.positionTag) as Int
            if (position < visibleCookies.size) {
                // Snapshot taken before removal so DiffUtil can compare the old and new lists and
                // animate only the removed row.
                val oldCookies = visibleCookies.toMutableList()
                val cookie = visibleCookies.removeAt(position)
                allCookies.remove(cookie)

                val diffResult = DiffUtil.calculateDiff(ListDiffCallback(oldCookies, visibleCookies))
                diffResult.dispatchUpdatesTo(this)

                TextCookieCache.getInstance().deleteCookie(cookie.id)

                templateListener?.let { listener ->
                    val newPosition = if (getItemCount() > 0) {
                        if (position < getItemCount()) position else getItemCount() - 1
                    } else {
                        -1
                    }
                    listener.onTextTemplateRemoved(position == selectedPosition, newPosition)
                }
            }
            return
        }

        super.onClick(v)
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones; clearing pendingKeys lets the
     * next attachment queue fresh renders.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        executor?.shutdownNow()
        executor = null

        previewCache.clear()
        pendingKeys.clear()
    }

    /**
     * One core thread, at most one thread and an unbounded queue, so previews render one at a time
     * in queue order.
     */
    private fun createExecutor(): ThreadPoolExecutor {
        return ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue()
        )
    }

    /**
     * Edits its own TextCookie built from the one passed in, not the passed instance itself.
     */
    private inner class PreviewRenderTask(cookie: TextCookie, private val position: Int) : Runnable {

        private val cookie: TextCookie = TextCookie(cookie)

        override fun run() {
            // A task started after shutdownNow interrupted the thread does nothing.
            if (Thread.currentThread().isInterrupted) return

            try {
                // A missing size defaults to an itemWidth square.
                if (cookie.bmpWidth == 0) {
                    cookie.bmpWidth = itemWidth
                }
                if (cookie.bmpHeight == 0) {
                    cookie.bmpHeight = itemWidth
                }

                // fontSize is stored relative to bmpHeight; the actual paint size is fontSize
                // times bmpHeight.
                if (cookie.fontSize == 0.0f) {
                    cookie.fontSize = context.resources.getDimension(R.dimen.defaultFontSize) / cookie.bmpHeight
                }
                // The shorter side is scaled to itemWidth. With a 1000x500 cookie and itemWidth
                // 250, the scale is max(0.25, 0.5) = 0.5, giving a 500x250 bitmap.
                val scaleToDesiredSize = max(itemWidth.toFloat() / cookie.bmpWidth, itemWidth.toFloat() / cookie.bmpHeight)
                val bmpWidth = (cookie.bmpWidth * scaleToDesiredSize).toInt()
                val bmpHeight = (cookie.bmpHeight * scaleToDesiredSize).toInt()
                cookie.rotateAngle = 0f

                // The adapter's font replaces the cookie's only when the project config knows that
                // id.
                var changed = if (fontId != -1 && StudioLib.getProjectConfig().getFontById(fontId) != null) {
                    cookie.fontId = fontId
                    true
                } else {
                    false
                }

                // Without a full restore (or without own text) the template shows the sample text
                if (!isFullRestore || TextUtils.isEmpty(cookie.text)) {
                    cookie.text = sampleText
                    cookie.linesCount = sampleText.split("\n").size
                    changed = true
                }

                // Layout is redone only when the font or text changed; otherwise the cookie's
                // stored width and height are used.
                if (changed) {
                    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                    textPaint.textSize = cookie.fontSize * cookie.bmpHeight
                    val font = StudioLib.getProjectConfig().getFontById(cookie.fontId)
                        ?: throw IllegalArgumentException("Font with id ${cookie.fontId} not found")
                    textPaint.typeface = font.typeface
                    textPaint.letterSpacing = cookie.letterSpacing
                    textPaint.textScaleX = cookie.scaleX
                    // The layout is as wide as the widest line but never wider than the bitmap.
                    val staticLayoutW = min(bmpWidth, TextMeasureUtils.measureMaxLineWidth(cookie.text, textPaint).toInt())

                    var layout = ExtendedStaticLayout(
                        cookie.text,
                        textPaint,
                        staticLayoutW,
                        Layout.Alignment.ALIGN_CENTER,
                        cookie.lineSpacing,
                        0.0f,
                        false,
                        TextPathDetails(cookie.textPathCookie),
                        false
                    )

                    // Refits the text to the stored line count and writes the resulting paint size
                    // back as a relative fontSize.
                    if (cookie.linesCount != layout.lineCount) {
                        layout = layout.fitTextToLines(cookie.linesCount)
                        cookie.fontSize = layout.paint.textSize / cookie.bmpHeight
                    }

                    if (layout.lineCount > 1) {
                        val longestLine = layout.findWidestLineIndex()
                        if (longestLine > -1) {
                            cookie.maxLineWidth = layout.getLineWidthSafe(longestLine) / cookie.bmpWidth
                        }
                    }
                    // Width and height are stored as fractions of the bitmap size.
                    cookie.width = layout.width.toFloat() / cookie.bmpWidth
                    cookie.height = layout.height.toFloat() / cookie.bmpHeight
                }

                // Center the text inside the preview
                cookie.cx = (1f - cookie.width) * 0.5f
                cookie.cy = (1f - cookie.height) * 0.5f
                cookie.textLeft = cookie.cx
                cookie.textTop = cookie.cy

                val pool = Glide.get(context).bitmapPool
                // Taken from Glide's bitmap pool instead of freshly allocated.
                val bitmap = pool.get(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
                val cacheCanvas = Canvas(bitmap)
                cacheCanvas.drawColor(backgroundColor)

                val textRenderer = StyledTextRenderer(null, null, bmpWidth, bmpHeight, cookie)
                textRenderer.drawText(cacheCanvas)
                val bounds = android.graphics.RectF()
                // Uses the renderer's bounds, else the padded text box. If both are empty, the
                // rect stays empty, createBitmap rejects zero size, and the exception below skips
                // caching.
                if (!textRenderer.resultBounds.isEmpty) {
                    bounds.set(textRenderer.resultBounds)
                } else if (cookie.width != 0.0f && cookie.height != 0.0f) {
                    // Fall back to the cookie's own text box, padded
                    val padding = BaseTextComponent.DEFAULT_PADDING
                    bounds.left = cookie.textLeft * bmpWidth
                    bounds.top = cookie.textTop * bmpHeight
                    bounds.right = bounds.left + cookie.width * bmpWidth
                    bounds.bottom = bounds.top + cookie.height * bmpHeight
                    bounds.inset(-padding.toFloat(), -padding.toFloat())
                }
                // Clamps the crop to the bitmap so createBitmap stays in range.
                bounds.left = max(0f, bounds.left)
                bounds.top = max(0f, bounds.top)
                bounds.right = min(bmpWidth.toFloat(), bounds.right)
                bounds.bottom = min(bmpHeight.toFloat(), bounds.bottom)

                if (bounds.left + bounds.width() > bmpWidth) {
                    bounds.right = bmpWidth.toFloat()
                }
                if (bounds.top + bounds.height() > bmpHeight) {
                    bounds.bottom = bmpHeight.toFloat()
                }
                val previewBitmap = Bitmap.createBitmap(bitmap,
                    bounds.left.toInt(), bounds.top.toInt(), bounds.width().toInt(), bounds.height().toInt())

                // Short crops are enlarged to previewHeight with aspect kept: 300x120 with
                // previewHeight 240 becomes 600x240.
                val finalBitmap: Bitmap = if (previewBitmap.height < previewHeight) {
                    val scaleFactor = previewHeight.toFloat() / previewBitmap.height
                    val newWidth = (previewBitmap.width * scaleFactor).toInt()
                    Bitmap.createScaledBitmap(previewBitmap, newWidth, previewHeight, true)
                } else {
                    previewBitmap
                }

                previewCache[cookie.id] = finalBitmap

                val message: Message = handler.obtainMessage(position)
                message.sendToTarget()
            } catch (ex: Exception) {
                Logger.logError(ex, "CreatePreviewViaAlgorithmTask $position")
            } finally {
                pendingKeys.remove(cookie.id)
            }
        }
    }
}
