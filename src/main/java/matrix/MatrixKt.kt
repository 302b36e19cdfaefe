package matrix

import math.MatrixMath

private fun FloatArray.requireLength16() {
    if (size != 16) {
        throw RuntimeException("Need a 16 values matrix.")
    }
}

/**
 * Throws unless exactly 16 values; returns this same array after MatrixMath.transform.
 */
fun FloatArray.ensureMatrix(): FloatArray {
    apply {
        requireLength16()
        MatrixMath.transform(this)
    }
    return this
}
