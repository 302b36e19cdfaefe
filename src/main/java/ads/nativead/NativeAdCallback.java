package ads.nativead;

import android.content.Context;

import androidx.annotation.NonNull;

import com.smartadserver.android.library.components.remotelogger.SASRemoteLogger;
import com.smartadserver.android.library.components.remotelogger.a_2;
import com.smartadserver.android.library.exception.SASAdTimeoutException;
import com.smartadserver.android.library.exception.SASException;
import com.smartadserver.android.library.exception.SASInvalidFormatTypeException;
import com.smartadserver.android.library.exception.SASNoAdToDeliverException;
import com.smartadserver.android.library.exception.SASVASTParsingException;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;

import logging.SdkLogger;
import parser.NativeAdParser;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * OkHttp callback that parses a native ad response and reports at most one outcome to the
 * listener. Nothing is reported for a call that was cancelled.
 */
class NativeAdCallback implements Callback {

    private static final String TAG = "d";

    // The deadline of the ad request, used to compute the remaining time in this callback.
    private final long deadline;

    // The context.
    @NonNull
    private final Context context;

    // The listener that will be notified of the ad fetched success or failure.
    @NonNull
    private final SASNativeAdManager.NativeAdListener listener;

    // The remote logger used to send logs.
    @NonNull
    private final a_2 remoteLogger;

    // region Constructor

    /**
     * Instantiates a new NativeAdCallback instance.
     *
     * @param context context passed to the parser when building the SASNativeAdElement object if ad is fetched
     *                successfully.
     * @param listener listener to notify of success and failure of the ad call.
     * @param deadline date when the request should be cancelled (to take timeout into account).
     */
    public NativeAdCallback(@NonNull Context context, @NonNull SASNativeAdManager.NativeAdListener listener,
                            long deadline, @NonNull a_2 remoteLogger) {

        this.context = context;
        this.listener = listener;
        this.deadline = deadline;
        this.remoteLogger = remoteLogger;
    }

    // endregion

    // region Callback failure

    /**
     * Notifies the listener of an ad call failure.
     *
     * @param e {@link Exception} instance associated to the failure.
     */
    private void notifyFailure(Exception e) {
        // generic listener notification
        SdkLogger.getSharedInstance().d("Ad call failed with exception:" + e.toString());
        listener.onNativeAdFailedToLoad(e);
    }

    /**
     * Called when the request could not be executed due to cancellation, a connectivity problem or
     * timeout.
     *
     * @param e {@link Exception} instance that will be sent when calling {@link SASNativeAdManager.NativeAdListener#onNativeAdFailedToLoad(Exception)} if the call was not cancelled.
     */
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // Cancelled calls come from cancelAd or the loader's timeout task. That task has already
        // notified the listener, so reporting here would duplicate it.
        if(!call.isCanceled()) {
            // Socket timeouts are logged through the same method the loader uses for its own
            // timeout.
            if(e instanceof SocketTimeoutException) {
                // Log call timeout
                remoteLogger.j(e, null, null);
            } else {
                // Log exception
                remoteLogger.i(e, null, null);
            }

            // generic failure
            notifyFailure(e);
        }
    }

    // endregion

    // region Callback success

    /**
     * Called when the HTTP response was successfully returned by the remote server.
     *
     * @param call {@link Call} object.
     * @param response {@link Response} object.
     */
    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // Declared outside the try so the catch blocks can log it. The parsing exceptions can only
        // arise after it has been assigned, so it is non-null there.
        String responseString = null;

        try {
            if (!call.isCanceled()) {
                // Compute remaining time for the current ad request
                long remainingTime = deadline - System.currentTimeMillis();

                // Create ad instance with the received response content
                SASNativeAdElement nativeAdElement = null;
                ResponseBody responseBody = response.body();
                // A missing body is treated the same as an empty one.
                responseString = (responseBody != null ? responseBody.string() : "");
                // An empty body leaves nativeAdElement null, so it is reported as no ad to
                // deliver.
                if(responseString.length() > 0) {
                    SdkLogger.getSharedInstance().c(TAG, "onSuccess:\n" + responseString);
                    SdkLogger.getSharedInstance().c(TAG, "remainingTime:" + remainingTime);
                    nativeAdElement = NativeAdParser.parseNativeAd(context, responseString, remainingTime, remoteLogger);

                    if(nativeAdElement.c() < 0) {
                        // No value in the ad element, fall back to the X-SMRT-I header
                        String mraidCountDownHeader = response.headers().get("X-SMRT-I");
                        try {
                            // Integer.parseInt(null) throws NumberFormatException, so an absent or
                            // non-numeric header leaves the element's value unchanged.
                            nativeAdElement.V(Integer.parseInt(mraidCountDownHeader));
                        } catch (NumberFormatException ignored) {
                            // nothing
                        }
                    }
                }

                //noinspection ConstantConditions
                if (nativeAdElement != null) {
                    // Ad loading succeeded
                    SdkLogger.getSharedInstance().e("Ad call succeeded with response: " + responseString);
                    // This is the byte length in the platform default charset, not the character
                    // count. The two differ for non-ASCII content.
                    long responseSize = responseString.getBytes().length;

                    // Report success
                    int channelId = SASRemoteLogger.ChannelType.DIRECT.c();
                    if (nativeAdElement.q() != null && nativeAdElement.q().length > 0) {
                        // Displayed ad is from a mediation source.
                        channelId = SASRemoteLogger.ChannelType.MEDIATION.c();
                    }
                    // Checked after mediation, so RTB takes precedence when both apply.
                    if (nativeAdElement.a() != null && nativeAdElement.a().get("rtb") != null) {
                        channelId = SASRemoteLogger.ChannelType.RTB.c();
                    }
                    remoteLogger.f(nativeAdElement, responseSize, SASRemoteLogger.ChannelType.b(channelId));

                    // Load callback
                    listener.onNativeAdLoaded(nativeAdElement);

                    // Log loading of an ad
                    remoteLogger.u(SASFormatType.NATIVE, nativeAdElement);
                } else {
                    // There is no native ad element to return
                    // Return the error
                    SdkLogger.getSharedInstance().f("There is no native ad to deliver on this placement. Please check the ad request parameters (in the loadAd method) and the ad programming on the manage interface.");
                    remoteLogger.f(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.NOAD);
                    listener.onNativeAdFailedToLoad(new SASNoAdToDeliverException("No ad to deliver or invalid ad request parameters"));
                }
            }
        } catch (SASAdTimeoutException sasAdTimeoutException) {
            // No placement is available in this callback, so only the native format type is
            // logged.
            remoteLogger.j(sasAdTimeoutException, null, SASFormatType.NATIVE);

            // generic failure
            notifyFailure(sasAdTimeoutException);
        } catch (JSONException e) {
            // A JSON error means the body is not a native ad payload. The raw response is sent
            // along with the log.
            SASException sasException = new SASException("The ad received is not a native ad. Check that your placement is correct and that your template is up to date. Error message: " + e.getMessage());
            remoteLogger.f(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            remoteLogger.r(sasException, null, SASFormatType.NATIVE, null, responseString);
            notifyFailure(sasException);
        } catch (SASVASTParsingException e) {
            remoteLogger.f(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);

            // generic failure
            notifyFailure(e);
        } catch (SASInvalidFormatTypeException sasInvalidFormatTypeException) {
            remoteLogger.f(null, responseString.getBytes().length, SASRemoteLogger.ChannelType.UNKNOWN);
            remoteLogger.q(sasInvalidFormatTypeException, SASFormatType.NATIVE, null, SASRemoteLogger.ChannelType.UNKNOWN, responseString);

            // generic failure
            notifyFailure(sasInvalidFormatTypeException);
        } catch (IOException e) {
            // The body could not be read. Cancelled calls were already reported elsewhere.
            if (!call.isCanceled()) {
                remoteLogger.i(e, null, null);
                notifyFailure(e);
            }
        } finally {
            // Closing in finally releases the connection on every path, including cancelled calls
            // and an IOException while reading the body. A failure to close is ignored so it
            // cannot replace the outcome already reported.
            try { response.close(); } catch (Exception ignored) {}
        }
    }

    // endregion
}
