/*
 * A pipeline step that presents frames already drawn into an EGL window surface, which wraps the
 * next encoder channel's input surface. initialize must run first because it creates that surface
 * and makes it current. Each step stamps a time, swaps buffers and forwards only an empty payload.
 * release frees the surface before the core.
 */
package app.effects

import android.opengl.EGL14
import gl.egl.WindowSurface
import encoding.EncoderChannel
import encoding.EncoderData
import glcore.EglCore
import pipeline.Channel
import pipeline.State
import pipeline.Step

class EglSurfaceRenderer : Step<Long, Channel, EncoderData, EncoderChannel> {

    private val stateKey = Channel
    private val eglCore = EglCore(EGL14.EGL_NO_CONTEXT, 1)
    private lateinit var surface: WindowSurface


    override fun channel(): Channel.Companion {
        return stateKey
    }

    override fun step(state: State.Ok<Long>, fresh: Boolean): State<EncoderData> {

        if (state is State.Eos) {
            // End of stream
            return State.Eos(EncoderData.Empty)
        }

        // The step value is multiplied by 1000 before stamping, so 40_000 becomes 40_000_000.
        val timestamp = state.value * 1000
        surface.setPresentationTime(timestamp)
        surface.swapBuffers()

        return State.Ok(EncoderData.Empty)
    }

    override fun initialize(next: EncoderChannel) {
        super.initialize(next)

        // next.surface!! throws if the channel has no surface yet.
        surface = WindowSurface(eglCore, next.surface!!, false)

        surface.makeCurrent()
    }

    override fun release() {

        surface.release()
        eglCore.release()
    }
}
