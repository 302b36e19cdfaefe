/*
 * Shows a grid of square style previews that starts with loading placeholders and fills in as
 * results arrive. addPlaceholders puts null slots at the front of the list, and each
 * updateFirstPlaceholder call either replaces the first null with a style or removes that slot.
 * Binding shows a progress bar for null slots and loads a preview image for real styles. Taps go
 * to StyleSelectListener with the style at the tapped position, which is null for a slot still
 * loading.
 */
package app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.AppPackage
import com.ixlevia.posters.utils.LocaleHelper
import com.ixlevia.posters.utils.PosterPackManager
import com.ixlevia.posters.utils.loadImageDimensions
import app.context.StudioLib

class GeneratedStyleAdapter(private val stylesAmount:Int, private val holderWidth: Int, private val listener: StyleSelectListener) : RecyclerView.Adapter<GeneratedStyleAdapter.StyleViewHolder>() {

    private val styles: MutableList<AppPackage?> = arrayListOf()
    private val language = LocaleHelper.resolveLocale().language

    fun addPlaceholders() {
        repeat(stylesAmount) {
            // Inserting at index 0 places the new nulls before any styles already in the list.
            styles.add(0, null)
        }
        notifyDataSetChanged()
    }

    // True when no placeholder slot is left.
    fun isPlaceholderOnly(): Boolean = styles.all { it != null }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        holder.progressBar.visibility = if (styles[position] == null) View.VISIBLE else View.GONE

        styles[position]?.let {
            // Uses the device language only when the category registry supports it for this pack,
            // and otherwise passes an empty language to getFolderPath.
            val lang = if (App.categoryRegistry.isSupported(it.packId, language)) language else ""
            val imageUrl = StudioLib.getApiClient().getFolderPath(it, lang)
            holder.preview.loadImageDimensions(imageUrl, R.drawable.ic_ps_placeholder, PosterPackManager.isBizStyleId(it.packId), false, false) { _, _ -> }
        } ?: holder.preview.setImageBitmap(null)

        holder.itemView.setOnClickListener {
            // The position is read at tap time, not bind time, so taps still resolve correctly
            // after removals shift rows. Taps during a removal, when the position is NO_POSITION,
            // are ignored.
            val adapterPosition = holder.adapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.styleSelected(styles[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        return StyleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.generated_style_holder_layout, parent, false)).apply {
            // Width and height are both set to holderWidth, which makes every cell square.
            itemView.layoutParams.width = holderWidth
            itemView.layoutParams.height = holderWidth
        }
    }

    fun updateFirstPlaceholder(style: AppPackage?) {
        // Only the first null is affected. With slots [null, null, A], a style fills index 0,
        // while a null argument removes index 0 and leaves [null, A]. With no null left, the call
        // does nothing.
        val position = styles.indexOfFirst { it == null }
        if (position >= 0) {
            if (style == null) {
                styles.removeAt(position)
                notifyItemRemoved(position)
            } else {
                styles[position] = style
                notifyItemChanged(position)
            }
        }
    }

    override fun getItemCount() = styles.size

    inner class StyleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val preview: ImageView = itemView.findViewById(R.id.stylePreview)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    }

    interface StyleSelectListener {
        fun styleSelected(style: AppPackage?)
    }
}
