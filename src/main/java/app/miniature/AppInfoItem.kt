/*
 * Shows the running app's label and a version line in an image-and-text row, reading both from the
 * package manager each time the row is bound.
 */
package app.miniature

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixlevia.posters.R
import ui.binding.ImageTextBinding
import ui.binding2.ViewBindingAdapter

class AppInfoItem : ViewBindingAdapter<ImageTextBinding>() {
    
    override val type: Int
        get() = AppInfoItem::class.hashCode()
    
    override fun inflateBinding(inflater: LayoutInflater, root: ViewGroup): ImageTextBinding {
        return ImageTextBinding.inflate(inflater, root, false)
    }
    
    override fun bindContent(binding: ImageTextBinding, payloads: List<Any>) {
        val context = binding.root.context

        binding.primaryText.text = context.getAppName()
        // The version fills the format argument of the version_identifier string.
        binding.secondaryText.text = context.getString(R.string.version_identifier, context.getAppVersion())
    }

    private fun Context.getAppName(): CharSequence {
        return packageManager.getApplicationLabel(applicationInfo)
    }

    private fun Context.getAppVersion(): String {
        return try {
            // A missing package and a null versionName both give an empty string instead of an
            // exception.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
