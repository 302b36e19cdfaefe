package gl.egl

import eglcore.EglCore
import android.opengl.EGL14
import android.opengl.EGLSurface as EglSurface

/**
 * Common base class for EGL surfaces
 */
open class EglSurfaceBase(
    val eglCore: EglCore,
    eglSurface: EglSurface
) {
    var eglSurface: EglSurface = eglSurface
        private set

    /**
     * -1 marks an unknown size; release() restores it so old dimensions are not used for a
     * released surface.
     */
    protected var width: Int = -1
    protected var height: Int = -1

    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }

    /**
     * Releases the EGL surface and resets the stored size.
     */
    open fun release() {
        eglCore.releaseSurface(eglSurface)
        // An empty surface replaces the released one so later calls do not target the freed
        // handle.
        eglSurface = EGL14.EGL_NO_SURFACE
        height = -1
        width = -1
    }

    /**
     * Shows the drawn frame: on a window surface it goes to the Surface's consumer.
     */
    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    /**
     * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
     */
    fun setPresentationTime(nsecs: Long) {
        eglCore.setPresentationTime(eglSurface, nsecs)
    }
}
