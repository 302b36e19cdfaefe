/*
 * Tracks ad-related listeners and whether the soft keyboard is open, as a base that ad controllers
 * extend. Event listeners are held weakly, and native-ad listeners are keyed by activity class
 * name and called only once. The controller also watches layout passes on the activity's content
 * view. Layout callbacks do nothing until registerLayoutListener sets contentView, and
 * unregisterLayoutListener detaches and clears it. Keyboard state lives in isKeyboardVisible,
 * which both onGlobalLayout and setLoadingState write, and changes are reported through
 * onLoadingChanged. Most lifecycle and ad hooks are empty defaults for subclasses to override.
 */
package com.ixlevia.photostudio.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.app.ComponentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.utils.AppConstants;
import com.ixlevia.photostudio.visual.adapters.viewholders.BaseViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.context.StudioLib;

public abstract class BaseAdController implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Cancelled and cleared by releaseAd, so a second release call does nothing.
     */
    protected CancelableTask pendingTask;

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder);

    public void onLoadingChanged(boolean isLoading) {}

    protected final Map<Integer, CachedAd> rewardedAds = new HashMap<>();

    public void onPlaceholderBound(AdPlaceholder placeholder) {
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {}

    public BaseViewHolder<Object> createDefaultViewHolder(Context context) {
        // Uses view type 0; the base createViewHolder returns null, so a subclass must override it
        // to get a holder.
        return createViewHolder(context, 0);
    }

    public BaseViewHolder<Object> createViewHolder(Context context, int type) {
        return null;
    }

    private boolean isKeyboardVisible = false;
    /**
     * Kept as one instance so removeCallbacks can cancel an earlier delayed post of it.
     */
    private final Runnable notifyRunnable = this::notifyKeyboardState;
    /**
     * Set by setLoadingState so the layout pass that follows does not overwrite the state set by
     * hand.
     */
    private boolean skipNextLayout = false;

    // The keyboard counts as shown when the view is more than 200dp shorter than the screen.
    private boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 200;
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // For example, a 1920px screen with a 1100px root view gives 820.
        int heightDiff = dm.heightPixels - rootView.getHeight();
        // The dp threshold is scaled to pixels: at density 2.0 it is 400, so 820 counts as shown.
        // The cast drops any fraction.
        return heightDiff > (int) (softKeyboardHeight * dm.density);
    }

    private void notifyKeyboardState() {
        onLoadingChanged(isKeyboardVisible);
    }

    public void removeListener(AdEventListener listener) {
        Iterator<WeakReference<AdEventListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<AdEventListener> ref = iterator.next();
            // Matches by identity. Entries whose referent has been collected fail this test and
            // stay in the list.
            if (ref != null && ref.get() != null && ref.get() == listener) {
                iterator.remove();
            }
        }
    }

    public interface AdDismissListener {
        void onDismissed();
    }
    public interface NativeAdListener {
        void onNativeAdLoaded(Object nativeAd);
        void onNativeAdFailedToLoad();
    }
    public interface RewardedAdListener<RewardItem> {
        void onRewardedAdLoaded();
        void onRewardedAdOpened();
        void onRewardedAdClosed();
        void onReward(RewardItem rewardItem);
        void onRewardedAdFailedToLoad(int errorCode);
    }

    public interface AdPlaceholder {
    }

    /**
     * Weak references keep listeners from being held reachable by the controller. The null checks
     * skip cleared entries.
     */
    protected final List<WeakReference<AdEventListener>> listeners = new ArrayList<>();

    /**
     * Keyed by class name, so two live instances of one activity class share a single slot.
     */
    protected final Map<String, NativeAdListener> nativeListeners = new HashMap<>();

    public void onActivityDestroyed(ComponentActivity activity) {
        // Removal uses the same class-name key, which ends the pending native-ad request for every
        // instance of that class.
        String tag = activity.getClass().getName();
        if (!nativeListeners.isEmpty()) {
            nativeListeners.remove(tag);
        }
    }

    public void onActivityPaused(ComponentActivity activity) {}

    public void onActivityStopped(ComponentActivity activity) {}

    public void onActivityStarted(ComponentActivity activity) {}

    public void onActivityResumed(ComponentActivity activity) {}

    public interface AdEventListener {
        void onAdEvent(int event);
    }

    public interface CancelableTask { void cancel(); }

    public void addListener(AdEventListener listener) {
        // Identity check that stops the same listener from being registered twice.
        for (WeakReference<AdEventListener> ref : listeners) {
            if (ref != null && ref.get() != null && ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void onVisibilityChanged(boolean isVisible) {}

    public void setDismissListener(AdDismissListener listener) {
    }

    public void onAttach(Context context) {
    }

    public void onViewAttached(ComponentActivity activity, View view, int position) {
    }

    public void onViewDetached(ComponentActivity activity, View view, int position) {
    }

    public void onContextDetached(Context context) {
    }

    public void setRewardedAdListener(RewardedAdListener<?> listener) {
    }

    public boolean canShowAd() {
        return false;
    }

    public void loadNativeAd(ComponentActivity activity, int widthDp, int heightDp, NativeAdListener adListener) {
    }

    public void onNativeAdReady(ComponentActivity activity, Object nativeAd) {
    }

    public boolean shouldShowAds() {
        if (StudioLib.isPremium()) {
            return false;
        }
        if (!StudioLib.getPacksStore().hasCustomSource()) {
            return false;
        }
        return true;
    }

    public void onContextPaused(Context context) {}

    public void onContextResumed(Context context) {}

    protected void notifyListeners(Context context, int event) {
        for (WeakReference<AdEventListener> ref : listeners) {
            // A listener is called only if it is the very object passed as context, so only a
            // context that is itself an AdEventListener gets the event.
            if (ref != null && ref.get() != null && context == ref.get()) {
                ref.get().onAdEvent(event);
            }
        }
    }

    protected void notifyNativeAdLoaded(Object nativeAd) {
        Iterator<Map.Entry<String, NativeAdListener>> iterator = nativeListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NativeAdListener> listener = iterator.next();
            // Each waiting listener is told once and then removed through the iterator, so a later
            // load needs a new registration.
            listener.getValue().onNativeAdLoaded(nativeAd);
            iterator.remove();
        }
    }

    public static class CachedAd {
        /**
         * Static, so the 60-second limit is shared by every CachedAd.
         */
        public static long cacheTimeoutMillis = 60 * 1000;
        public Object ad;
        public boolean loading = false;
        public boolean shown = false;
        public long loadTime;

        public final MutableLiveData<CachedAd> liveData = new MutableLiveData<>();

        public boolean isExpired() {
            // loadTime starts at 0, so an entry counts as expired until loadTime is set. An ad
            // loaded at time t expires after t+60000.
            return System.currentTimeMillis() - loadTime > cacheTimeoutMillis;
        }

        public boolean isAvailable() {
            // An ad is available only while present, not yet shown and within the timeout.
            return ad != null && !shown && !isExpired();
        }
    }

    public boolean isLoaded() {
        return isKeyboardVisible;
    }

    public void setLoadingState(boolean isLoadingState) {
        // An unchanged value returns early, so no duplicate callback is sent and the skip flag is
        // left alone.
        if (isKeyboardVisible == isLoadingState) {
            return;
        }

        isKeyboardVisible = isLoadingState;

        skipNextLayout = true;
        onLoadingChanged(isLoadingState);
    }

    private View contentView;

    public void releaseAd() {
        if (pendingTask != null) { pendingTask.cancel(); pendingTask = null; }
    }

    public void unregisterLayoutListener(ComponentActivity activity) {
        if (contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            contentView = null;
        }
    }

    public void registerLayoutListener(ComponentActivity activity) {
        View root = activity.getWindow().findViewById(android.R.id.content);
        // Assigned before the null check. A missing content view leaves contentView null, and
        // onGlobalLayout then ignores every layout pass.
        contentView = root;

        if (root != null) {
            // Registers this object, the same instance that unregisterLayoutListener removes.
            root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public boolean isAllowedInCountry() {
        String countryCode = StudioLib.getRemoteConfig().getString("COUNTRY_CODE");
        boolean isEuCountry = false;
        // A null or empty code matches no entry.
        if (!TextUtils.isEmpty(countryCode)) {
            for (String code : AppConstants.euCountryCodes) {
                if (countryCode.equalsIgnoreCase(code)) {
                    isEuCountry = true;
                    break;
                }
            }
        }
        // Debug mode returns true whatever the country code.
        return isEuCountry || StudioLib.isDebugMode();
    }

    // Showing the keyboard is reported at once, hiding it after a short delay.
    @Override
    public void onGlobalLayout() {
        // Guards against layout passes that arrive after unregistering.
        if (contentView == null) return;
        if (skipNextLayout) {
            skipNextLayout = false;
            return;
        }
        boolean visible = isKeyboardShown(contentView);

        // Only a change of state does anything further, so repeated layout passes with the
        // keyboard steady cause no callbacks.
        if (isKeyboardVisible != visible) {
            isKeyboardVisible = visible;
            // Cancels any pending hide report. A quick hide-then-show then yields one report, made
            // when the runnable reads the field.
            contentView.removeCallbacks(notifyRunnable);

            if (isKeyboardVisible) {
                notifyRunnable.run();
            } else {
                // The 20 ms delay lets a hide that is undone within that window be cancelled
                // before it is reported.
                contentView.postDelayed(notifyRunnable, 20);
            }
        }
    }
}
