package gl.egl

import eglcore.EglCore
import android.opengl.EGLSurface as EglSurface

/**
 * EGL surface that can report whether it is still valid.
 */
abstract class ReleasableSurface(
    eglCore: EglCore,
    eglSurface: EglSurface
) : EglSurfaceHelper(eglCore, eglSurface) {

    /**
     * Asked of eglCore on every read; no result is cached.
     */
    val isValid: Boolean
        get() = eglCore.isSurfaceValid(eglSurface)
}
