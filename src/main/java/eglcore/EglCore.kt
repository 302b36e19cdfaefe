/*
 * Builds one EGL display, config and context in init and keeps them for the object's life. Every
 * surface is made from that same config, so any of them can be made current with the one context.
 * Callers create a window or pbuffer surface, make it current, draw, and swap buffers, setting a
 * presentation time first when encoding. They release each surface and finally the core.
 * Construction throws IllegalStateException when the display, config or context cannot be had.
 */
package eglcore

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * The EGL display, config and context that the gl.egl surfaces are made and drawn through (EGL14,
 * OpenGL ES 2). With FLAG_RECORDABLE in flags the config can feed a MediaCodec input surface.
 */
class EglCore(sharedContext: EGLContext, flags: Int) {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private val context: EGLContext

    init {
        val version = IntArray(2)
        // eglInitialize writes the major version into index 0 and the minor version into index 1.
        check(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) { "unable to initialize EGL14" }
        // Only the flag bit is tested. flags 1 appends the pair EGL_RECORDABLE_ANDROID, 1, while
        // flags 0 appends nothing before the terminating EGL_NONE.
        val recordable = if (flags and FLAG_RECORDABLE != 0) intArrayOf(EGLExt.EGL_RECORDABLE_ANDROID, 1) else intArrayOf()
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        ) + recordable + EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one matching config. A zero count means nothing matched and fails the
        // check.
        check(EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) { "no EGL config" }
        config = configs[0]!!
        // A sharedContext other than EGL14.EGL_NO_CONTEXT lets GL objects be shared with that
        // context. EGL_NO_CONTEXT gives a standalone context.
        context = EGL14.eglCreateContext(display, config, sharedContext, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT) { "unable to create an EGL context" }
    }

    /** surface: a Surface or SurfaceTexture. */
    fun createWindowSurface(surface: Any): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)

    fun createPbufferSurface(width: Int, height: Int): EGLSurface =
        EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0)

    fun makeCurrent(surface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
    }

    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(display, surface)

    /** nsecs: the frame's presentation time for the encoder. */
    fun setPresentationTime(surface: EGLSurface, nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs)
    }

    /**
     * A width query fails on a destroyed surface, so it serves as the validity test.
     */
    fun isSurfaceValid(surface: EGLSurface): Boolean =
        surface != EGL14.EGL_NO_SURFACE && EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, IntArray(1), 0)

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(display, surface)
    }

    fun release() {
        // The context is unbound from this thread before it is destroyed and the display
        // terminated. The object cannot be used afterwards.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(display)
    }

    companion object {
        /**
         * Tested with a bitwise and in init, so any other bits in flags are ignored.
         */
        const val FLAG_RECORDABLE = 1
    }
}
