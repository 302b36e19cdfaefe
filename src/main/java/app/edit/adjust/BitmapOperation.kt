/*
 * Pairs a bitmap with its adjustments, result id and completion callback.
 */
package app.edit.adjust

import android.graphics.Bitmap
import java.util.UUID

class BitmapOperation(val operationId: UUID, val bitmap: Bitmap, val adjustments: Any, val onComplete: (UUID, IntArray, Int, Int) -> Unit)
