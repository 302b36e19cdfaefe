package gl.egl

import android.view.Surface
import eglcore.EglCore

/**
 * Window surface.
 *
 * Creates an EGL window surface for the given [Surface].
 *
 * @param eglCore The EGL core.
 * @param surface The surface.
 * @param releaseSurface If true, the surface is released in [release]; otherwise, it is left alone.
 */
open class WindowSurface(
    eglCore: EglCore,
    surface: Surface,
    private val releaseSurface: Boolean
) : ReleasableSurface(eglCore, eglCore.createWindowSurface(surface)) {

    private var surface: Surface? = surface

    override fun release() {
        // The EGL surface is released before the Surface it was created on.
        super.release()
        if (releaseSurface) {
            surface?.release()
            // Nulled so a second release() does not release the Surface again.
            surface = null
        }
    }
}
