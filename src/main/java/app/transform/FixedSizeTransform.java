/*
 * Transform that ignores its input and always returns the size fixed at construction.
 */
package app.transform;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.Size;

public class FixedSizeTransform implements Transform {
    private final Size size;

    public FixedSizeTransform(int width, int height) {
        this.size = new Size(width, height);
    }

    @NonNull
    @Override
    public Size transform(@NonNull Size src) {
        return size;
    }
}
