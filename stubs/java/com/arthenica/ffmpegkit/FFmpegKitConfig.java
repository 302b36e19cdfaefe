package com.arthenica.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for ffmpeg-kit's FFmpegKitConfig pipes: named FIFOs (mkfifo) in the app's cache dir. */
public class FFmpegKitConfig {
    private static final AtomicInteger pipeIndex = new AtomicInteger();

    /** Returns the FIFO's path, or null when it could not be made. */
    public static String registerNewFFmpegPipe(Context context) {
        File pipes = new File(context.getCacheDir(), "pipes");
        pipes.mkdirs();
        File pipe = new File(pipes, "fk_pipe_" + pipeIndex.incrementAndGet());
        pipe.delete();
        try {
            if (new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor() == 0) {
                return pipe.getAbsolutePath();
            }
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public static void closeFFmpegPipe(String ffmpegPipePath) {
        new File(ffmpegPipePath).delete();
    }
}
