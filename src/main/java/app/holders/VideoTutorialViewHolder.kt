package app.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.posters.utils.loadImage
import posters.config.ConfigVideoTutorials
import java.util.regex.Pattern

/**
 * A ViewHolder for video tutorials.
 *
 * @param itemView The base `View` of the item.
 * @param onTutorialClickListener The `View.OnClickListener` to handle tutorial item clicks.
 * @param onMoreClickListener The `View.OnClickListener` to handle more button clicks.
 */
class VideoTutorialViewHolder(

    itemView: View,

    private val onTutorialClickListener: View.OnClickListener?,

    private val onMoreClickListener: View.OnClickListener?

) : RecyclerView.ViewHolder(itemView) {

    private val firstPreview = itemView.findViewById<ImageView>(R.id.firstVideoPreview)

    private val secondPreview = itemView.findViewById<ImageView>(R.id.secondVideoPreview)

    private val firstTitle = itemView.findViewById<TextView>(R.id.firstVideoTitle)

    private val secondTitle = itemView.findViewById<TextView>(R.id.secondVideoTitle)

    private val firstCard = itemView.findViewById<CardView>(R.id.firstCard)

    private val secondCard = itemView.findViewById<CardView>(R.id.secondCard)

    private val titleView: TextView = itemView.findViewById(com.ixlevia.posters.R.id.title)

    private val moreView: ImageView = itemView.findViewById(R.id.more_view)

    /**
     * Extracts the video ID from a YouTube video URL.
     *
     * @param youTubeUrl The YouTube video URL.
     * @return The video ID, or null if not found.
     */
    private fun extractVideoId(youTubeUrl: String?): String? {
        val pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*"
        val compiledPattern = Pattern.compile(pattern)
        val matcher = compiledPattern.matcher(youTubeUrl ?: "")
        // Only the first match is used.
        if (matcher.find()) {
            return matcher.group()
        }
        return null
    }

    /**
     * Binds the provided video tutorials data to the views in this `ViewHolder`.
     *
     * @param tutorials The video tutorials data.
     */
    fun bind(tutorials: ConfigVideoTutorials) {
        titleView.text = tutorials.title
        // The row shows exactly two videos, so videos needs at least two entries. Any further
        // entries are not shown here.
        val firstVideo = tutorials.videos[0]
        val secondVideo = tutorials.videos[1]
        // An explicit preview wins. Otherwise the preview URL is built from the string resource
        // with the extracted id, and null is passed as the format argument when no id is found.
        firstPreview.loadImage(
            firstVideo.preview
                ?: itemView.resources.getString(
                    R.string.youtube_video_preview_url, extractVideoId(firstVideo.url)
                ), R.drawable.ic_ps_placeholder, true
        )
        secondPreview.loadImage(
            secondVideo.preview
                ?: itemView.resources.getString(
                    R.string.youtube_video_preview_url, extractVideoId(secondVideo.url)
                ), R.drawable.ic_ps_placeholder, true
        )
        firstTitle.text = firstVideo.title
        secondTitle.text = secondVideo.title
        // Both cards share one listener, so the video url goes in tutorial_tag to tell them apart.
        firstCard.setTag(R.id.tutorial_tag, firstVideo.url)
        firstCard.setOnClickListener(onTutorialClickListener)
        secondCard.setTag(R.id.tutorial_tag, secondVideo.url)
        secondCard.setOnClickListener(onTutorialClickListener)

        // The title and more button carry a fixed tag instead of a url.
        moreView.setTag(R.id.custom_tag, "videoTutorialsTag")
        titleView.setTag(R.id.custom_tag, "videoTutorialsTag")
        moreView.setOnClickListener(onMoreClickListener)
        titleView.setOnClickListener(onMoreClickListener)
    }
}
