/*
 * Shows a horizontal row of animation choices, one cell per AnimationType, with an icon picked by
 * type and the type's label. The label in the cell at selectedPosition is drawn in the selected
 * color and all others in the normal color. updateAnimations replaces the list and the selection
 * together and redraws every cell. Cell width is fixed when each holder is created, and taps are
 * forwarded to itemClickListener with the adapter position and the tapped view's id.
 */
package app.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.OnItemClickListener
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationType
import kotlin.math.max

/**
 * selectedPosition is a plain var, so assigning it directly redraws nothing. Only updateAnimations
 * pairs it with notifyDataSetChanged.
 */
class AnimationTypeAdapter(private val context: Context, supportedAnimations: List<AnimationType>, var selectedPosition: Int) : RecyclerView.Adapter<AnimationTypeAdapter.AnimationViewHolder>() {
    var itemClickListener: OnItemClickListener? = null
    private var animationTypes = supportedAnimations
    /**
     * Both colors are resolved once from context and reused on every bind.
     */
    private val normalTextColor = ContextCompat.getColor(context, R.color.fontColor)
    private val selectedTextColor = ContextCompat.getColor(context, R.color.fontColorSelected)

    fun updateAnimations(supportedAnimations: List<AnimationType>, selectedPosition: Int) {
        animationTypes = supportedAnimations
        this.selectedPosition = selectedPosition
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AnimationViewHolder, position: Int) {
        val item = animationTypes[position]
        holder.textView.text = item.getLabel(context)
        // Both branches set a color because holders are recycled. Without the else, a reused cell
        // would keep the selected color of the item it last showed.
        if (selectedPosition == position) {
            holder.textView.setTextColor(selectedTextColor)
        } else {
            holder.textView.setTextColor(normalTextColor)
        }
        // Types with no dedicated icon fall to the generic animation icon in the else branch.
        when (item) {
            AnimationType.NONE -> holder.imageView.setImageResource(R.drawable.ic_animation_none)
            AnimationType.FADE_IN -> holder.imageView.setImageResource(R.drawable.ic_animation_fade)
            AnimationType.MOVE -> holder.imageView.setImageResource(R.drawable.ic_animation_move)
            AnimationType.SCALE_IN -> holder.imageView.setImageResource(R.drawable.ic_animation_scale)
            AnimationType.BLIND -> holder.imageView.setImageResource(R.drawable.ic_animation_blind_down)
            else -> holder.imageView.setImageResource(R.drawable.ic_animation)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimationViewHolder {
        // Inflating with a null parent drops the root layout params, so they are set explicitly
        // below.
        val itemView = View.inflate(context, R.layout.animation_type_layout, null)
        // The parent's measured width is split evenly, but never below the minimum dimension. For
        // example, 1080 px across 5 types gives 216 px unless the minimum is larger. Holders are
        // only created when the list is non-empty, so the divisor is not zero. Width is computed
        // at creation only, so holders reused after updateAnimations keep their old width.
        val width = max(parent.measuredWidth / animationTypes.size,
            context.resources.getDimensionPixelSize(R.dimen.fragment_options_height_min))
        itemView.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        return AnimationViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return animationTypes.size
    }

    inner class AnimationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val textView: TextView = itemView.findViewById(R.id.text_view)
        val imageView: ImageView = itemView.findViewById(R.id.image_view_item)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The click reports adapterPosition and the clicked view's id, converted to a Long.
            itemClickListener?.onItemClick(this@AnimationTypeAdapter, v, adapterPosition, v.id.toLong())
        }
    }
}
