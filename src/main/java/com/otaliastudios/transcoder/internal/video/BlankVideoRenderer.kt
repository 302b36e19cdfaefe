/*
 * Adjusts the target MediaFormat's size for rotation at construction, then on each step checks
 * source, passes it bufferState, runs a lazily built b_2 and returns interpolator's position.
 */
package com.otaliastudios.transcoder.internal.video

import android.graphics.Bitmap
import android.media.MediaFormat
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.internal.pipeline.f_2

internal class BlankVideoRenderer(
    private val source: oc.e_2,
    private val track: TrackType,
    private val interpolator: sc.b_2,
    rotation: Int,
    targetFormat: MediaFormat,
    private val frame: Bitmap?,
    private val opacity: Int,
    private val params: oc.a_2?,
    private val blendMode: String,
) : com.otaliastudios.transcoder.internal.pipeline.a_2<Unit, com.otaliastudios.transcoder.internal.pipeline.b_2, Long, com.otaliastudios.transcoder.internal.pipeline.b_2>() {

    private val logger = kc.i_2("BlankVideoRenderer")
    private val channel = com.otaliastudios.transcoder.internal.pipeline.b_2.a
    private val bufferState = oc.e_2.a_2()

    init {
        // Changes targetFormat in place: rotation 90 with 1280x720 gives width 720, height 1280; 0
        // or 180 keeps 1280x720; -90 also swaps, its remainder being -90.
        val outW = targetFormat.getInteger(MediaFormat.KEY_WIDTH)
        val outH = targetFormat.getInteger(MediaFormat.KEY_HEIGHT)
        // A quarter-turn rotation swaps the output width and height.
        val flipping = (rotation % 180 != 0)
        logger.a("FrameDrawerEncoder: size=$outW-$outH, flipping=$flipping")
        targetFormat.setInteger(MediaFormat.KEY_WIDTH, if (flipping) outH else outW)
        targetFormat.setInteger(MediaFormat.KEY_HEIGHT, if (!flipping) outH else outW)
    }

    override fun b(): com.otaliastudios.transcoder.internal.pipeline.b_2.a_2 = channel

    /**
     * Built on the first step that passes both source checks, not at construction.
     */
    private val frameDrawer: b_2 by lazy {
        b_2(frame, opacity, params, blendMode)
    }

    override fun c(state: f_2.b_2<Unit>, isDrain: Boolean): f_2<Long> {
        // Returns early without drawing; when both checks would trigger, the j() result
        // f_2.a_2(0L) wins because it is tested first.
        if (source.j()) return f_2.a_2(0L)
        if (!source.f(track)) return f_2.d_2.a

        source.n(bufferState)
        frameDrawer.a()

        val position = interpolator.a(track, source.g())
        return f_2.b_2(position)
    }
}
