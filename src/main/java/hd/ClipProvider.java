package hd;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The clips a range strip shows: their durations and small preview frames, delivered to listeners.
 */
public interface ClipProvider {
    interface Listener {
        void onMicroPreviewsReceived(int index, List<Bitmap> previews);
    }

    void addListener(Listener listener);

    int size();

    /** All clips together, in ms. */
    long getDuration();

    long getClipDuration(int index);

    /** Asks for count frames of clip index, answered through onMicroPreviewsReceived. */
    void requestPreviews(int index, int count, boolean force);
}
