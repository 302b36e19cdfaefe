package app.edit.adjust

import java.util.UUID

/**
 * Pairs a pixel array of width by height pixels with its adjustments, the id the result is
 * reported under and the callback it is reported to.
 */
class ArgbOperation(val operationId: UUID, val argb: IntArray, val adjustments: Any, val width: Int, val height: Int, val onComplete: (UUID, IntArray, Int, Int) -> Unit)
