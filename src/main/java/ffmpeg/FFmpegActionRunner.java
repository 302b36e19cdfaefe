/*
 * Runs FFmpeg and FFprobe jobs through FFmpegKit and reports their lifecycle as FFMPEG_Event posts
 * on the default EventBus. A queue method resets the shared aborted flag, posts a queued event,
 * then hands off to runPureAction or runComplexAction. Both of those route through
 * runPipelineInternal, which builds the final argument array and starts an asynchronous session.
 * On completion a callback reads the aborted flag and posts either an abort event with a null guid
 * or a finished event carrying the return code. Media information is fetched synchronously with
 * FFprobe.
 */
package ffmpeg;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.ixlevia.clipstudio.engine.FFMPEG_Event;
import com.ixlevia.clipstudio.engine.IFrameBuilder;
import com.ixlevia.clipstudio.engine.compound.CCException;
import com.ixlevia.clipstudio.engine.compound.CompoundCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FFmpegActionRunner {
    /**
     * Shared by all queued actions. It is volatile because queue methods write it on the caller's
     * thread while completion callbacks read it on FFmpegKit's threads.
     */
    private static volatile boolean aborted;

    static boolean isAborted() {
        return aborted;
    }

    static void dispatchEvent(FFMPEG_Event event) {
        publishEvent(event);
    }

    /**
     * Runs in quiet mode, so no events are posted. The FFprobe call blocks until it returns.
     */
    public static MediaInformation getMediaInformation(Context context, String guid, String command) {
        return getMediaInfo(guid, command, true);
    }

    private static void runPipeline(IFrameBuilder iFrameBuilder, List<String> argsList, String pipe, FFmpegSessionCompleteCallback callback) {
        runPipelineInternal(iFrameBuilder, argsList, pipe, true, callback);
    }

    /**
     * For example, ["-i","in.mp4","out.mp4"] with defaultArgs true and no frame builder becomes
     * ["-y","-stats","-nostdin","-i","in.mp4","out.mp4"].
     */
    private static void runPipelineInternal(IFrameBuilder iFrameBuilder, List<String> argsList, String pipe, boolean defaultArgs, FFmpegSessionCompleteCallback callback) {
        LinkedList<String> initialArgsList = new LinkedList<>();
        if (defaultArgs) {
            initialArgsList.add("-y");
            initialArgsList.add("-stats");
        }

        if (iFrameBuilder == null) {
            initialArgsList.add("-nostdin");
        }

        // Inserts the defaults into the caller's list in place, so argsList must be modifiable and
        // is changed after the call.
        argsList.addAll(0, initialArgsList);

        // With a frame builder, the "-pipe" placeholder is replaced by the actual pipe
        String[] argsArray = new String[argsList.size()];
        // Without a frame builder a "-pipe" argument is passed through literally.
        for (int i = 0; i < argsList.size(); ++i) {
            if (iFrameBuilder != null && argsList.get(i).equals("-pipe")) {
                argsArray[i] = pipe;
            } else {
                argsArray[i] = argsList.get(i);
            }
        }

        // Returns at once. The pipe is closed before the caller's callback runs, so the callback
        // never sees it open.
        FFmpegKit.executeWithArgumentsAsync(argsArray, session -> {
            if (iFrameBuilder != null) {
                FFmpegKitConfig.closeFFmpegPipe(pipe);
            }

            callback.apply(session);
        });
    }

    private static void runComplexAction(IFrameBuilder iFrameBuilder, List<String> argsList, Boolean isFFMPEGMode, String pipe, String taskGuid) {
        publishEvent(new FFMPEG_Event(taskGuid, "Complex action start execution", false));

        FFmpegSessionCompleteCallback callback = new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                final int result = session.getReturnCode().getValue();
                // The abort check comes before the result is reported, so an aborted run posts
                // only the abort event.
                if (isAborted()) {
                    dispatchEvent(new FFMPEG_Event(null, "Aborted", true));
                } else {
                    dispatchEvent(new FFMPEG_Event(taskGuid, "Complex action finished execution " + result, result));
                }
            }
        };

        // isFFMPEGMode is unboxed here, so it must not be null. In FFmpeg mode the -y/-stats
        // defaults are left out.
        if (isFFMPEGMode) {
            runPipelineInternal(iFrameBuilder, argsList, pipe, false, callback);
        } else {
            runPipeline(iFrameBuilder, argsList, pipe, callback);
        }
    }

    private static MediaInformation getMediaInfo(String taskGuid, String command, boolean quiet) {
        if (!quiet) {
            publishEvent(new FFMPEG_Event(taskGuid, "Get info action start execution", false));
        }

        final MediaInformationSession session = FFprobeKit.getMediaInformation(command);
        if (!quiet) {
            publishEvent(new FFMPEG_Event(taskGuid, "Info action finish execution", null, session.getMediaInformation(), true, 0));
        }

        return session.getMediaInformation();
    }

    private static void runPureAction(IFrameBuilder iFrameBuilder, List<String> argsList, String taskGuid) {
        publishEvent(new FFMPEG_Event(taskGuid, "Pure action start execution", false));
        // Passes "-" as the pipe, so with a frame builder any "-pipe" argument becomes "-".
        runPipeline(iFrameBuilder, argsList, "-", new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                final int result = session.getReturnCode().getValue();

                if (isAborted()) {
                    dispatchEvent(new FFMPEG_Event(null, "Aborted", true));
                } else {
                    dispatchEvent(new FFMPEG_Event(taskGuid, "Pure action finished execution " + result, result));
                }
            }
        });
    }

    private static void publishEvent(FFMPEG_Event e) {
        EventBus.getDefault().post(e);
    }

    /**
     * Returns the given guid as soon as the session starts, before it finishes.
     */
    public static String queuePureAction(String guid, Context context, IFrameBuilder iFrameBuilder, ArrayList<String> argsList) {
        aborted = false;

        publishEvent(new FFMPEG_Event(guid, "Pure action queued", false));
        runPureAction(iFrameBuilder, argsList, guid);

        return guid;
    }

    public static String queueComplexAction(String guid, Context context, CompoundCommand command) throws CCException {
        return queueComplexActionWithFlag(guid, context, command, false);
    }

    /**
     * The queued event is posted before buildArgs runs, so a CCException from buildArgs follows
     * that event and no session is started.
     */
    public static String queueComplexActionWithFlag(String guid, Context context, CompoundCommand command, Boolean isFFMPEGMode) throws CCException {
        aborted = false;
        publishEvent(new FFMPEG_Event(guid, "Complex action queued", false));

        runComplexAction(command.getFrameBuilder(), command.buildArgs(), isFFMPEGMode, command.tag, guid);

        return guid;
    }
}
