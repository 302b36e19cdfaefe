package app.ui.diff

import androidx.recyclerview.widget.DiffUtil
import app.posters.model.GalleryItem
import app.posters.model.GalleryMedia

/**
 * Header items stand once each, so equal items are the same one; media are the same item when they
 * point at the same file, and unchanged when all their fields match.
 */
class GalleryItemDiffCallback : DiffUtil.ItemCallback<GalleryItem>() {
    override fun areItemsTheSame(oldItem: GalleryItem, newItem: GalleryItem): Boolean =
        if (oldItem is GalleryMedia && newItem is GalleryMedia) oldItem.path == newItem.path && oldItem.uri == newItem.uri
        else oldItem == newItem

    override fun areContentsTheSame(oldItem: GalleryItem, newItem: GalleryItem): Boolean = oldItem == newItem
}
