/*
 * Supplies a Bitmap on demand through a single getBitmap call.
 */
package media.track

import android.graphics.Bitmap

interface BitmapProvider {
    fun getBitmap(): Bitmap
}
