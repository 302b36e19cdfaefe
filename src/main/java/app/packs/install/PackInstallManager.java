/*
 * Abstract base for installing packs and showing the pack content dialog. Each subclass
 * constructor stores itself as the shared instance, and attachActivity hands that instance back
 * after storing a weak reference to the activity, so a subclass must be constructed before
 * attachActivity is called. Every showPackDialog variant funnels into the subclass's
 * createPackDialog with a fixed set of flags. Option callbacks the manager receives are passed on
 * to weakly held dialog listeners, and install listeners are also held weakly, so registering one
 * does not keep it alive.
 */
package app.packs.install;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.visual.components.AddOnsDirectAction;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import com.ixlevia.photostudio.visual.components.PackElement;

import android.os.Handler;
import app.listeners.OptionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PackInstallManager implements AddOnsDirectAction, OptionListener {
    protected Resources resources;
    protected List<WeakReference<InstallStatusListener>> installListeners;
    protected List<WeakReference<OptionListener>> dialogListeners;

    protected WeakReference<Activity> activityRef;
    protected PackElement currentPack;
    protected Handler handler;

    /**
     * Each constructor call overwrites this, so only the most recently built manager is reachable
     * through attachActivity.
     */
    protected static PackInstallManager instance;

    public PackInstallManager(Context context) {
        instance = this;
        // Bound to the main looper, so work posted through it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        resources = context.getResources();
        installListeners = new ArrayList<>();
        dialogListeners = new ArrayList<>();
    }

    /**
     * Throws NullPointerException if no manager has been constructed yet, because instance is
     * still null.
     */
    public static PackInstallManager attachActivity(Activity activity) {
        instance.setActivity(new WeakReference<>(activity));
        return instance;
    }

    public abstract @Nullable
    PackContentDialog createPackDialog(PackElement packElement, int position, boolean showGiftMark, boolean showDownloadButton, boolean interactive, @Nullable PackDialogCallback callback);

    public @Nullable
    PackContentDialog showPackDialog(PackElement packElement) {
        // Position 0 also hides the gift mark, because the three-argument overload shows it only
        // for positive positions.
        return showPackDialog(packElement, 0, null);
    }

    public @Nullable
    PackContentDialog showPackDialogInteractive(PackElement packElement, boolean showGiftMark) {
        // The gift mark flag is inverted into the other two. Passing true gives no gift mark, no
        // download button and an interactive dialog. Passing false gives a non-interactive dialog
        // with the download button.
        return createPackDialog(packElement, 0, false, !showGiftMark, showGiftMark, null);
    }

    public @Nullable
    PackContentDialog showPackDialog(PackElement packElement, int position, PackDialogCallback callback) {
        // For example, position 3 shows the gift mark and position 0 hides it.
        return showPackDialog(packElement, position, position > 0, callback);
    }

    public @Nullable
    PackContentDialog showPackDialog(PackElement packElement, int position, boolean showGiftMark, @Nullable PackDialogCallback callback) {
        // These overloads always show the download button and build a non-interactive dialog.
        return createPackDialog(packElement, position, showGiftMark, true, false, callback);
    }

    @Override
    public void setFlag(boolean flag) {
        // Cleared references are skipped but left in the list; onClear and onIndexSelected work
        // the same way.
        for (WeakReference<OptionListener> weakReference : dialogListeners) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().setFlag(flag);
            }
        }
    }

    @Override
    public void onClear() {
        for (WeakReference<OptionListener> weakReference : dialogListeners) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().onClear();
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        for (WeakReference<OptionListener> weakReference : dialogListeners) {
            if (weakReference != null && weakReference.get() != null) {
                weakReference.get().onIndexSelected(index);
            }
        }
    }

    public void addInstallListener(@NonNull InstallStatusListener listener) {
        // One pass both prunes entries whose listener has been collected and stops on an identity
        // match, so registering the same object twice keeps a single entry.
        for (Iterator<WeakReference<InstallStatusListener>> it = installListeners.iterator(); it.hasNext(); ) {
            WeakReference<InstallStatusListener> weakReference = it.next();
            if (weakReference != null && weakReference.get() != null) {
                if (weakReference.get() == listener) {
                    return;
                }
            } else {
                it.remove();
            }
        }
        // Only a weak reference is stored, so the caller must keep its own strong reference or the
        // listener disappears without notice.
        installListeners.add(new WeakReference<>(listener));
    }

    public void removeInstallListener(@NonNull InstallStatusListener listener) {
        for (Iterator<WeakReference<InstallStatusListener>> it = installListeners.iterator(); it.hasNext(); ) {
            WeakReference<InstallStatusListener> weakReference = it.next();
            // Removes the matching listener and, in the same pass, every null or collected entry.
            if (weakReference == null || weakReference.get() == null || weakReference.get() == listener) {
                it.remove();
            }
        }
    }

    public abstract boolean isPackInstalled(PackElement packElement);

    public abstract void startPackDownload(PackElement packElement);

    /**
     * Empty by default; subclasses override it to react to pack events.
     */
    public void onPackEvent(String eventName, int id, int command, String result) {
    }

    @Override
    public void downloadOrBuyAction(PackElement packElement) {
    }

    @Override
    public void removeAction(PackElement packElement) {
    }

    public void setActivity(WeakReference<Activity> activity) {
        activityRef = activity;
    }

    public abstract void onPackStateChanged(int result);

    public interface InstallStatusListener {
        void onInstallFinished(PackElement packElement);

        void onUninstallFinished(PackElement packElement);

        void onError(PackElement packElement);
    }

    public interface PackDialogCallback {
        void onDialogShown(PackContentDialog dialog);

        void onDialogDismissed(PackContentDialog dialog);

        void onDialogResult(boolean result);
    }

    /**
     * Leaves onDialogResult empty, so subclasses only implement the shown and dismissed callbacks.
     */
    public static abstract class EmptyPackDialogCallback implements PackDialogCallback {
        @Override
        public void onDialogResult(boolean result) {
        }
    }
}
