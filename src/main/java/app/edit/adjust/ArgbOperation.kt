package app.edit.adjust

import java.util.UUID

/**
 * Pairs a pixel array of width by height pixels with its adjustments and the id the result is
 * reported under.
 */
class ArgbOperation(val operationId: UUID, val argb: IntArray, val adjustments: Any, val width: Int, val height: Int)
