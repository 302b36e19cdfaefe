package ui.binding2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.mikepenz.fastadapter.IItemVHFactory
import com.mikepenz.fastadapter.items.BaseItem

/**
 * Adapts the base item to view bindings. Every lifecycle override passes holder.binding to a hook,
 * so subclasses handle the binding and never the holder.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class ViewBindingAdapter<Binding : ViewBinding> :
    BaseItem<ViewBindingHolder<Binding>>(),
    IItemVHFactory<ViewBindingHolder<Binding>> {

    /**
     * Invoked after the view holder has been attached. Subclasses can override the method to perform any
     * configuration on the newly attached view holder.
     *
     * @param binding the object holding references to all views within the specific item layout.
     */
    open fun onAttach(binding: Binding) {}

    /**
     * Invoked when the item is recycled. Subclasses can override the method in order to reset the contents of the
     * item.
     *
     * @param binding an object holding references to all views within the specific item layout.
     */
    open fun onRecycle(binding: Binding) {}

    /**
     * Invoked when the item is detached. Subclasses can override the method to release what was set up in
     * [onAttach].
     *
     * @param binding an object holding references to all views within the specific item layout.
     */
    open fun onDetach(binding: Binding) {}

    /**
     * Called when a new view holder is needed. This method should use the provided [parent] and [layoutInflater] to
     * inflate the new item layout.
     *
     * @param parent the parent that this view will be attached to.
     * @param layoutInflater the inflater used to inflate the view.
     *
     * @return the object holding references to all views within the specific item layout.
     */
    abstract fun inflateBinding(layoutInflater: LayoutInflater, parent: ViewGroup): Binding

    /**
     * Creates a [ViewBindingHolder] for an object holding references to all views within the specific item
     * layout.
     *
     * @param binding an object holding references to all views within the specific item layout.
     *
     * @return the newly created [ViewBindingHolder].
     */
    open fun createViewHolder(binding: Binding): ViewBindingHolder<Binding> {
        // Override this to return a ViewBindingHolder subclass. The binding is already inflated
        // when this is called.
        return ViewBindingHolder(binding)
    }

    /**
     * Binds the data of this item onto the item passed as a param.
     *
     * @param binding an object holding references to all views within the specific item layout.
     * @param payloads the payloads list for this [binding].
     */
    abstract fun bindContent(binding: Binding, payloads: List<Any>)

    /**
     * Binds the data of this item onto the view holder item passed as a param.
     */
    override fun bindView(holder: ViewBindingHolder<Binding>, payloads: List<Any>) {
        // The base implementation runs first, then bindContent. Payloads are passed through
        // unchanged and may be empty.
        super.bindView(holder, payloads)

        bindContent(holder.binding, payloads)
    }

    /**
     * @inheritDoc
     *
     * Inflates the View from [parent] and creates a [ViewBindingHolder].
     */
    override fun getViewHolder(parent: ViewGroup): ViewBindingHolder<Binding> {
        // The inflater comes from the parent's context, so the item layout takes on that context's
        // theme.
        val inflater = LayoutInflater.from(parent.context)
        // The binding is inflated before the holder is created, because the holder's item view is
        // binding.root.
        return createViewHolder(inflateBinding(inflater, parent))
    }

    /**
     * @inheritDoc
     *
     * Calls [onAttach] with this item's [ViewBindingHolder.binding].
     */
    override fun attachToWindow(holder: ViewBindingHolder<Binding>) {
        // The base implementation runs before the onAttach hook. The same order holds for detach
        // and recycle.
        super.attachToWindow(holder)

        onAttach(holder.binding)
    }

    /**
     * @inheritDoc
     *
     * Calls [onDetach] with this item's [ViewBindingHolder.binding].
     */
    override fun detachFromWindow(holder: ViewBindingHolder<Binding>) {
        super.detachFromWindow(holder)

        onDetach(holder.binding)
    }

    /**
     * @inheritDoc
     *
     * Calls [onRecycle] with this item's [ViewBindingHolder.binding].
     */
    override fun unbindView(holder: ViewBindingHolder<Binding>) {
        super.unbindView(holder)

        onRecycle(holder.binding)
    }
}
