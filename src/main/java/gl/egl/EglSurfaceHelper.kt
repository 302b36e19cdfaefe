package gl.egl

import eglcore.EglCore
import android.opengl.EGLSurface as EglSurface

/**
 * Abstract base for the EGL surface types.
 */
abstract class EglSurfaceHelper(eglCore: EglCore, eglSurface: EglSurface) :
    EglSurfaceBase(eglCore, eglSurface) {

    /**
     * TAG is taken from EglSurface, not from this class.
     */
    companion object {
        private val TAG = EglSurface::class.java.simpleName
    }
}
