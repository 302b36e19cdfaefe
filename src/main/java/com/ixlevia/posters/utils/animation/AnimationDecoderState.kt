/*
 * Pairs a GIF decoder with its changeable current frame index and fixed frame count.
 */
package com.ixlevia.posters.utils.animation

import com.bumptech.glide.gifdecoder.GifDecoder

class AnimationDecoderState(val decoder: GifDecoder, var frameIndex: Int, val frameCount: Int)
