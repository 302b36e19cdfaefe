/*
 * Runs ffmpeg and ffprobe jobs in a background Android service and reports their progress to bound
 * clients. Callers queue work through the static queue methods, which pack the arguments, frame
 * builder and uuid into an intent. onHandleIntent reads the action and hands it to the pure,
 * complex, version or info runner, and all ffmpeg work goes through executeCommand. Clients bind
 * and register a reply Messenger through IncomingHandler, and broadcastEvent sends each status,
 * statistics or finish event to every registered client. A static abort flag is set by the abort
 * action and cleared by createIntent; while it is set, new intents are skipped and completion
 * callbacks report "Aborted".
 */
package com.ixlevia.clipstudio.engine;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.ixlevia.clipstudio.engine.compound.CCException;
import com.ixlevia.clipstudio.engine.compound.CompoundCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FFIS extends IntentService {

	/**
	 * Its binder is what onBind returns, so every bound client talks to IncomingHandler through
	 * it.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	private String uuid;
	/**
	 * Static, so the list outlives a single service instance; it is changed and read only while
	 * holding the FFIS.class lock.
	 */
	private static ArrayList<Messenger> clients = new ArrayList<>();
	/**
	 * Volatile because it is written on the intent worker thread and on the caller's thread in
	 * createIntent, and read from ffmpeg completion callbacks.
	 */
	private static volatile boolean aborted = false;
	private StatisticsCallback statisticsCallback;

	public FFIS() {
		super("FFIS");
		// The callback reads the uuid field when each update arrives, so it tags statistics with
		// whichever intent last set that field.
		this.statisticsCallback = new StatisticsCallback() {
			@Override
			public void apply(Statistics statistics) {
				broadcastEvent(new FFMPEG_Event(uuid, statistics.toString(), statistics, null, false, 0));
				String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime());
			}
		};

		// Registered once per service instance with the global Config, so all ffmpeg runs in the
		// process report through it.
		Config.enableStatisticsCallback(statisticsCallback);
	}

	/**
	 * Passes hidden as true, so ffprobe runs on the caller's thread and no events are broadcast.
	 */
	public static MediaInformation getMediaInformation(Context context, String uuid, String file) {
		return fetchMediaInformation(context, uuid, file, true);
	}

	private void runWithStats(final IFrameBuilder builder, List<String> args,
	                          final String pipe, ExecuteCallback executeCallback) {
		executeCommand(builder, args, pipe, true, executeCallback);
	}

	/**
	 * Example: with showStats true, builder null and args [-i, a.mp4, out.mp4], ffmpeg receives
	 * [-y, -stats, -nostdin, -i, a.mp4, out.mp4].
	 */
	private void executeCommand(final IFrameBuilder builder, List<String> args, final String pipe,
	                            boolean showStats, ExecuteCallback executeCallback) {
		LinkedList<String> arguments = new LinkedList<>();
		if (showStats) {
			arguments.add("-y");
			arguments.add("-stats");
		}
		if (builder == null) {
			arguments.add("-nostdin");
		}

		// Prepends to the list passed in, so the caller's list is changed too.
		args.addAll(0, arguments);

		// The "-pipe" placeholder is replaced by the actual pipe path when frames are fed by a builder
		String[] argumentsArray = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			if (builder != null && args.get(i).equals("-pipe")) {
				argumentsArray[i] = pipe;
			} else {
				argumentsArray[i] = args.get(i);
			}
		}
		// The call returns at once; the pipe is closed and the caller's callback runs only when
		// ffmpeg ends.
		FFmpeg.executeAsync(argumentsArray, new ExecuteCallback() {
			@Override
			public void apply(long executionId, int returnCode) {
				if (builder != null) {
					Config.closeFFmpegPipe(pipe);
				}

				executeCallback.apply(executionId, returnCode);
			}
		});
	}

	private void executeComplex(final IFrameBuilder builder, List<String> args, Boolean debug, final String pipe) {

		broadcastEvent(new FFMPEG_Event(uuid, "Complex action start execution", false));
		ExecuteCallback executeCallback = new ExecuteCallback() {
			@Override
			public void apply(long executionId, int returnCode) {
				if (aborted) {
					broadcastEvent(new FFMPEG_Event(null, "Aborted", true));
				} else {
					broadcastEvent(new FFMPEG_Event(uuid, "Complex action finished execution " + returnCode, returnCode));
				}
			}
		};

		// The debug path skips the -y and -stats flags; -nostdin is still added when there is no
		// builder.
		if (debug) {
			executeCommand(builder, args, pipe, false, executeCallback);
		} else {
			runWithStats(builder, args, pipe, executeCallback);
		}
	}

	private void getVersion() {
		broadcastEvent(new FFMPEG_Event(uuid, "Get version action start execution", false));
		ArrayList<String> command = new ArrayList<>();
		command.add("-h");
		// With a null builder the "-" pipe value is never used, and ffmpeg runs with -y -stats
		// -nostdin -h.
		this.runWithStats(null, command, "-", new ExecuteCallback() {
			@Override
			public void apply(long executionId, int returnCode) {
				broadcastEvent(new FFMPEG_Event(uuid, "Get version action finished", returnCode));
			}
		});
	}

	private static MediaInformation fetchMediaInformation(Context context, String uuid, String inputFilePath, boolean hidden) {
		if (!hidden) {
			broadcastEvent(new FFMPEG_Event(uuid, "Get info action start execution", false));
		}
		// Blocks until ffprobe returns; the result is returned even when nothing is broadcast.
		MediaInformation mediaInformation = FFprobe.getMediaInformation(inputFilePath);
		if (!hidden) {
			broadcastEvent(new FFMPEG_Event(uuid, "Info action finish execution", null, mediaInformation, true, 0));
		}
		return mediaInformation;
	}

	private void getInfo(String inputFilePath) {
		fetchMediaInformation(this, uuid, inputFilePath, false);
	}

	private void executePure(final IFrameBuilder builder, List<String> args) {
		broadcastEvent(new FFMPEG_Event(uuid, "Pure action start execution", false));
		// The pipe value is "-", so with a builder any "-pipe" argument becomes "-".
		this.runWithStats(builder, args, "-", new ExecuteCallback() {
			@Override
			public void apply(long executionId, int returnCode) {
				if (aborted) {
					broadcastEvent(new FFMPEG_Event(null, "Aborted", true));
				} else {
					broadcastEvent(new FFMPEG_Event(uuid, "Pure action finished execution " + returnCode, returnCode));
				}
			}
		});
	}

	private static Intent createIntent(Context context) {
		// Starting any queued job clears an earlier abort, so the service accepts intents again.
		aborted = false;
		return new Intent(context, FFIS.class);
	}
    
	private static synchronized void broadcastEvent(FFMPEG_Event event) {
		// Walks backwards so that removing a dead client at index i does not skip the next one.
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				// The code 3 marks an event for clients; codes 1 and 2 are used for register and
				// unregister.
				Message msg = Message.obtain(null, 3);
				Bundle data = new Bundle();
				FFMPEG_Event.Companion.writeToBundle(data, event);
				data.setClassLoader(FFMPEG_Event.class.getClassLoader());
				msg.setData(data);
				clients.get(i).send(msg);
			} catch (RemoteException e) {
				// The client is gone, drop it
				clients.remove(i);
			}
		}
	}

	public static String queuePure(String uuid, Context context, IFrameBuilder builder, ArrayList<String> command) {
		Intent intent = createIntent(context);
		intent.setAction("engine.clipstudio.ixlevia.com.ffmpegservice.action.pure");
		intent.putExtra("FrameBuilder", builder);
		intent.putStringArrayListExtra("Command", command);
		intent.putExtra("uuid", uuid);

		// The event is broadcast right after startService, usually before the service handles the
		// intent.
		context.startService(intent);
		broadcastEvent(new FFMPEG_Event(uuid, "Pure action queued", false));
		return uuid;
	}

	public static String queueComplex(String uuid, Context context, CompoundCommand compoundCommand) throws CCException {
		Intent intent = createIntent(context);
		intent.setAction("engine.clipstudio.ixlevia.com.ffmpegservice.action.complex");
		IFrameBuilder builder = compoundCommand.getFrameBuilder();
		intent.putExtra("FrameBuilder", builder);
		// The compound command's tag becomes the pipe path that replaces "-pipe" in its arguments.
		intent.putExtra("Pipe", compoundCommand.tag);
		// buildArgs can throw CCException, in which case no service is started and nothing is
		// broadcast.
		intent.putStringArrayListExtra("Command", compoundCommand.buildArgs());
		intent.putExtra("uuid", uuid);
		// Always false here, so complex jobs queued this way run with statistics.
		intent.putExtra("Debug", false);

		context.startService(intent);
		broadcastEvent(new FFMPEG_Event(uuid, "Complex action queued", false));
		return uuid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "com.ixlevia.ffis";
			// Importance none keeps the required foreground notification from alerting the user.
			NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
													"Building video", NotificationManager.IMPORTANCE_NONE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setOngoing(true);
			Notification notification = notificationBuilder.build();

			// Runs the service in the foreground under notification id 100 on both API branches.
			startForeground(100, notification);
		} else {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "");
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			Notification notification = notificationBuilder.build();

			startForeground(100, notification);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.statisticsCallback = null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Abort drops the foreground notification, sets the abort flag and cancels the
			// running ffmpeg execution, so no branch below runs.
			if ("engine.clipstudio.ixlevia.com.ffmpegservice.action.abort".equals(action)) {
				stopForeground(true);
				aborted = true;
				FFmpeg.cancel();

			}
			// Once aborted, every later intent, of any action, returns here until createIntent
			// clears the flag.
			if (aborted) return;
			// Stored on the instance so that the async callbacks and the statistics callback can
			// tag events with it.
			this.uuid = intent.getStringExtra("uuid");

			if ("engine.clipstudio.ixlevia.com.ffmpegservice.action.GetVersion".equals(action)) {
				getVersion();
			} else if ("engine.clipstudio.ixlevia.com.ffmpegservice.action.pure".equals(action)) {
				this.executePure((IFrameBuilder) intent.getParcelableExtra("FrameBuilder"), intent.getStringArrayListExtra("Command"));
			} else if ("engine.clipstudio.ixlevia.com.ffmpegservice.action.complex".equals(action)) {
				this.executeComplex(
                        (IFrameBuilder) intent.getParcelableExtra("FrameBuilder"),
                        intent.getStringArrayListExtra("Command"),
						intent.getBooleanExtra("Debug", false),
                        intent.getStringExtra("Pipe"));
			} else if ("engine.clipstudio.ixlevia.com.ffmpegservice.action.info".equals(action)) {
				this.getInfo(intent.getStringExtra("input_file_path"));
			}
		}
	}


	/**
	 * Runs on the main thread's looper; msg.replyTo is the client's Messenger that events are sent
	 * to.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Adding the same Messenger twice makes that client get each event twice.
					synchronized (FFIS.class) { clients.add(msg.replyTo); }
					break;
				case 2:
					// Removes only the first matching entry.
					synchronized (FFIS.class) { clients.remove(msg.replyTo); }
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
