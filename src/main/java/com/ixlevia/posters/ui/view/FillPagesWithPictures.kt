/*
 * Spreads a list of photo URIs across the pager's pages in order, filling photo, fill and
 * background layers on each page. A shared index passed by reference records how many photos have
 * been used, so the caller can see the progress. Layers that were still unset when filled are
 * recorded, so the next page leaves them out of its slot count and its layer list.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleLayer
import kotlin.jvm.internal.Ref
import kotlin.math.min
import java.util.UUID

// Photo layers without an editable mask or with empty content are sorted first
private fun compareLayers(l1: StyleLayer<*, *>, l2: StyleLayer<*, *>): Int {
    val l1PriorityIfPhotoEmpty = if (l1 is PhotoLayer) {
        l1.usesPhotoDelegate() || l1.isEmpty
    } else false
    val l2PriorityIfPhotoEmpty = if (l2 is PhotoLayer) {
        l2.usesPhotoDelegate() || l2.isEmpty
    } else false
    // Example: l1 is an empty photo and l2 is not, so -1 - 0 = -1 and l1 sorts first; if both are
    // prioritized, the result is 0.
    return (if (l1PriorityIfPhotoEmpty) -1 else 0) - if (l2PriorityIfPhotoEmpty) -1 else 0
}

fun StyleController.fillPagesWithPictures(photos: List<Uri>, startIndex: Ref.IntRef) {
    val processedPairs = mutableListOf<Pair<UUID, Uri>>()
    val adapter = getPagerAdapter() ?: return

    for (i in 0 until adapter.itemCount) {
        val spf = adapter.getFragmentAt(i) ?: continue
        val tempProcessedList = mutableListOf<Pair<UUID, Uri>>()
        val spl = spf.styleLayout!!
        // The slot count for this page is requested with the UUIDs recorded on the previous page.
        val availableSlotsCount = spl.countLayers(processedPairs.map {
            it.first
        })
        // The count is capped by the photos left: with 10 photos, a start index of 8 and 5 slots,
        // count is 2 and the sublist covers indexes 8 to 9.
        val count = min(availableSlotsCount, photos.size - startIndex.element)
        val photosSubList = photos.subList(startIndex.element, startIndex.element + count)
        val layers = spl.touchableLayers.filter {
            ((it is PhotoLayer && !it.usesPhotoDelegate()) || it is BackgroundLayer) && !(processedPairs.any { p -> p.first == it.uuid })
        }.sortedWith { l1, l2 -> compareLayers(l1, l2) }.toMutableList()

        // The first layer that is already drawn gets the first photo, and it is removed from the
        // list before the loop below.
        val popupIndex = layers.indexOfFirst {
            it.isDrawn
        }
        val mutablePhotosSubList = photosSubList.toMutableList()
        if (popupIndex > -1 && mutablePhotosSubList.isNotEmpty()) {
            val popupLayer = layers.removeAt(popupIndex)
            spl.replaceLayerFill(popupLayer, mutablePhotosSubList[0], null, 0, false, true, false, -1, false)
            if (popupLayer.isUnset) {
                propagateDataToGlobalLayers(popupLayer, mutablePhotosSubList[0], true)
                tempProcessedList.add(popupLayer.uuid to mutablePhotosSubList[0])
            }
            mutablePhotosSubList.removeAt(0)
        }
        var photoIndex = 0
        for (layer in layers) {
            // Stops once every photo in this page's share has been placed.
            if (photoIndex > mutablePhotosSubList.lastIndex) break
            if ((layer is PhotoLayer && !layer.usesPhotoDelegate()) || layer is FillLayer || layer is BackgroundLayer) {
                spl.replaceLayerFill(layer, mutablePhotosSubList[photoIndex], null, 0, false, true, false, -1, false)
                if (layer.isUnset) {
                    propagateDataToGlobalLayers(layer, mutablePhotosSubList[photoIndex], true)
                    tempProcessedList.add(layer.uuid to mutablePhotosSubList[photoIndex])
                }
                photoIndex++
            }
        }

        startIndex.element += count
        // Only the latest page's records carry over; records from earlier pages are dropped.
        processedPairs.clear()
        processedPairs.addAll(tempProcessedList)
    }
}
