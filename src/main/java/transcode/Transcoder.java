package transcode;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.internal.transcode.f_2;

import java.util.concurrent.Future;

import executors.TranscodeExecutors;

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
   * Returns an options builder for the given source.
   */
  @NonNull
  public static TranscodeOptions.Builder forSource(@NonNull String source) {
    return new TranscodeOptions.Builder(source);
  }

  /**
   * Submits a transcoding operation with the specified options.
   *
   * @param options The options to be used for this transcoding operation
   * @return A future that will resolve once transcoding is finished.
   */
  @NonNull
  public Future<Void> transcodeAsync(@NonNull final TranscodeOptions options) {
    // A Callable rather than a Runnable so checked exceptions from f_2.c can propagate out of
    // call(). Options are used when the task runs, not at submission.
    final java.util.concurrent.Callable<Void> callable =
        new java.util.concurrent.Callable<Void>() {
          @Override
          public Void call() throws Exception {
            f_2.c(options);
            // The future carries no value; completion alone signals the end.
            return null;
          }
        };

    return TranscodeExecutors.get().submit(callable);
  }
}
