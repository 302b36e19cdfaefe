/*
 * Renders a section title row: the text goes into the label, and iconColorRes becomes the
 * separator's background.
 */
package app.miniature

import android.view.LayoutInflater
import android.view.ViewGroup
import ui.binding.TextLabelBinding
import ui.binding2.ViewBindingAdapter

class TitleItem(
    private val title: String,
    private val iconColorRes: Int
) : ViewBindingAdapter<TextLabelBinding>() {
    
    override val type: Int
        get() = TitleItem::class.hashCode()
    
    override fun inflateBinding(inflater: LayoutInflater, root: ViewGroup): TextLabelBinding {
        return TextLabelBinding.inflate(inflater, root, false)
    }
    
    override fun bindContent(binding: TextLabelBinding, payloads: List<Any>) {
        binding.textView.text = title
        // iconColorRes is passed to setBackgroundResource, so it must name a drawable or colour
        // resource.
        binding.separatorView.setBackgroundResource(iconColorRes)
    }
}
