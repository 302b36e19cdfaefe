package transcode;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.TranscoderListener;

/**
 * Callbacks for a transcoding operation.
 */
public interface TranscodeListener extends TranscoderListener {

    /**
     * Called to notify progress.
     *
     * @param progress the current progress
     */
    void onTranscodeProgress(double progress);

    /**
     * Called when transcode completed.
     *
     * @param successCode the completion code
     */
    void onTranscodeCompleted(int successCode);

    /**
     * Called when transcode canceled.
     */
    void onTranscodeCanceled();

    /**
     * Called when transcode failed.
     *
     * @param exception the failure cause
     */
    void onTranscodeFailed(@NonNull Throwable exception);
}
