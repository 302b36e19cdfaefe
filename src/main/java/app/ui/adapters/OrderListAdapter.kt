/*
 * Shows the layers of a poster as a drag-reorderable list, one row per style, with a type label,
 * an animation icon and a miniature preview. Each row is bound in onBindViewHolder, which reads
 * the item's animation type from its concrete cookie class and wires the animation icon to open a
 * popup listing the animations that style supports. Picking an entry writes the new type into the
 * item and rebinds that row with a payload, so only the label and icon are refreshed. Previews
 * come from a shared StylePreviewLoader, which calls back into the adapter when a miniature
 * changes.
 */
package app.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat

import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.posters.R
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.cookie.WatermarkCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.utils.StylePreviewLoader
import com.woxthebox.draglistview.DragItemAdapter

class OrderListAdapter(
    private val context: Context,
    backgroundCookie: StyleBase?,
    ratio: Float
) : DragItemAdapter<StyleBase, OrderListAdapter.OrderItemHolder>() {
    /**
     * Configured once at construction: the background style and ratio are set and the background
     * rendered before any row asks for a miniature, and change callbacks are routed to
     * notifyItemAt.
     */
    private val miniatureRenderer = StylePreviewLoader().apply {
        style = backgroundCookie
        scale = ratio
        setMiniatureSize(context.resources.getDimensionPixelSize(R.dimen.miniature_size))

        renderBackground()
        setOnItemChangedListener(::notifyItemAt)
    }

    /**
     * Refreshes the row whose adapter index the loader passes as cookieId.
     */
    private fun notifyItemAt(position: Int, cookieId: Int) {
        notifyItemChanged(cookieId)
    }

    /**
     * Returns the widest measured item of the list adapter, so the popup fits its longest entry;
     * an empty adapter gives 0.
     */
    private fun measureMaxItemWidth(listAdapter: ListAdapter): Int {
        var maxWidth = 0
        // UNSPECIFIED specs let each row report its natural size instead of a width imposed by a
        // parent.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var itemView: View? = null
        var itemType = 0
        var parent: FrameLayout? = null

        val count = listAdapter.count
        for (i in 0 until count) {
            val positionType: Int = listAdapter.getItemViewType(i)
            // A recycled view is only reused for rows of the same view type; a new type drops it
            // so getView inflates a fresh one.
            if (positionType != itemType) {
                itemType = positionType
                itemView = null
            }

            // One throwaway parent is made lazily and shared by every getView call.
            if (parent == null) {
                parent = FrameLayout(context)
            }
            itemView = listAdapter.getView(i, itemView, parent)
            itemView.measure(widthMeasureSpec, heightMeasureSpec)

            if (itemView.measuredWidth > maxWidth) {
                maxWidth = itemView.measuredWidth
            }
        }
        return maxWidth
    }

    private fun showAnimationPopup(adapter: AnimationTypePopupAdapter, selectedPosition: Int, style: StyleBase, view: View) {
        val popupWindow = ListPopupWindow(context)
        popupWindow.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.dropdown_background)))
        popupWindow.apply {
            anchorView = view
            width = measureMaxItemWidth(adapter)
            // Shifts the popup left by the anchor's width plus four list margins; for example a
            // 48px anchor and 8px margin give an offset of -80px.
            horizontalOffset = -view.width - context.resources.getDimensionPixelSize(R.dimen.list_margin) * 4
            setAdapter(adapter)
            setSelection(selectedPosition)

            setOnItemClickListener { parent, itemView, positionMenu, id ->
                popupWindow.dismiss()

                // The anchor's tag holds the row position, set when the row was bound.
                val cookie = itemList[view.tag as Int]
                // NONE is put at index 0 of the available animations, and the clicked menu index
                // selects from that list.
                val selectedType = AnimationType.getAvailableAnimations(style).apply { add(0, AnimationType.NONE) }[positionMenu]
                (cookie as? AnimatedStyle)?.animation?.apply { type = selectedType }
                 // Passing a payload makes onBindViewHolder stop after updating the label and
                 // icon, keeping the existing listener and preview.
                 notifyItemChanged(view.tag as Int, view.tag)
            }
            show()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: OrderItemHolder, position: Int, payloads: List<Any>) {
        // Runs the base drag-list binding without the payloads, which are handled below.
        super.onBindViewHolder(holder, position)

        val style = itemList[position]
        val isSticker = style is SvgCookies
        // Each known cookie class sets its own label and yields its animation type, falling back
        // to NONE when there is no animation; any other style keeps the previous label and uses
        // NONE.
        val type = when {
            isSticker -> {
                holder.layerType.text = context.getString(R.string.sticker)
                (style as SvgCookies).animation?.type ?: AnimationType.NONE
            }
            style is PhotoCookie -> {
                holder.layerType.text = if (style.isVideo) {
                    context.getString(R.string.video)
                } else {
                    context.getString(R.string.picture)
                }
                style.animation?.type ?: AnimationType.NONE
            }
            style is TextCookie -> {
                holder.layerType.text = context.getString(R.string.text)
                style.animation?.type ?: AnimationType.NONE
            }
            style is GifCookie -> {
                holder.layerType.text = context.getString(R.string.gif)
                style.animation?.type ?: AnimationType.NONE
            }
            style is WatermarkCookie -> {
                holder.layerType.text = context.getString(R.string.category_watermark)
                style.animation?.type ?: AnimationType.NONE
            }
            style is TextListCookie -> {
                holder.layerType.text = context.getString(R.string.text_list)
                style.animation?.type ?: AnimationType.NONE
            }
            style is ShapeCookie -> {
                holder.layerType.text = context.getString(
                    when (style.type) {
                        ShapeType.RECTANGLE -> R.string.shape_rectangle
                        ShapeType.CIRCLE -> R.string.shape_circle
                    }
                )
                style.animation?.type ?: AnimationType.NONE
            }
            else -> {
                AnimationType.NONE
            }
        }

        // Stored so the popup click handler can find this row's item.
        holder.animationType.tag = position
        holder.animationType.setImageResource(
            when(type) {
                AnimationType.FADE_IN -> R.drawable.ic_animation_fade
                AnimationType.SCALE_IN -> R.drawable.ic_animation_scale
                AnimationType.BLIND -> R.drawable.ic_animation_blind_down
                AnimationType.MOVE -> R.drawable.ic_animation_move
                AnimationType.NONE -> R.drawable.ic_animation_none
                else -> R.drawable.ic_animation
            }
        )

        // A payload rebind only needs the label and icon, so the click listener and preview are
        // left as they are.
        if(payloads.isNotEmpty())
            return

        // NONE is inserted at the front only when the style's list lacks it, so the popup always
        // offers a way to clear the animation.
        val availableAnimations = AnimationType.getAvailableAnimations(style)
        if (AnimationType.NONE !in availableAnimations) {
            availableAnimations.add(0, AnimationType.NONE)
        }

        // The current type's index in this list is used to pre-select the popup entry, and is -1
        // when the type is not in the list.
        val selectedPosition = availableAnimations.indexOf(type)
        val adapter = AnimationTypePopupAdapter(context, R.layout.animation_type_spinner_item, availableAnimations)

        holder.animationType.setOnClickListener { view ->
            showAnimationPopup(adapter, selectedPosition, style, view)
        }

        // The preview view id comes from the cookie's uuid hash, the same value getUniqueItemId
        // returns; unknown styles get 0.
        holder.preview.id = when (style) {
            is SvgCookies -> style.uuid.hashCode()
            is PhotoCookie -> style.uuid.hashCode()
            is TextCookie -> style.uuid.hashCode()
            is GifCookie -> style.uuid.hashCode()
            is WatermarkCookie -> style.uuid.hashCode()
            is TextListCookie -> style.uuid.hashCode()
            is ShapeCookie -> style.uuid.hashCode()
            else -> 0
        }
        // The style is kept on the view as its tag, and the loader is given the row position when
        // it fills the miniature.
        holder.preview.tag = style

        miniatureRenderer.loadImage(holder.preview, position, null, false)
    }

    /**
     * Holds the views of one row; drag_icon is the handle passed to the base holder.
     */
    inner class OrderItemHolder(
        itemView: View,
        handleResId: Int
    ) : ViewHolder(itemView, handleResId, false) {
        private val dragIcon = itemView.findViewById<View>(R.id.drag_icon) as AppCompatImageView
        val preview = itemView.findViewById<View>(R.id.preview) as AppCompatImageView
        val layerType = itemView.findViewById<View>(R.id.layer_type) as TextView
        val animationType = itemView.findViewById<View>(R.id.animation_type) as AppCompatImageView
    }

    /**
     * Every row inflates the same layout, whatever its view type, with drag_icon as the drag
     * handle.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderItemHolder {
        val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.order_list_item, parent, false)
        return OrderItemHolder(viewItem, R.id.drag_icon)
    }

    /**
     * Stable ids come from the uuid hash of each known cookie class, so a row keeps its id while
     * being dragged; every other style returns 0.
     */
    override fun getUniqueItemId(position: Int): Long {
        return when (val item = itemList[position]) {
            is SvgCookies -> item.uuid.hashCode().toLong()
            is PhotoCookie -> item.uuid.hashCode().toLong()
            is TextCookie -> item.uuid.hashCode().toLong()
            is GifCookie -> item.uuid.hashCode().toLong()
            is WatermarkCookie -> item.uuid.hashCode().toLong()
            is TextListCookie -> item.uuid.hashCode().toLong()
            is ShapeCookie -> item.uuid.hashCode().toLong()
            else -> 0L
        }
    }
}
