/*
 * Sends ad requests over OkHttp and enforces a per-call timeout. Each load method builds a request
 * with AdRequestBuilder, enqueues it through FirebasePerfOkHttpClient with a callback subclass,
 * and schedules a Timer task. That task cancels the call and reports a timeout if the call is
 * still outstanding when the ad-call timeout elapses. The field currentCall is shared by loads,
 * cancelAd, network callbacks and timer tasks, and all of them touch it while locked on this
 * loader.
 */
package ads.nativead;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.smartadserver.android.library.components.remotelogger.a_2;
import com.smartadserver.android.library.coresdkdisplay.util.o_2;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASNativeAdManager;

import adrequest.AdRequest;
import config.SdkEnvironment;
import logging.SdkLogger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdRequestLoader {

    private static final String TAG = "c";

    // The application context.
    @NonNull
    private Context context;

    // The ad request builder.
    @NonNull
    private AdRequestBuilder requestBuilder;

    // The timer.
    @NonNull
    private Timer timer = new Timer();

    // The call in use for the current ad request (or null if no request is in progress).
    @Nullable
    private Call currentCall;

    // The remote logger used to send logs.
    @NonNull
    private a_2 remoteLogger = new a_2();

    // Optional HTTP client, the shared one is used when null.
    @Nullable private OkHttpClient httpClient;

    /**
     * The builder made here is used by both load methods to build requests and by getTimeout.
     */
    public AdRequestLoader(@NonNull Context context) {
        // Set the context
        this.context = context;

        // Instantiate the builder
        requestBuilder = new AdRequestBuilder(context);
    }

    /**
     * Cancels the current ad call, if any.
     */
    public synchronized void cancelAd() {
        // currentCall is null when no call is pending, so repeated cancels do nothing. Clearing it
        // makes any pending timer task for this call see a mismatch and drop.
        if(currentCall != null) {
            // Cancel call
            currentCall.cancel();
            currentCall = null;
        }
    }

    /**
     * Returns the timeout of the ad request builder.
     * @return the timeout set for the ad call.
     */
    public long getTimeout() {
        // This is the builder's value; the load methods schedule their timers with
        // SdkEnvironment's ad-call timeout instead.
        return requestBuilder.getTimeout();
    }

    public synchronized void loadAd(@NonNull final AdRequest adRequest, @NonNull final com.smartadserver.android.library.ui.d_2.h0_2 callback, @NonNull SASFormatType sasFormatType) {
        // Create Ad Request and Url object.
        Pair<Request, String> requestBuilderResultPair = requestBuilder.buildRequest(adRequest);

        // The first element is the HTTP request; the second is only passed on to the remote logger
        // below.
        Request request = requestBuilderResultPair.first;
        SdkLogger.getSharedInstance().e("Will load ad from URL: " + request.url().url());

        // Create call object
        OkHttpClient httpClientInstance = httpClient != null ? httpClient : o_2.f();
        remoteLogger.g(adRequest.getPlacement(), adRequest.getFormatType(), request.url().url() + "", requestBuilderResultPair.second,adRequest.getAdCallFlag());
        // Replaces any earlier call without cancelling it. The earlier call's timer then finds a
        // different currentCall and drops, so only the newest call is timed out or cancelled.
        currentCall = httpClientInstance.newCall(request);

        // The deadline is absolute: with a timeout of 10000 ms started at time T, the callback
        // gets T + 10000 and works out its remaining time from that.
        DisplayAdCallback networkCallback = new DisplayAdCallback(context, callback,
                System.currentTimeMillis() + SdkEnvironment.getSharedInstance().getAdCallTimeout(), remoteLogger,sasFormatType) {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                synchronized (AdRequestLoader.this) {
                    // The parent handles the result first. The identity check keeps a finished
                    // older call from clearing a newer call that replaced it in currentCall.
                    super.onFailure(call, e);
                    // Call has failed, it's not in progress anymore
                    if (currentCall == call) currentCall = null;
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                synchronized (AdRequestLoader.this) {
                    super.onResponse(call, response);
                    // Call has returned, it's not in progress anymore
                    if (currentCall == call) currentCall = null;
                }
            }
        };

        // Enqueue ad call
        FirebasePerfOkHttpClient.enqueue(currentCall,networkCallback);

        // Set call timeout
        final Call scheduledCall = currentCall;
        // Read again here, so the timer delay equals the deadline offset above only if the
        // environment value is unchanged between the two reads.
        final long timeout = SdkEnvironment.getSharedInstance().getAdCallTimeout();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AdRequestLoader.this) {
                    // Fires only for the call it was armed for and only if that call is still
                    // outstanding. Example: timeout 10000 ms, response at 3000 ms; onResponse has
                    // already nulled currentCall, so at 10000 ms the check fails and the task only
                    // logs.
                    if (scheduledCall == currentCall && !currentCall.isCanceled()) {
                        SdkLogger.getSharedInstance().c(TAG, "Cancelling ad call");
                        // currentCall stays set here; the override's identity check clears it once
                        // OkHttp reports the cancelled call's end.
                        currentCall.cancel();
                        SASAdTimeoutException timeoutException = new SASAdTimeoutException("Ad request timeout (" + timeout + " ms)");
                        // The timeout is reported on the Timer thread while the loader lock is
                        // held.
                        callback.a(timeoutException);
                        remoteLogger.j(timeoutException, adRequest.getPlacement(), adRequest.getFormatType());
                    } else {
                        SdkLogger.getSharedInstance().c(TAG, "Cancel timer dropped");
                    }
                }
            }
        }, timeout);
    }

    /**
     * Mirrors loadAd but uses NativeAdCallback, notifies a native listener and passes false to the
     * remote logger instead of the request's flag.
     */
    public synchronized void loadNativeAd(@NonNull final AdRequest adRequest, final SASNativeAdManager.NativeAdListener listener) {
        // Create Ad Request and Url object.
        Pair<Request, String> requestBuilderResultPair = requestBuilder.buildRequest(adRequest);

        Request request = requestBuilderResultPair.first;
        SdkLogger.getSharedInstance().e("Will load native ad from URL: " + request.url().url());

        // Create call object
        remoteLogger.g(adRequest.getPlacement(), adRequest.getFormatType(), request.url().url() + "", requestBuilderResultPair.second,false);
        OkHttpClient httpClientInstance = httpClient != null ? httpClient : o_2.f();
        // As in loadAd, an earlier pending call is replaced rather than cancelled.
        currentCall = httpClientInstance.newCall(request);

        NativeAdCallback networkCallback = new NativeAdCallback(context, listener,
                System.currentTimeMillis() + SdkEnvironment.getSharedInstance().getAdCallTimeout(), remoteLogger) {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                synchronized (AdRequestLoader.this) {
                    // The identity check after the parent call keeps a newer call's tracking
                    // intact.
                    super.onFailure(call, e);
                    // Call has failed, it's not in progress anymore
                    if (currentCall == call) currentCall = null;
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                synchronized (AdRequestLoader.this) {
                    super.onResponse(call, response);
                    // Call has returned, it's not in progress anymore
                    if (currentCall == call) currentCall = null;
                }
            }
        };

        // Enqueue ad call
        FirebasePerfOkHttpClient.enqueue(currentCall,networkCallback);

        // Set call timeout
        final Call scheduledCall = currentCall;
        final long timeout = SdkEnvironment.getSharedInstance().getAdCallTimeout();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AdRequestLoader.this) {
                    // Same rule as in loadAd: only the matching, uncancelled call is timed out.
                    if (scheduledCall == currentCall && !currentCall.isCanceled()) {
                        SdkLogger.getSharedInstance().c(TAG, "Cancelling ad call");
                        currentCall.cancel();
                        SASAdTimeoutException timeoutException = new SASAdTimeoutException("Ad request timeout (" + timeout + " ms)");
                        // NativeAdCallback.onFailure ignores cancelled calls, so after this cancel
                        // the listener gets only this timeout exception, not a second failure.
                        listener.onNativeAdFailedToLoad(timeoutException);
                        remoteLogger.j(timeoutException, adRequest.getPlacement(), adRequest.getFormatType());
                    } else {
                        SdkLogger.getSharedInstance().c(TAG, "Cancel timer dropped");
                    }
                }
            }
        }, timeout);
    }
}
