package matrix

import android.opengl.Matrix

private fun FloatArray.requireLength16() {
    if (size != 16) {
        throw RuntimeException("Need a 16 values matrix.")
    }
}

/**
 * Throws unless exactly 16 values; returns this same array set to the identity matrix.
 */
fun FloatArray.ensureMatrix(): FloatArray {
    apply {
        requireLength16()
        Matrix.setIdentityM(this, 0)
    }
    return this
}
