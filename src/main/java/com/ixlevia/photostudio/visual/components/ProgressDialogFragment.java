/*
 * Shows a progress dialog with percentage text and configurable back-button handling. show adds
 * the fragment by tag to an activity's or a parent fragment's manager unless it is already there,
 * committing at once and ignoring failures. updateProgress can be called from any thread and
 * reaches the text view on the main thread. Back presses go to a dispatcher callback registered
 * once the view exists, and every dismiss path ends in dismissAllowingStateLoss, which does
 * nothing unless the fragment is added.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import com.ixlevia.posters.R;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "ProgressDialogFragment";

    public interface OnProgressDialogCancelListener {}

    public interface BackPressedCallback {
        void onBackPressed();
    }

    private TextView progressText;

    @Nullable
    private BackPressedCallback onBackPressedCallback;

    @Nullable
    private BackPressedCallback onBackPressedCallbackIgnoreCancelable;

    @Nullable
    private OnProgressDialogCancelListener onProgressDialogCancelListener;

    /**
     * Boxed so null means never set; onStart applies a stored value to the dialog, which exists by
     * then.
     */
    @Nullable
    private Boolean canceledOnTouchOutside;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.progressDialogStyle);
    }

    public void show(Activity activity) {
        FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        // Both checks prevent a second add: a fragment with this tag already in that manager, or
        // this instance already added anywhere.
        if (!isShowing(fragmentManager) && !isAdded()) {
            showInternal(fragmentManager);
        }
    }

    public void show(Fragment fragment) {
        if (!isShowing(fragment.getChildFragmentManager()) && !isAdded()) {
            showInternal(fragment.getChildFragmentManager());
        }
    }

    private boolean isShowing(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag(TAG) != null;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private void showInternal(FragmentManager fragmentManager) {
        // The lock is on the class, so concurrent show calls from any instance commit one at a
        // time. commitNowAllowingStateLoss runs synchronously even after state is saved, and any
        // exception leaves the dialog unshown without notice.
        synchronized (ProgressDialogFragment.class) {
            try {
                fragmentManager.beginTransaction().add(this, TAG).commitNowAllowingStateLoss();
            } catch (Exception ignored) {}
        }
    }

    public void updateProgress(int progress) {
        // On the main thread the text is set directly; from another thread the call is posted to
        // the activity, and is dropped when the fragment is not added.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            updateProgressInternal(progress);
        } else {
            if (isAdded()) {
                requireActivity().runOnUiThread(() -> updateProgressInternal(progress));
            }
        }
    }

    private void updateProgressInternal(int progress) {
        if (isAdded() && progressText != null) {
            progressText.setVisibility(View.VISIBLE);
            // Locale.ENGLISH keeps ASCII digits, so 42 renders as 42%; the text is made visible on
            // the first update.
            progressText.setText(String.format(Locale.ENGLISH, "%d%%", progress));
        }
    }

    public boolean isShowing() {
        FragmentActivity activity = getActivity();
        // Only the activity's support manager is searched; an instance shown through
        // show(Fragment) sits in the child manager and is not found here.
        return activity != null && isShowing(activity.getSupportFragmentManager());
    }

    public void setCanceledOnTouchOutside(boolean canceled) {
        this.canceledOnTouchOutside = canceled;
        // Applied at once when the dialog exists; otherwise onStart applies the stored value.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(canceled);
        }
    }

    public void setOnProgressDialogCancelListener(@Nullable OnProgressDialogCancelListener onProgressDialogCancelListener) {
        // the listener is not stored
    }

    public void setOnBackPressedCallback(BackPressedCallback onBackPressedCallback) {
        this.onBackPressedCallback = onBackPressedCallback;
    }

    public void setOnBackPressedCallbackIgnoreCancelable(BackPressedCallback onBackPressedCallbackIgnoreCancelable) {
        this.onBackPressedCallbackIgnoreCancelable = onBackPressedCallbackIgnoreCancelable;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progressDialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressText = view.findViewById(R.id.progressText);

        // The callback is tied to the view lifecycle, so it is removed when the view is destroyed.
        if (getDialog() instanceof ComponentDialog) {
            ((ComponentDialog) getDialog()).getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // The ignore-cancelable callback takes priority and always dismisses;
                        // otherwise the plain callback runs and dismisses only if cancelable; with
                        // neither set, a cancelable dialog dismisses and a non-cancelable one
                        // stays open.
                        if (onBackPressedCallbackIgnoreCancelable != null) {
                            onBackPressedCallbackIgnoreCancelable.onBackPressed();
                            dismiss();
                        } else if (onBackPressedCallback != null) {
                            onBackPressedCallback.onBackPressed();
                            if (isCancelable()) {
                                dismiss();
                            }
                        } else if (isCancelable()) {
                            dismiss();
                        }
                    }
                });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (canceledOnTouchOutside != null) {
            setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    @Override
    public void dismiss() {
        // Routing through the state-loss variant keeps a dismiss after onSaveInstanceState from
        // throwing.
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        // This guard makes dismissing an unshown or already removed dialog a no-op.
        if (isAdded()) {
            super.dismissAllowingStateLoss();
        }
    }
}
