/*
 * Backs a draggable list of layers, where each item pairs an Int with a layer style and each row
 * shows a type label, a miniature preview, a drag handle and copy and delete buttons. One
 * StylePreviewLoader, configured in the constructor, draws the preview for every row. Each row
 * decides from the layer kind and its position whether dragging, deleting and copying are offered.
 * Deleting and cloning change itemList directly, report to the listener given to setListener, then
 * redraw the whole list. Stable row ids and UUID strings come from each layer's uuid or ids, with
 * the pair's Int added.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.FillType
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.utils.StylePreviewLoader
import com.woxthebox.draglistview.DragItemAdapter
import java.util.UUID

/**
 * selectedIndex is compared with each pair's first value, not with the row position, to decide
 * which row shows its selection view.
 */
class LayerOrderAdapter(
    context: Context,
    ratio: Float,
    private val selectedIndex: Int,
    pagesCount: Int,
    private val styleWidth: Int,
    private val styleHeight: Int
) : DragItemAdapter<Pair<Int, StyleBase>, LayerOrderAdapter.LayerViewHolder>() {

    private val miniatureLoader = StylePreviewLoader()
    private var listener: LayerActionListener? = null

    /**
     * Configures the shared loader once, before any row binds: a chessboard backdrop, no
     * placeholder, ratio as its scale and the miniature_size dimension as its size, with
     * pagesCount stored as its mode.
     */
    init {
        miniatureLoader.chessboard = true
        miniatureLoader.showPlaceholder = false
        miniatureLoader.scale = ratio
        val miniatureSize = context.resources.getDimensionPixelSize(R.dimen.miniature_size)
        miniatureLoader.setMiniatureSize(miniatureSize)
        miniatureLoader.renderBackground()
        miniatureLoader.mode = pagesCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layer_order_list_item, parent, false)
        // R.id.drag_icon is passed as the handle id, so drags start from that icon.
        return LayerViewHolder(view, R.id.drag_icon)
    }

    override fun onBindViewHolder(holder: LayerViewHolder, position: Int, payloads: List<Any>) {
        // Runs the library's own binding for the position before the row content is filled.
        super.onBindViewHolder(holder, position)
        holder.bind(itemList[position], payloads)
    }

    /**
     * Backgrounds use textureId unless it is -1, otherwise simpleStyleId. A fill uses the hash of
     * its first non-null inner uuid, other known kinds hash their uuid, and unknown kinds give 0.
     * The pair's first value is then added, so a background with textureId -1, simpleStyleId 7 and
     * first value 3 gets id 10.
     */
    override fun getUniqueItemId(position: Int): Long {
        val item = itemList[position]
        val cookie = item.second
        return when (cookie) {
            is BackgroundCookie -> {
                val id = if (cookie.textureId != -1) cookie.textureId else cookie.simpleStyleId
                id.toLong()
            }
            is FillCookie -> {
                val id = cookie.photoCookie?.uuid ?: cookie.svgCookie?.uuid ?: cookie.colorCookie?.uuid
                id.hashCode().toLong()
            }
            is SvgCookies -> cookie.uuid.hashCode().toLong()
            is PhotoCookie -> cookie.uuid.hashCode().toLong()
            is TextCookie -> cookie.uuid.hashCode().toLong()
            is GifCookie -> cookie.uuid.hashCode().toLong()
            is WatermarkCookie -> cookie.uuid.hashCode().toLong()
            is TextListCookie -> cookie.uuid.hashCode().toLong()
            is ShapeCookie -> cookie.uuid.hashCode().toLong()
            else -> 0L
        } + item.first.toLong()
    }

    fun setItems(list: List<Pair<Int, StyleBase>>) {
        // The list is assigned without any notify call, so a caller must refresh a shown list
        // itself.
        itemList = list
    }

    fun setListener(listener: LayerActionListener) {
        this.listener = listener
    }

    /**
     * Produces the UUID string carried by the listener callbacks. A fill with no inner cookie gets
     * a fresh random UUID, so two calls for it return different strings. Backgrounds and unknown
     * kinds return an empty string.
     */
    fun getLayerUuid(position: Int): String {
        val item = itemList[position]
        val cookie = item.second
        return when (cookie) {
            is SvgCookies -> cookie.uuid.toString()
            is PhotoCookie -> cookie.uuid.toString()
            is TextCookie -> cookie.uuid.toString()
            is GifCookie -> cookie.uuid.toString()
            is WatermarkCookie -> cookie.uuid.toString()
            is FillCookie -> (cookie.photoCookie?.uuid ?: cookie.svgCookie?.uuid ?: cookie.colorCookie?.uuid
                ?: UUID.randomUUID()).toString()

            is TextListCookie -> cookie.uuid.toString()
            is ShapeCookie -> cookie.uuid.toString()
            else -> ""
        }
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }
    /**
     * Positions passed here are adapter positions at click time. onLayerCloned receives the source
     * position and the UUIDs of both the source and its clone.
     */
    interface LayerActionListener {
        fun onLayerSelected(position: Int, layerUUID: String)
        fun onLayerDeleted(position: Int, layerUUID: String, noItemsToRemove: Boolean)
        fun onLayerCloned(position: Int, selectedLayerUUID: String, clonedLayerUUID: String)
    }

    /**
     * The false argument turns off drag on long press, so only the handle starts a drag.
     */
    inner class LayerViewHolder(itemView: View, handleResId: Int) : ViewHolder(itemView, handleResId, false), View.OnClickListener {
        private val dragIcon = itemView.findViewById<AppCompatImageView>(R.id.drag_icon)
        private val preview = itemView.findViewById<AppCompatImageView>(R.id.preview)
        private val copyBtn = itemView.findViewById<AppCompatImageView>(R.id.copyItem)
        private val deleteBtn = itemView.findViewById<AppCompatImageView>(R.id.deleteItem)
        private val typeText = itemView.findViewById<TextView>(R.id.layer_type)
        private val selectionView = itemView.findViewById<View>(R.id.selectionView)

        /**
         * Gives the Int used as the preview's view id. A background takes textureId unless it is
         * -1, then simpleStyleId unless it is 0, else a random UUID. A fill here skips
         * colorCookie. The hash is added to the pair's first value: textureId 5 with first 2 gives
         * 7, because an Int hashes to itself.
         */
        private fun computeViewId(item: Pair<Int, StyleBase>): Int {
            val cookie = item.second
            val cookieId = when (cookie) {
                is BackgroundCookie -> {
                    if (cookie.textureId != -1) cookie.textureId
                    else if (cookie.simpleStyleId != 0) cookie.simpleStyleId
                    else UUID.randomUUID()
                }
                is SvgCookies -> cookie.uuid
                is PhotoCookie -> cookie.uuid
                is TextCookie -> cookie.uuid
                is GifCookie -> cookie.uuid
                is WatermarkCookie -> cookie.uuid
                is FillCookie -> cookie.photoCookie?.uuid ?: cookie.svgCookie?.uuid ?: UUID.randomUUID()
                is TextListCookie -> cookie.uuid
                is ShapeCookie -> cookie.uuid
                else -> 0
            }
            return cookieId.hashCode() + item.first
        }

        /**
         * A photo that is not a free photo is labelled as a background whenever any watermark
         * layer is in the list. Shapes get a label per shape type.
         */
        private fun getTypeNameRes(cookie: StyleBase): Int = when (cookie) {
            is BackgroundCookie -> R.string.text_backgorund
            is FillCookie -> if (cookie.fillType == FillType.COLOR.ordinal) R.string.color else R.string.text_backgorund
            is SvgCookies -> R.string.sticker
            is PhotoCookie -> {
                if (cookie.isVideo) {
                    R.string.video
                } else if (!cookie.freePhoto && itemList.any { it.second is WatermarkCookie }) {
                    R.string.text_backgorund
                } else {
                    R.string.picture
                }
            }

            is TextCookie -> R.string.text
            is GifCookie -> R.string.gif
            is WatermarkCookie -> R.string.category_watermark
            is TextListCookie -> R.string.text_list
            is ShapeCookie -> when (cookie.type) {
                ShapeType.RECTANGLE -> R.string.shape_rectangle
                ShapeType.CIRCLE -> R.string.shape_circle
            }
            else -> 0
        }

        fun bind(item: Pair<Int, StyleBase>, payloads: List<Any>) {
            val cookie = item.second
            typeText.setText(getTypeNameRes(cookie))
            preview.id = computeViewId(item)
            // Partial rebind: only the label and the preview id are refreshed
            if (payloads.isNotEmpty()) {
                return
            }
            // The layer is stored on the preview's tag before the loader is asked to draw that row
            // position.
            preview.tag = cookie
            val d = isDragAllowed(cookie)
            dragIcon.visibility = if (d) View.VISIBLE else View.INVISIBLE
            deleteBtn.visibility = if (isDeleteAllowed(cookie)) View.VISIBLE else View.INVISIBLE
            // The copy button is hidden for layers matched by isCopyAllowed
            copyBtn.visibility = if (isCopyAllowed(cookie)) View.INVISIBLE else View.VISIBLE
            miniatureLoader.loadImage(preview, bindingAdapterPosition, null, false)
            // Only the row whose pair value equals selectedIndex shows the selection view; every
            // other row collapses it with GONE.
            selectionView.visibility = if (selectedIndex == item.first) View.VISIBLE else View.GONE
            // This holder listens for all three views, and onClick tells them apart by view id.
            copyBtn.setOnClickListener(this)
            deleteBtn.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * Returns true for backgrounds, fills and watermarks. For photos it returns true when the
         * photo is not free, has a mask name, or is directly followed by a watermark row; for
         * example, a free photo at row 2 with a watermark at row 3 matches. Any other kind returns
         * false.
         */
        private fun isCopyAllowed(cookie: StyleBase): Boolean {
            return if (cookie is BackgroundCookie ||
                cookie is FillCookie ||
                cookie is WatermarkCookie
            ) {
                true
            } else (cookie is PhotoCookie && (!cookie.freePhoto || (cookie.maskName.isNotEmpty()
                    || (bindingAdapterPosition < itemList.size - 1 && itemList[bindingAdapterPosition + 1].second is WatermarkCookie))))
        }

        private fun isDeleteAllowed(cookie: StyleBase): Boolean {
            // Deletion follows exactly the same rules as dragging.
            return isDragAllowed(cookie)
        }

        /**
         * A global-layer photo can never be dragged. At row 0, backgrounds and fills are locked. A
         * non-free photo at row 0 is also locked when the list holds any global-layer photo, or
         * when the photo itself is a video. Every other case allows dragging.
         */
        private fun isDragAllowed(cookie: StyleBase): Boolean {
            if (cookie is PhotoCookie && cookie.isGlobalLayer) {
                return false
            }
            if (bindingAdapterPosition == 0) {
                if (cookie is BackgroundCookie || cookie is FillCookie) return false
                if (cookie is PhotoCookie) {
                    if (!cookie.freePhoto) {
                        if (itemList.any { it.second is PhotoCookie && (it.second as PhotoCookie).isGlobalLayer }) {
                            return false
                        } else if (cookie.isVideo) return false
                    }
                }
            }
            return true
        }

        override fun onClick(v: View) {
            // Any click id other than copy or delete, including the row itself, selects the layer.
            when (v.id) {
                R.id.copyItem -> duplicateLayer()
                R.id.deleteItem -> deleteLayer()
                else -> selectLayer()
            }
        }

        private fun selectLayer() {
            // A negative position means the row is no longer bound to a position, so the click is
            // ignored.
            if (bindingAdapterPosition < 0) return
            listener?.onLayerSelected(bindingAdapterPosition, getLayerUuid(bindingAdapterPosition))
        }

        private fun deleteLayer() {
            if (bindingAdapterPosition < 0) return
            // Computed before the row is removed, but over the rows that will remain after it.
            val remaining = itemList.filterIndexed { index, _ -> index != bindingAdapterPosition }
            // For example, rows [background, text] with the text deleted leave one background, so
            // noItems is true.
            val noItems = remaining.isEmpty() || (remaining.size == 1 && remaining.first().second is BackgroundCookie)
            // The listener runs before removal, so the position and UUID still describe the
            // deleted row.
            listener?.onLayerDeleted(bindingAdapterPosition, getLayerUuid(bindingAdapterPosition), noItems)
            removeItem(bindingAdapterPosition)
            // Everything is redrawn because labels, selection and the drag, copy and delete rules
            // depend on positions and on the other rows.
            notifyDataSetChanged()
        }

        private fun duplicateLayer() {
            if (bindingAdapterPosition < 0) return
            // The clone is appended at the end, with the old list size as its pair value; with 4
            // items it takes value 4 at position 4.
            itemList.add(Pair(itemList.size, cloneCookie(itemList[bindingAdapterPosition].second)))
            listener?.onLayerCloned(bindingAdapterPosition, getLayerUuid(bindingAdapterPosition), getLayerUuid(itemList.size - 1))
            notifyDataSetChanged()
        }

        /**
         * Each copy except a background gets a fresh random uuid, so its row id, view id and UUID
         * string differ from the source. A background copy keeps its ids. Unknown kinds throw
         * IllegalArgumentException.
         */
        private fun cloneCookie(cookie: StyleBase): StyleBase {
            return when (cookie) {
                is BackgroundCookie -> cookie.copy()
                is SvgCookies -> {
                    cookie.copy().apply { uuid = UUID.randomUUID() }
                }
                is PhotoCookie -> cookie.copy(uuid = UUID.randomUUID())
                is TextCookie -> {
                    cookie.copy().apply { uuid = UUID.randomUUID() }
                }
                is GifCookie -> cookie.copy(uuid = UUID.randomUUID())
                is WatermarkCookie -> cookie.copy(uuid = UUID.randomUUID())
                is FillCookie -> {
                    val photoCookie = cookie.photoCookie?.copy(uuid = UUID.randomUUID())
                    val svgCookie = cookie.svgCookie?.copy()?.apply { uuid = UUID.randomUUID() }
                    val colorCookie = cookie.colorCookie?.copy(uuid = UUID.randomUUID())
                    // The fill is rebuilt from copies of its inner cookies, passed as the first
                    // three constructor arguments, so the clone shares no inner uuid with the
                    // source.
                    cookie.copy(photoCookie, svgCookie, colorCookie)
                }

                is TextListCookie -> cookie.copy().apply { uuid = UUID.randomUUID() }
                is ShapeCookie -> cookie.copy().apply { uuid = UUID.randomUUID() }
                else -> throw IllegalArgumentException("Clone for $cookie was not provided")
            }
        }
    }
}
