/*
 * Buffers analytics events per prefixed event name and posts them over HTTP in JSON batches.
 * Logging methods turn their arguments into a JSON payload and call enqueue. enqueue stores a
 * timestamped PendingEvent in the shared pendingEvents map and schedules a main-looper Handler
 * message for that key. The handler takes the key's list and, until the native library is loaded
 * and remote config supplies the needed values, puts it back and retries every 10 seconds.
 * Otherwise it builds the batch body and posts it on a thread pool. initialize must succeed before
 * any batch leaves; sendPush posts one payload directly, without queuing.
 */
package com.ixlevia.photostudio.utils.stats;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.context.StudioLib;

public class PureAnalytics implements Analytics {

    /**
     * Content type used for both the batch and the push request bodies.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by every instance and inserted into each batch's "uid" field as-is, without JSON
     * escaping.
     */
    public static String userId = "";

    /**
     * Added to a batch as "vcode" only when non-empty.
     */
    private String vcode = "";
    /**
     * When true, batches wait until remote config provides an AB_TEST_VERSION other than -1.
     */
    private boolean abTestRequired = false;
    /**
     * Created lazily by initClient and then reused for every request.
     */
    private OkHttpClient client;

    /**
     * Prepended to each event name; the result is both the queue key and the last segment of the
     * API path.
     */
    private final String statisticPrefix;
    /**
     * Runs network posts off the main thread, because the handler runs on the main looper.
     */
    private final Executor executor;


    private final Gson gson;
    /**
     * Set by the ReLinker success callback, which may run on another thread, and read by the
     * handler. It keeps batches from calling the native getHash before its library is loaded.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);


    /**
     * Reads the prefix from the remote config key STATISTIC_PREFIX.
     */
    public PureAnalytics( @NonNull Gson gson) {
        this(gson, StudioLib.getRemoteConfig().getString("STATISTIC_PREFIX"));
    }

    public PureAnalytics( @NonNull Gson gson,  @NonNull String statisticPrefix) {
        executor = Executors.newCachedThreadPool();
        this.gson = gson;
        this.statisticPrefix = statisticPrefix;

    }


    /**
     * Implemented in the purestat-lib native library; calling it before the library is loaded
     * throws UnsatisfiedLinkError.
     */
    public native String getHash(String str, String str2);


    /**
     * One queued event: the time it was enqueued and its JSON fragment, which is empty for plain
     * events.
     */
    private static class PendingEvent {
        long timestamp;
        String payload;

        PendingEvent(long timestamp, String payload) {
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

    /**
     * Maps each prefixed key to its waiting events and is guarded by synchronizing on the map
     * itself. While a key is present, a handler message for it has been scheduled, so new events
     * for that key are only appended.
     */
    private final Map<String, List<PendingEvent>> pendingEvents = new HashMap<>();

    // Sends the queued events of a key as one batch; postpones while the native library
    // or the required config values are not available yet.
    private final Handler handler = new Handler(Looper.getMainLooper()) {

        // Builds the URL as /api/v1/<key>/<hash>/<timestamp>, where the hash covers the path plus
        // timestamp and the path plus timestamp plus body. For example, key "x" with timestamp
        // "1000" gives the path /api/v1/x/<hash>/1000. On a network or state error the batch is
        // not re-queued.
        private void postBatch(String json, String key, String timestamp) {
            RequestBody postBody = RequestBody.create(jsonMediaType, json);
            String urlSuffix = "/api/v1/" + key;
            String urlSuffix2 = "/api/v1/" + key + timestamp + json;
            StudioLib.isDebugMode();
            String url = "https://nstats.analytics.example" + urlSuffix + "/" + getHash(urlSuffix + timestamp, urlSuffix2) + "/" + timestamp;
            Request request = new Request.Builder()
                    .url(url)
                    .post(postBody)
                    .build();
            Response response = null;
            try {
                // The client is built lazily, so it must exist before the call.
                PureAnalytics.this.initClient();
                response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                StudioLib.isDebugMode();
            } catch (IOException | IllegalStateException e) {
                StudioLib.isDebugMode();
            } finally {
                // Closing the response releases its connection.
                FileIOTools.close(response);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                String key = (String) msg.obj;

                List<PendingEvent> events;
                synchronized (pendingEvents) {
                    // Removing the whole list means events logged from now on start a new list and
                    // schedule their own message.
                    events = pendingEvents.remove(key);
                }
                if (events != null) {
                    String countryCode = StudioLib.getRemoteConfig().getString("COUNTRY_CODE_2");
                    int abTestVersion = StudioLib.getRemoteConfig().getInt("AB_TEST_VERSION", -1);
                    // Sending needs the native library, a country code and, when required, an A/B
                    // test version. Until all three are available the events go back into the
                    // queue.
                    if (!loaded.get() ||
                            TextUtils.isEmpty(countryCode) ||
                            (abTestRequired && abTestVersion == -1)) {
                        synchronized (pendingEvents) {
                            List<PendingEvent> currentEvents = pendingEvents.get(key);
                            if (currentEvents == null) {
                                pendingEvents.put(key, events);
                            }
                            else {
                                // Events that arrived in the meantime are kept behind the older
                                // ones, so event order is preserved.
                                currentEvents.addAll(0, events);
                            }
                        }
                        sendMessageDelayed(obtainMessage(0, key), 10 * 1000);
                        return;
                    }

                    // The same batch timestamp appears in the body, the URL and the hash input.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("{\"timestamp\":").append(timestamp).append(",");
                    stringBuilder.append("\"uid\":").append("\"").append(userId).append("\",");
                    if (!TextUtils.isEmpty(vcode)) {
                        stringBuilder.append("\"vcode\":").append("\"").append(vcode).append("\",");
                    }
                    // Values 0 and 1 are left out; larger versions are written as a quoted string.
                    if (abTestVersion > 1) {
                        stringBuilder.append("\"ab_test_version\":").append("\"").append(abTestVersion).append("\",");
                    }
                    stringBuilder.append("\"events\":[");

                    String delimiter = "";
                    for (PendingEvent pendingEvent : events) {
                        // A non-empty payload is inserted as raw JSON; an empty one becomes the
                        // string "". For example, logEvent gives "object":"", and logValue("e",
                        // "n", "v") gives "object":{"n":"v"}.
                        String eventStr = "{" + "\"timestamp\":" + pendingEvent.timestamp +
                                (TextUtils.isEmpty(countryCode) ? "" : ", \"country\":\"" + countryCode + "\"") +
                                ",\"object\":" + (TextUtils.isEmpty(pendingEvent.payload) ? "\"\"" : pendingEvent.payload) + "}";
                        stringBuilder.append(delimiter).append(eventStr);
                        delimiter = ",";
                    }
                    stringBuilder.append("]}");
                    String jsonPayload = stringBuilder.toString();

                    StudioLib.isDebugMode();

                    // The payload and timestamp are captured so the post can run after the handler
                    // returns.
                    executor.execute(() -> postBatch(jsonPayload, key, timestamp));
                }
            } catch (Exception e) {
                StudioLib.isDebugMode();
            }
        }
    };


    @Override
    public void log(@NonNull String eventName) {
        AnalyticsCalls.logEvent(this, eventName);
    }

    @Override
    public void logValue(@NonNull String eventName, @Nullable String valueName, @NonNull String value) {
        AnalyticsCalls.logValue(this, eventName, valueName, value);
    }


    @Override
    public void logParams(@NonNull String eventName, @Nullable String paramName, @NonNull Map<String, String> params) {
        AnalyticsCalls.logParams(this, eventName, paramName, params);
    }

    @Override
    public void logMap(@NonNull String eventName, @NonNull Map<String, String> params) {
        AnalyticsCalls.logMap(this, eventName, params);
    }

    @Override
    public void logParamsWithFlag(@NonNull String eventName, @Nullable String paramName, @NonNull Map<String, String> params, boolean forceSend) {
        // Wraps the map under paramName: name "f" with {a=b} gives {"f":{"a":"b"}}. paramName
        // itself is not escaped.
        if (TextUtils.isEmpty(paramName)) {
            enqueue(eventName, gson.toJson(params), forceSend);
            return;
        }
        enqueue(eventName, "{\"" + paramName + "\":" + gson.toJson(params) + "}", forceSend);
    }

    @Override
    public void logMapWithFlag(@NonNull String eventName, @NonNull Map<String, String> params, boolean forceSend) {
        enqueue(eventName, gson.toJson(params), forceSend);
    }

    @Override
    public void logValueWithFlag(@NonNull String eventName, @Nullable String paramName, @NonNull String param, boolean forceSend) {
        if (TextUtils.isEmpty(paramName)) {
            // gson.toJson on a String yields a quoted, escaped JSON string, so "v" becomes
            // "\"v\"".
            enqueue(eventName, gson.toJson(param), forceSend);
            return;
        }
        enqueue(eventName, "{\"" + paramName + "\":" + gson.toJson(param) + "}", forceSend);
    }

    @Override
    public void logEventWithFlag(@NonNull String eventName, boolean forceSend) {
        // An empty payload is later written as "object":"".
        enqueue(eventName, "", forceSend);
    }

    /**
     * In debug mode every event is dropped. Only the event that creates a key's list schedules a
     * message, 5 seconds ahead, so events logged within that window are sent in one batch. A
     * forced event sends a message even if a list already exists; whichever message arrives later
     * finds no list and does nothing.
     */
    public void enqueue(@NonNull String key, @NonNull String jsonPayload, boolean forceSend) {
        String composedKey = statisticPrefix + key;
        if (StudioLib.isDebugMode()) {
            return;
        }
        PendingEvent pendingEvent = new PendingEvent(System.currentTimeMillis(), jsonPayload);
        boolean shouldSend = forceSend;
        synchronized (pendingEvents) {
            List<PendingEvent> events = pendingEvents.get(composedKey);
            if (events == null) {
                events = new LinkedList<>();
                pendingEvents.put(composedKey, events);
                shouldSend = true;
            }
            events.add(pendingEvent);
            if (shouldSend) {
                Message msg = handler.obtainMessage(0, composedKey);
                if (forceSend) {
                    handler.sendMessage(msg);
                }
                else {
                    handler.sendMessageDelayed(msg, 5 * 1000);
                }
            }
        }
    }

    /**
     * Posts at once on the executor, without queuing or waiting for the loaded flag or config
     * values.
     */
    public void sendPush(String json) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        StudioLib.isDebugMode();
        executor.execute(() -> postPushRequest(json, timestamp));
    }

    private void postPushRequest(String json, String timestamp) {
        initClient();

        String secret = "secret";
        RequestBody postBody = RequestBody.create(jsonMediaType, json);
        String urlSuffix = "/push/v1/" + timestamp;

        String urlSuffix2 = "/push/v1/" + timestamp + secret;
        StudioLib.isDebugMode();
        // The URL path is /push/v1/<timestamp>/<hash>/<timestamp>.
        String url = "https://push.analytics.example" + urlSuffix + "/" + getHash(urlSuffix, urlSuffix2) + "/" + timestamp;
        StudioLib.isDebugMode();

        Request request = new Request.Builder()
                .url(url)
                .post(postBody)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (Exception e) {
            // Push failures are ignored
        } finally {
            FileIOTools.close(response);
        }
    }

    public void setVcode(String vcode) {
        this.vcode = vcode;
    }

    public void setAbTestRequired(boolean abTestRequired) {
        this.abTestRequired = abTestRequired;
    }

    /**
     * Synchronized so concurrent executor threads build only one client, with 30-second connect,
     * read and write timeouts.
     */
    private void initClient() {
        synchronized (this) {
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS).build();
            }
        }
    }


    @Override
    public void initialize() {
        // Success sets loaded, so queued batches go out on their next 10-second retry. Failure is
        // only logged, leaving every batch to keep retrying.
        com.getkeepsafe.relinker.ReLinker.loadLibrary(StudioLib.getAppContext(), "purestat-lib", new com.getkeepsafe.relinker.ReLinker.LoadListener() {
            @Override
            public void failure(@NonNull Throwable e) {
                timber.log.Timber.d("Failed to load library: purestat-lib", e);
            }

            @Override
            public void success() {
                loaded.set(true);
            }
        });
    }

}
