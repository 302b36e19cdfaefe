/*
 * ViewBinding card item for a named preset. It shows the name as a label except in BUSINESS
 * builds, and it loads a square preview image with Glide from the API client's base URL.
 */
package app.miniature

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.utils.glide.ShimmerPlaceholders
import app.context.StudioLib
import ui.binding.CardItemBinding

class PresetItem(val presetName: String) : ui.binding2.ViewBindingAdapter<CardItemBinding>() {

    override val type: Int get() {
        return PresetItem::class.hashCode()
    }

    override fun inflateBinding(inflater: LayoutInflater, parent: ViewGroup): CardItemBinding = CardItemBinding.inflate(inflater, parent, false)

    override fun bindContent(binding: CardItemBinding, payloads: List<Any>) {
        if (!StudioLib.getBuildConfig().BUSINESS) {
            binding.labelText.text = presetName
        }
        // The name is appended directly to the base URL, so a preset named warm loads the base URL
        // followed by square_warm.jpg, and the base URL must end with its own separator.
        Glide.with(binding.iconImage)
            .load("${basePath}square_$presetName.jpg")
            .apply(imageOptions)
            .into(binding.iconImage)
    }

    companion object {
        /**
         * Read once when the companion is initialized, so a later change to the client's base URL
         * does not reach new binds.
         */
        private val basePath: String = StudioLib.getApiClient().baseUrl
        private val imageOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .priority(Priority.LOW)
            .placeholder(ShimmerPlaceholders.createDrawable())
            .dontAnimate()
    }
}
