/*
 * Lists downloadable packs in a RecyclerView, sorted by descending id at construction. Each item
 * has a static preview that the play button can swap for one play of the pack's GIF.
 * GifMovieTarget starts the GIF once and posts the holder itself, a Runnable, on the main handler;
 * after the GIF's duration, run() restores the static preview. Durations are decoded on a single
 * background thread and cached per path. Progress updates arrive as an Int payload, and recycling
 * clears both the Glide load and any pending restore.
 */
package app.ui.adapters

import android.content.Context
import android.graphics.Movie
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import app.ui.callbacks.OnItemClickListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.PackDescriptor
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.photostudio.visual.components.PackProgressView
import com.ixlevia.posters.R
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class PackPreviewAdapter(
    private val context: Context,
    private val packs: MutableList<ContentItem<PackValidity>>,
    private val iconSize: Int
) : RecyclerView.Adapter<PackPreviewAdapter.PackViewHolder>() {

    var clickListener: OnItemClickListener? = null
    /**
     * Shared by all holders; each holder posts itself, so removeCallbacks(this) cancels only that
     * holder's pending restore.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so duration decodes run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keyed by GIF path, written on the executor thread and read on the main thread; 0 is stored
     * when the file cannot be opened or decoded.
     */
    private val durations: MutableMap<String, Long> = ConcurrentHashMap()

    init {
        // Sorts the caller's own list in place, since the adapter keeps that same list reference.
        if (packs.size > 1) {
            packs.sortWith(PackIdComparator())
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1 when no pack has that id.
     */
    fun indexOfPack(packId: Int): Int {
        for ((index, item) in packs.withIndex()) {
            if (item.packId == packId) {
                return index
            }
        }
        return -1
    }

    override fun onBindViewHolder(holder: PackViewHolder, position: Int) {
        holder.bind(packs[position])
    }

    override fun onBindViewHolder(holder: PackViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Any non-empty payload list is read as a progress value in its first element; further
            // payloads are ignored, and a non-Int first element throws ClassCastException.
            holder.updateProgress(packs[position], payloads[0] as Int)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackViewHolder {
        val view = View.inflate(context, R.layout.gif_item_view, null)
        // The view is inflated without a parent, so fixed square layout params of iconSize are set
        // here.
        view.layoutParams = RecyclerView.LayoutParams(iconSize, iconSize)
        return PackViewHolder(view)
    }

    override fun onViewRecycled(holder: PackViewHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun getItemCount(): Int = packs.size

    inner class PackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, Runnable {

        private val previewView = itemView.findViewById<AppCompatImageView>(R.id.preview)
        private val progressView = itemView.findViewById<PackProgressView>(R.id.progress_view)
        private val titleView = itemView.findViewById<AppCompatTextView>(R.id.text_view)
        private val bottomLayout = itemView.findViewById<View>(R.id.bottom_layout)
        private val playButton = itemView.findViewById<ImageView>(R.id.play_btn)
        private val playButtonLayout = itemView.findViewById<View>(R.id.play_btn_layout)

        /**
         * Null until the first bind; while null, playAnimation and showPreview return early.
         */
        private var pack: ContentItem<PackValidity>? = null

        init {
            itemView.setOnClickListener(this)
            playButton.setOnClickListener(this)
        }

        private fun playAnimation() {
            val localPack = pack ?: return
            playButton.setImageResource(R.drawable.ic_stop)
            val packsManager = StudioLib.getPacksStore()
            // A pack that is not available is redrawn instead, which goes through bind and reloads
            // the static preview.
            if (!packsManager.isPackAvailable(localPack.packId)) {
                notifyItemChanged(adapterPosition)
                return
            }

            // The GIF path joins the pack name directly to the last file name in its descriptor;
            // the same string keys the cached duration.
            val path = "${localPack.name}${(localPack.content as PackDescriptor).fileNames.last()}"
            // Clearing first keeps a pending static-preview request from overwriting the GIF when
            // it arrives.
            Glide.with(itemView.context).clear(previewView)
            Glide.with(itemView.context)
                .load(path)
                .apply(RequestOptions().override(iconSize, iconSize).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(GifMovieTarget(this@PackPreviewAdapter, path, this, previewView))
        }

        private fun showPreview() {
            val localPack = pack ?: return
            // Acts only while a GIF is showing, so a call after the animation has already been
            // stopped does nothing.
            if (previewView.drawable is GifDrawable) {
                playButton.setImageResource(R.drawable.ic_play_arrow)
                val content = StudioLib.getApiClient().getPackPath(localPack)
                // Drops any pending restore so it cannot fire during a later animation.
                mainHandler.removeCallbacks(this)
                Glide.with(itemView.context).clear(previewView)
                Glide.with(itemView.context)
                    .load(content)
                    .apply(RequestOptions().override(iconSize, iconSize).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(previewView)
            }
        }

        fun bind(pack: ContentItem<PackValidity>) {
            this@PackViewHolder.pack = pack

            // The view id becomes the pack id, which onClick passes to the listener as the item
            // id.
            itemView.id = pack.packId
            val content = StudioLib.getApiClient().getPackPath(pack)
            if (!pack.isInstalled) {
                bottomLayout.visibility = View.VISIBLE

                // A pack that is downloaded but not yet installed is labelled as downloading;
                // otherwise the download prompt is shown.
                val downloaded = PackDownloadFacade.getInstance().isPackDownloaded(pack.packId)
                titleView.setText(if (downloaded) R.string.pack_downloading else R.string.download)

                playButtonLayout.visibility = View.GONE
            } else {
                bottomLayout.visibility = View.GONE
                playButtonLayout.visibility = View.VISIBLE
            }

            Glide.with(itemView.context)
                .load(content)
                .apply(RequestOptions().override(iconSize, iconSize).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(previewView)
        }

        fun updateProgress(pack: ContentItem<PackValidity>, progress: Int) {
            progressView.setProgress(progress)
            // Once installed, a full bind switches the item to the installed layout with the play
            // button.
            if (pack.isInstalled) {
                bind(pack)
            }
        }

        fun recycle() {
            Glide.with(itemView.context).clear(previewView)
            // Removes this holder's pending restore so it cannot run after the view is reused for
            // another pack.
            mainHandler.removeCallbacks(this)
        }

        override fun onClick(v: View) {
            if (v.id == R.id.play_btn) {
                // The current drawable decides the toggle: a GIF means it is playing, so the
                // button stops it.
                if (previewView.drawable is GifDrawable) {
                    showPreview()
                } else {
                    playAnimation()
                }
            } else {
                // adapterPosition can be NO_POSITION, -1, while the item's layout is pending.
                clickListener?.onItemClick(this@PackPreviewAdapter, v, adapterPosition, v.id.toLong())
            }
        }

        /**
         * Posted by GifMovieTarget once the GIF's duration has passed, to bring back the static
         * preview.
         */
        override fun run() {
            showPreview()
        }

        // Plays the GIF once and schedules the static preview to come back after the GIF's duration,
        // which is decoded once per path and cached.
        inner class GifMovieTarget(
            private val adapter: PackPreviewAdapter,
            private val key: String,
            private val holder: PackViewHolder,
            view: AppCompatImageView
        ) : DrawableImageViewTarget(view) {

            /**
             * Stopping, then setting one loop and restarting from the first frame makes each load
             * play the animation exactly once.
             */
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                super.onResourceReady(resource, transition)
                if (resource is GifDrawable) {
                    resource.stop()
                    resource.setLoopCount(1)
                    resource.startFromFirstFrame()

                    // The first load of a path decodes it with Movie on the executor to get its
                    // duration in milliseconds; later loads reuse the cached value. Example: a
                    // 1500 ms GIF posts the restore 1500 ms later, while a failed decode caches 0
                    // and the preview returns at once.
                    val duration = adapter.durations[key]
                    if (duration == null) {
                        adapter.executor.execute {
                            val movie = FileIOTools.openStream(adapter.context, key, "")?.use {
                                Movie.decodeStream(it)
                            }
                            adapter.durations[key] = movie?.duration()?.toLong() ?: 0
                            adapter.mainHandler.postDelayed(
                                holder,
                                movie?.duration()?.toLong() ?: 0
                            )
                        }
                    } else {
                        adapter.mainHandler.postDelayed(holder, duration)
                    }
                }
            }
        }
    }
}
