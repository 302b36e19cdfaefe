/*
 * Holds the photos the user has picked, up to maxCount, and shows each one with a remove button.
 * addPhotos and removePhoto change the public photos list and then redraw every row. That redraw
 * also refreshes the position each row's remove handler has captured.
 */
package app.ui.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ixlevia.posters.R

class SelectedPhotosAdapter(private val maxCount: Int) :
    RecyclerView.Adapter<SelectedPhotosAdapter.SelectedPhotoViewHolder>() {
    val photos = mutableListOf<Uri?>()

    fun addPhotos(uris: List<Uri?>) {
        // For example, with maxCount 5, three photos held and four incoming, only the first two
        // are added and the rest are ignored.
        if (photos.size + uris.size > maxCount) {
            photos.addAll(uris.subList(0, maxCount - photos.size))
        } else {
            photos.addAll(uris)
        }
        notifyDataSetChanged()
    }

    private fun removePhoto(index: Int, view: View) {
        photos.removeAt(index)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedPhotoViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.selected_photo_layout, parent, false)
        return SelectedPhotoViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SelectedPhotoViewHolder, position: Int) {
        holder.photoView.setImageURI(photos[position])
        // The lambda captures the bound position; it stays correct only because every change calls
        // notifyDataSetChanged, which rebinds every row.
        holder.removeButton.setOnClickListener { view -> removePhoto(position, view) }

    }

    override fun getItemCount() = photos.size

    inner class SelectedPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoView: ImageView = itemView.findViewById(R.id.selectedPhoto)
        val removeButton: ImageView = itemView.findViewById(R.id.removeButton)
    }
}
