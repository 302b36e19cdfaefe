package ui.binding2

import androidx.recyclerview.widget.RecyclerView
import f5.a_2

/**
 * The holder's item view is binding.root. The binding is fixed for the holder's whole lifetime.
 */
open class ViewBindingHolder<VB : a_2>(
    val binding: VB
) : RecyclerView.ViewHolder(binding.root)
