/*
 * Creates an offscreen EGL pbuffer surface through the core and records its width and height.
 */
package gl.egl

import eglcore.EglCore

/**
 * Pbuffer EGL surface.
 */
open class PbufferSurface(
    eglCore: EglCore,
    width: Int,
    height: Int
) : EglSurfaceHelper(eglCore, eglCore.createPbufferSurface(width, height)) {

    init {
        this.width = width
        this.height = height
    }
}
