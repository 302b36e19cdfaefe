package app.edit.adjust

import java.util.UUID

/**
 * Pairs a pixel array with its adjustments; the identifier may be null.
 */
class ArgbOperation(val operationId: UUID?, val argb: IntArray, val adjustments: Any)
