/*
 * Abstract base for dialog fragments that show a pack's content. It holds the element and the
 * flags that subclasses read to decide how to close: dismiss after a successful download, pop the
 * back stack on the close action, and clear the whole back stack on back. Subclasses implement
 * setupControls. Showing and dismissing are wrapped so that fragment-state errors are swallowed or
 * logged instead of thrown.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import logging.Logger;

public abstract class PackContentDialog extends DialogFragment implements View.OnKeyListener {
    public static final String TAG = "PackContentDialog";

    protected PackElement item;
    protected boolean dismissOnSuccessfulDownload;
    /**
     * Both back-stack flags start true; the methods below turn them off.
     */
    protected boolean callPopBackStackOnCloseAction = true;
    protected boolean clearAllBackStack = true;

    public PackContentDialog() {}

    public PackContentDialog(int contentLayoutId) {
        super(contentLayoutId);
    }

    public void setDismissOnSuccessfulDownload(boolean dismissOnSuccessfulDownload) {
        this.dismissOnSuccessfulDownload = dismissOnSuccessfulDownload;
    }

    public void doNotClearAllBackStackOnBack() {
        clearAllBackStack = false;
    }

    public void callPopBackStackOnCloseAction(boolean callPopBackStackOnCloseAction) {
        this.callPopBackStackOnCloseAction = callPopBackStackOnCloseAction;
    }

    /**
     * Returns the item field, which stays null unless a subclass assigns it.
     */
    public PackElement getIAddOnsElement() {
        return item;
    }

    public void popBackStack(boolean isFinish) {
    }

    public abstract void setupControls();

    @Override
    public void dismiss() {
        // IllegalStateException, for example from dismissing after state is saved, is logged
        // instead of propagated.
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            Logger.logException(e);
        }
    }

    public PackContentDialog show(Activity activity) {
        try {
            // A non-AppCompat activity or a failing show is silently ignored, and the same
            // instance is returned either way.
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            show(appCompatActivity.getSupportFragmentManager(), TAG);
        } catch (Exception ignored) {}

        return this;
    }

    public enum PackContentDialogContinueAction {
        DISMISS, GALLERY, RECOMMENDED, OFFER_TO_CLOSE, CHECKBOX
    }
}
