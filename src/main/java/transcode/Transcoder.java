package transcode;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.TranscoderOptions;
import com.otaliastudios.transcoder.internal.transcode.TranscodeEngine;
import com.otaliastudios.transcoder.internal.utils.ThreadPool;

import java.util.concurrent.Future;

/**
 * A <code>Transcoder</code> runs transcoding operations on a background executor.
 *
 * <p>The primary interface is asynchronous ({@link #transcodeAsync}), and returns a
 * future that can be waited on for completion ({@link Future#get()}).
 */
public class Transcoder {

  /**
   * Private so instances come only from create().
   */
  private Transcoder() {
  }

  /**
   * Creates a new {@code Transcoder} instance.
   */
  @NonNull
  public static Transcoder create() {
    return new Transcoder();
  }

  /**
   * Returns an options builder for the given source, writing to the given destination.
   */
  @NonNull
  public static TranscoderOptions.Builder forSource(@NonNull String source, @NonNull String destination) {
    return com.otaliastudios.transcoder.Transcoder.into(destination).addDataSource(source);
  }

  /**
   * Submits a transcoding operation with the specified options.
   *
   * @param options The options to be used for this transcoding operation
   * @return A future that will resolve once transcoding is finished.
   */
  @NonNull
  public Future<Void> transcodeAsync(@NonNull final TranscoderOptions options) {
    // A Callable rather than a Runnable so checked exceptions from the engine can propagate out of
    // call(). Options are used when the task runs, not at submission.
    final java.util.concurrent.Callable<Void> callable =
        new java.util.concurrent.Callable<Void>() {
          @Override
          public Void call() throws Exception {
            TranscodeEngine.transcode(options);
            // The future carries no value; completion alone signals the end.
            return null;
          }
        };

    return ThreadPool.getExecutor().submit(callable);
  }
}
