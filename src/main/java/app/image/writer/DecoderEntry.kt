/*
 * Pairs a Glide GIF decoder with a mutable time and a frame rate.
 */
package app.image.writer

import com.bumptech.glide.gifdecoder.GifDecoder

class DecoderEntry(val decoder: GifDecoder, var time: Int, val frameRate: Int)
