/*
 * Runs a pack encryption task behind a dialog that the user cannot cancel, and shows its progress.
 * The dialog registers as the listener of a static task and starts the task only when it is
 * created fresh. The task's callbacks are posted to the main looper, where they update the
 * progress bar and the current pack title, and at the end show the finished text and relabel the
 * button. The single button tells the host activity, through ConverterCallback, either that the
 * dialog closed or that a cancel was requested. It then detaches the dialog from the task and
 * drops the task.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.packs.PackEncryptionTask;
import com.ixlevia.photostudio.visual.components.PackProgressView;

import app.context.StudioLib;

import com.ixlevia.posters.R;

import android.os.Handler;
import android.os.Looper;

import com.ixlevia.photostudio.utils.LogFacade;

public class PacksConverterDialog extends DialogFragment implements PackEncryptionTask.PackEncryptionListener {
    private PackProgressView progressView;
    private TextView packName;
    private TextView converting;
    private TextView description;
    /**
     * The field is static, so a dialog recreated after a configuration change reattaches to the
     * same running task instead of starting a second one. The button clears it, so a dialog shown
     * later makes a new task.
     */
    private static PackEncryptionTask converter = new PackEncryptionTask();
    private Button button;
    private ConverterCallback buttonClickListener;
    /**
     * Bound to the main looper, so every listener callback changes views only on the UI thread,
     * whichever thread the task calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PacksConverterDialog() {
    }

    public static PacksConverterDialog newInstance() {
        return new PacksConverterDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Button events reach the host only if the activity implements ConverterCallback;
        // otherwise a click just detaches and drops the task.
        if (context instanceof ConverterCallback) {
            buttonClickListener = (ConverterCallback) context;
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = getContext();
        View root = View.inflate(getContext(), R.layout.dialog_packs_converter, null);
        progressView = (PackProgressView) root.findViewById(R.id.progress_bar);
        packName = (TextView) root.findViewById(R.id.current_pack_name);
        converting = (TextView) root.findViewById(R.id.converting_textView);
        description = (TextView) root.findViewById(R.id.packconverter_description);

        TextView title = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        title.setText(R.string.convert_packages);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(CommonUtils.getThemeColor(context, R.attr.colorPrimary));

        // The button sets the static field to null, so a dialog shown after that needs a new task.
        if (converter == null) {
            converter = new PackEncryptionTask();
        }
        converter.setListener(this);
        // A non-null saved state means the dialog is being recreated while the task already
        // exists, so only a first creation calls start.
        if (savedInstanceState == null) {
            converter.start();
        }
        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setView(root)
                .setPositiveButton(converter.isFinished() ? R.string.ok : R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A finished task reports a close and an unfinished one asks the host to
                        // cancel. In both cases the listener is removed before the field is
                        // cleared, so this dialog gets no further callbacks.
                        if (converter != null) {
                            if (converter.isFinished()) {
                                if (buttonClickListener != null) {
                                    buttonClickListener.onDialogClosed();
                                }
                            } else {
                                if (buttonClickListener != null) {
                                    buttonClickListener.onCancelRequested();
                                }
                            }
                            converter.setListener(null);
                        }
                        converter = null;
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Because every key is consumed, Back included, the button is the only way
                        // to leave the dialog.
                        return true; // true means event was handled and not dispatched to window
                    }
                })
                .create();
        // The positive button exists only once the dialog is shown, so it is stored here for
        // processStopped to relabel.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                PacksConverterDialog.this.button = button;
                if (button != null) {
                    button.setText(converter.isFinished() ? R.string.ok : R.string.cancel);
                    ((ViewGroup) button.getParent()).setBackgroundColor(CommonUtils.getThemeColor(button.getContext(), R.attr.colorAccent));
                }
            }
        });
        // Making the fragment non-cancelable as well stops the DialogFragment from dismissing on
        // Back or an outside touch.
        setCancelable(false);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The task outlives the view, so the listener is removed to stop callbacks into destroyed
        // views; the next onCreateDialog attaches again.
        buttonClickListener = null;
        if (converter != null) {
            converter.setListener(null);
        }
    }

    @Override
    public void processInProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

    @Override
    public void processStartedForPack(final ContentItem contentItem) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                packName.setText(contentItem.getTitle());
            }
        });
    }

    @Override
    public void processStopped() {
        // The remote flag is turned off on the calling thread as soon as the task stops, before
        // the posted UI update runs.
        StudioLib.getRemoteConfig().setBoolean("CONVERT_PACKAGES", false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                converting.setVisibility(View.GONE);
                packName.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                description.setText(R.string.converter_finished);
                if (button != null) {
                    button.setText(R.string.ok);
                }
            }
        });
    }

    /**
     * onDialogClosed fires when the button is pressed after the task finished; onCancelRequested
     * fires when it is pressed before that.
     */
    public interface ConverterCallback {
        void onDialogClosed();

        void onCancelRequested();
    }

    /**
     * Show the dialog
     *
     * @param activity calling activity
     */
    public void show(@NonNull Activity activity) {
        try {
            String tag = getClass().getSimpleName();

            //noinspection ConstantConditions
            FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
            // The class simple name is the tag, so a second show while one is attached does
            // nothing. commitAllowingStateLoss lets the add go through after the activity saved
            // its state, and any exception, including a cast failure for a non-AppCompat activity,
            // is logged instead of thrown.
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            LogFacade.logException(e);
        }
    }
}
