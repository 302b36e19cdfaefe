/*
 * Lists albums as rows with a thumbnail, name, path and a check box, and keeps each album's
 * checked flag in selectedStates rather than in the views. setAlbums replaces the list and seeds
 * that map, binding reads it, and a tap on a row flips both the entry and the box. Every thumbnail
 * goes through one Glide request that init configures.
 */
package app.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.posters.R
import app.posters.model.AlbumInfo

class AlbumListAdapter(private val context: Context) : RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder>() {

    private var albums: List<AlbumInfo> = ArrayList()
    private val thumbnailRequest: RequestBuilder<Drawable>
    /**
     * Keys follow AlbumInfo's equals and hashCode, so two equal albums share one flag.
     */
    val selectedStates = mutableMapOf<AlbumInfo, Boolean>()

    init {
        // Thumbnails are square at the row height and centre-cropped. A placeholder shows while
        // they load, and nothing is written to the disk cache.
        val options = RequestOptions()
            .placeholder(R.drawable.ic_filters)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .centerCrop()
            .override(context.resources.getDimensionPixelSize(R.dimen.album_list_item_height), context.resources.getDimensionPixelSize(R.dimen.album_list_item_height))

        thumbnailRequest = Glide.with(context).asDrawable().apply(options)
    }

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val album = albums[position]
        thumbnailRequest.load(album.thumbnailUri).into(holder.thumbnail)
        holder.nameView.text = album.albumName
        // An empty string replaces a null path so a recycled row does not keep the previous
        // album's path.
        holder.pathView.text = album.path ?: ""
        holder.checkBox.tag = position
        // The box is set from the map on every bind because recycled views would otherwise show
        // another album's state. The lookup relies on setAlbums having made an entry for this
        // album.
        holder.checkBox.isChecked = selectedStates[album]!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false)
        return AlbumViewHolder(itemView)
    }

    fun setAlbums(list: List<AlbumInfo>) {
        this.albums = list
        selectedStates.clear()
        for (album in this.albums) {
            selectedStates[album] = album.isChecked()
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = albums.size

    inner class AlbumViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), View.OnClickListener {
        val thumbnail: ImageView = rootView.findViewById(R.id.thumbnail)
        val nameView: TextView = rootView.findViewById(R.id.name)
        val pathView: TextView = rootView.findViewById(R.id.path)
        val checkBox: CheckBox = rootView.findViewById(R.id.check)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val album = albums[adapterPosition]
            val checked = selectedStates[album]!!
            selectedStates[album] = !checked
            // The box is updated directly, without notifying the adapter, so the row is not
            // rebound.
            checkBox.isChecked = !checked
        }
    }
}
