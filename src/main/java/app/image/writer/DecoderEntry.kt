package app.image.writer

import app.gif.decoder.GifDecoder

/**
 * Pairs a GIF decoder with a mutable time and its frame rate.
 */
class DecoderEntry(val decoder: GifDecoder, var time: Int, val frameRate: Int)
