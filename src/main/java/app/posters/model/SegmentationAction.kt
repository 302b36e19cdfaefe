/*
 * Outcomes of a segmentation step: apply or skip for a uri and request code, or dismissed.
 */
package app.posters.model

import android.net.Uri

sealed class SegmentationAction {
    data class ApplySegmentation(val uri: Uri, val requestCode: Int) : SegmentationAction()
    data class Skip(val uri: Uri, val requestCode: Int) : SegmentationAction()
    object Dismissed : SegmentationAction()
}
