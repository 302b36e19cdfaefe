/*
 * Binds a Filter into a list row with its name, preview image, settings overlay and lock icon.
 * Equality is based on the wrapped filter, and the identifier comes from filter.id.
 */
package app.ui.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.context.StudioLib
import com.ixlevia.lib.data.Filter
import com.ixlevia.photostudio.utils.glide.GlideImageLoader
import databinding.FilterItemBinding
import ui.binding2.ViewBindingAdapter

class FilterAdapterItem(
    val filter: Filter,
    val allowOpenSettings: Boolean
) : ViewBindingAdapter<FilterItemBinding>() {

    override fun bindContent(binding: FilterItemBinding, payloads: List<Any>) {
        binding.textView.text = filter.name
        // An empty payload list means a full bind, so only then is the image loaded again. Partial
        // rebinds keep the current image.
        if (payloads.isEmpty()) {
            filter.model?.let { GlideImageLoader.loadWithView(it, binding.imageView) }
        }
        // The overlay needs both conditions. An unselected item, or one built with
        // allowOpenSettings false, always hides it.
        binding.overlayView.setVisibility(if (isSelected && allowOpenSettings) View.VISIBLE else View.GONE)
        with(binding.imageViewLock) {
            setVisibility(if (StudioLib.getPacksStore().isFree(filter.packId)) View.VISIBLE else View.GONE)
        }
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup): FilterItemBinding {
        return FilterItemBinding.inflate(inflater, parent, false)
    }

    override val type: Int
        get() = FilterAdapterItem::class.hashCode()

    override var identifier: Long
        get() = filter.id.toLong()
        set(_) { }

    /**
     * Two items are equal when their filters are equal, whatever the value of allowOpenSettings.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FilterAdapterItem

        return filter == other.filter
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31 + filter.hashCode()
    }
}
