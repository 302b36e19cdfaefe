package timeline

import android.content.Context
import android.os.Bundle
import com.ixlevia.clipstudio.coreclip.models.ClipItem

/**
 * The clips a preview screen plays, on tracks; items are added to the first track.
 */
class Timeline(context: Context) {
    private val tracks = ArrayList<ArrayList<ClipItem>>()

    /** Adds the clip item a Bundle holds (ClipItem.putInBundle / putInIntent); a null Bundle adds nothing. */
    fun load(bundle: Bundle?) {
        ClipItem.fromBundle(bundle)?.let { addItem(it) }
    }

    fun addItem(item: ClipItem) {
        if (tracks.isEmpty()) {
            tracks.add(ArrayList())
        }
        tracks[0].add(item)
    }

    fun isEmpty() = getItemCount() == 0

    fun getItemCount() = tracks.sumOf { it.size }

    fun getTrackCount() = tracks.size

    /** Items are counted track by track. */
    fun getItem(index: Int): ClipItem = tracks.flatten()[index]
}
