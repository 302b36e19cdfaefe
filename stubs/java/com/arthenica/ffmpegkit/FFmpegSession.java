package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Stand-in for ffmpeg-kit's FFmpegSession (the library is no longer served). It hands the
 * arguments to the machine's ffmpeg binary (Debian's ffmpeg package) in a process and turns the
 * progress lines ffmpeg writes to stderr into Statistics. mobile-ffmpeg's FFmpeg runs through it.
 */
public class FFmpegSession {
    private static final AtomicLong nextSessionId = new AtomicLong(1);
    private static final Set<Process> running = ConcurrentHashMap.newKeySet();

    private final long sessionId = nextSessionId.getAndIncrement();
    private final String[] arguments;
    private final Consumer<Statistics> statisticsCallback;
    private ReturnCode returnCode;

    public FFmpegSession(String[] arguments, Consumer<Statistics> statisticsCallback) {
        this.arguments = arguments;
        this.statisticsCallback = statisticsCallback;
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Runs ffmpeg on its own thread, then calls completeCallback with this session. */
    public void executeAsync(FFmpegSessionCompleteCallback completeCallback) {
        new Thread(() -> {
            execute();
            completeCallback.apply(this);
        }, "ffmpeg-session-" + sessionId).start();
    }

    void execute() {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        int exitCode;
        try {
            Process process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            running.add(process);
            process.getOutputStream().close();
            readStatistics(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            exitCode = process.waitFor();
            running.remove(process);
        } catch (IOException e) {
            exitCode = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = 255;
        }
        returnCode = new ReturnCode(exitCode);
    }

    /** Stops every ffmpeg process still running; their sessions complete with ffmpeg's exit code. */
    public static void cancelAll() {
        running.forEach(Process::destroy);
    }

    /** ffmpeg ends each progress line with '\r' and every other line with '\n'. */
    private void readStatistics(Reader stderr) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = stderr.read()) != -1) {
            if (c == '\r' || c == '\n') {
                Statistics statistics = Statistics.parse(sessionId, line.toString());
                if (statistics != null && statisticsCallback != null) {
                    statisticsCallback.accept(statistics);
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
    }
}
