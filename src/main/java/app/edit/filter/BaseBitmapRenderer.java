package app.edit.filter;

/**
 * A job over an ARGB pixel buffer of width x height; run() does the work in place and reports to
 * the callback.
 */
public abstract class BaseBitmapRenderer implements Runnable {
    protected int[] pixels;
    /** A second buffer of the same size; tasks that use one allocate it when it is null. */
    protected int[] mask;
    protected int[] resultPixels;
    protected final AlgorithmCallback callback;
    protected final int width;
    protected final int height;

    protected BaseBitmapRenderer(int[] pixels, AlgorithmCallback callback, int width, int height) {
        this.pixels = pixels;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }
}
