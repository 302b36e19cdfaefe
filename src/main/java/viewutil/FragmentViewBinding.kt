/*
 * Creates the read-only property delegate that binds a fragment's view with viewBinder.
 */
package viewutil

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

fun <T : ViewBinding> Fragment.viewBinding(viewBinder: (View) -> T): FragmentViewBindingProperty<T> =
        FragmentViewBindingProperty(viewBinder)
