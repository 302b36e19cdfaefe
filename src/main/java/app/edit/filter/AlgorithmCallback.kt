package app.edit.filter

/**
 * Receives the result of a BaseBitmapRenderer run: the pixel array it worked on, or the error.
 */
interface AlgorithmCallback {
    fun apply(argb: IntArray, w: Int, h: Int)

    fun onSuccess(argb: IntArray, w: Int, h: Int) = apply(argb, w, h)

    fun onComplete(argb: IntArray, w: Int, h: Int) = apply(argb, w, h)

    fun onError(th: Throwable) {}
}
