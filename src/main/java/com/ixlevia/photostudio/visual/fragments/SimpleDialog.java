/*
 * A DialogFragment that builds an AlertDialog only from its arguments Bundle, which the nested
 * Builder fills. Each text argument prefers a literal string and falls back to a string resource
 * id. onCreateDialog picks a title style, marks links in the message, inflates an optional custom
 * layout and adds a button for each non-empty label. Listeners are kept in plain fields, not in
 * the arguments. show adds the fragment at once through a transaction and sets a static flag that
 * onDestroyView clears.
 */
package com.ixlevia.photostudio.visual.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import logging.Logger;

import com.ixlevia.posters.R;

import app.context.StudioLib;

public class SimpleDialog extends DialogFragment {
    /**
     * Most content comes in pairs of keys: one for a literal string and one for a string resource
     * id.
     */
    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private static final String ARGUMENT_TITLE_ID = "ARGUMENT_TITLE_ID";
    private static final String ARGUMENT_TITLE_DRAWABLE_ID = "ARGUMENT_TITLE_DRAWABLE_ID";
    private static final String ARGUMENT_TITLE_DRAWABLE_PATH = "ARGUMENT_TITLE_DRAWABLE_PATH";
    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
    private static final String ARGUMENT_LINK_NAME = "ARGUMENT_LINK_NAME";
    private static final String ARGUMENT_LINK = "ARGUMENT_LINK";

    private static final String ARGUMENT_POSITIVE_TEXT = "ARGUMENT_POSITIVE_TEXT";
    private static final String ARGUMENT_POSITIVE_TEXT_ID = "ARGUMENT_POSITIVE_TEXT_ID";
    private static final String ARGUMENT_NEGATIVE_TEXT = "ARGUMENT_NEGATIVE_TEXT";
    private static final String ARGUMENT_NEGATIVE_TEXT_ID = "ARGUMENT_NEGATIVE_TEXT_ID";
    private static final String ARGUMENT_NEUTRAL_TEXT = "ARGUMENT_NEUTRAL_TEXT";
    private static final String ARGUMENT_NEUTRAL_TEXT_ID = "ARGUMENT_NEUTRAL_TEXT_ID";

    private static final String ARGUMENT_CUSTOM_LAYOUT = "ARGUMENT_CUSTOM_LAYOUT";
    private static final String ARGUMENT_CUSTOM_TITLE = "ARGUMENT_CUSTOM_TITLE";
    private static final String ARGUMENT_THEME = "ARGUMENT_THEME";
    private static final String ARGUMENT_IS_CANCELABLE = "ARGUMENT_IS_CANCELABLE";

    public static final String TAG = "SimpleDialog";

    /**
     * Shared by every instance: set by any successful show and cleared when any instance's view is
     * destroyed.
     */
    private static boolean isShowing;

    private ButtonsListener listener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public static boolean isShowing() {
        return isShowing;
    }

    private String getArgString(String argKey, String argIdKey) {
        // An empty or missing literal falls back to the resource id. A missing int reads as 0 and
        // is ignored, so the result may still be null.
        String str = getArgString(argKey);

        if (TextUtils.isEmpty(str)) {
            int strId = requireArguments().getInt(argIdKey);
            if (strId > 0) {
                str = getResources().getString(strId);
            }
        }

        return str;
    }

    private String getArgString(String argKey) {
        return requireArguments().getString(argKey);
    }

    private FrameLayout createCustomTitle(int drawableId, String drawablePath) {
        // Builds a full-width image of a fixed dimension height. A resource id wins over the path;
        // the path is loaded by Glide with no animation, no transformation and no disk cache.
        int height = getResources().getDimensionPixelSize(R.dimen.titleImageHeight);

        FrameLayout layout = new FrameLayout(requireContext());
        ImageView img = new ImageView(requireContext());

        if (drawableId > 0) {
            img.setImageResource(drawableId);
        } else {
            Glide.with(requireContext()).load(drawablePath).apply(new RequestOptions().dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.NONE)).into(img);
        }

        layout.addView(img,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

        return layout;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelable unless the builder explicitly stored false.
        setCancelable(requireArguments().getBoolean(ARGUMENT_IS_CANCELABLE, true));

        String title = getArgString(ARGUMENT_TITLE, ARGUMENT_TITLE_ID);
        String message = getArgString(ARGUMENT_MESSAGE, ARGUMENT_MESSAGE_ID);
        String messageLinkName = getArgString(ARGUMENT_LINK_NAME);
        final String messageLink = getArgString(ARGUMENT_LINK);

        String positiveText = getArgString(ARGUMENT_POSITIVE_TEXT, ARGUMENT_POSITIVE_TEXT_ID);
        String negativeText = getArgString(ARGUMENT_NEGATIVE_TEXT, ARGUMENT_NEGATIVE_TEXT_ID);
        String neutralText = getArgString(ARGUMENT_NEUTRAL_TEXT, ARGUMENT_NEUTRAL_TEXT_ID);

        int titleDrawableId = requireArguments().getInt(ARGUMENT_TITLE_DRAWABLE_ID);
        String titleDrawablePath = requireArguments().getString(ARGUMENT_TITLE_DRAWABLE_PATH);
        int customLayout = requireArguments().getInt(ARGUMENT_CUSTOM_LAYOUT);
        int customTitle = requireArguments().getInt(ARGUMENT_CUSTOM_TITLE);
        int theme = requireArguments().getInt(ARGUMENT_THEME, 0);
        // Theme 0 means no theme; otherwise the builder uses a themed context so the dialog takes
        // that theme.
        final Context wrapper = theme != 0 ? new ContextThemeWrapper(requireActivity(), theme) : requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        builder.setTitle(null);

        // Title priority: custom title layout, then text title, then title image, then a theme
        // alone. A custom title with a view of id close gets a click handler that dismisses.
        if (customTitle != 0) {
            View titleView = View.inflate(requireContext(), customTitle, null);
            View closeBtn = titleView.findViewById(R.id.close);
            if (closeBtn != null) closeBtn.setOnClickListener(v -> dismiss());
            builder.setCustomTitle(titleView);
        } else if (!TextUtils.isEmpty(title)) {
            setStyle(DialogFragment.STYLE_NORMAL, theme);
            builder.setTitle(title);
        } else if (titleDrawableId > 0 || !TextUtils.isEmpty(titleDrawablePath)) {
            // An image title uses the no-title style so the image replaces the standard title
            // area.
            setStyle(DialogFragment.STYLE_NO_TITLE, theme);
            builder.setCustomTitle(createCustomTitle(titleDrawableId, titleDrawablePath));
        } else if (theme != 0) {
            setStyle(DialogFragment.STYLE_NORMAL, theme);

        }

        if (!TextUtils.isEmpty(message)) {
            final SpannableString s = new SpannableString(message);

            if (!TextUtils.isEmpty(messageLinkName) && !TextUtils.isEmpty(messageLink)) {
                int linkColor = ContextCompat.getColor(requireContext(), R.color.accent);

                // The link name must occur in the message, because indexOf returns -1 otherwise
                // and setSpan rejects a negative start. Only the first occurrence is styled and
                // made clickable.
                int startPos = message.indexOf(messageLinkName);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Uri webpage = Uri.parse(messageLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // The opened screen is kept out of the back stack.
                        // dismissAllowingStateLoss lets the dismiss go through even if the
                        // activity has already saved its state.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(intent);
                        dismissAllowingStateLoss();
                    }
                };

                s.setSpan(new ForegroundColorSpan(linkColor), startPos, startPos + messageLinkName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                s.setSpan(clickableSpan, startPos, startPos + messageLinkName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Without a link pair, Linkify marks any web addresses, emails, phone numbers and
                // map addresses it finds in the message.
                Linkify.addLinks(s, Linkify.ALL);
            }

            builder.setMessage(s);
        }

        if (customLayout != 0) {
            final View view = View.inflate(getContext(), customLayout, null);
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for a real width and then removes itself, so it runs once. An
                    // R.id.image child is scaled to the container width, keeping its aspect: a
                    // 600-wide view and a 300x200 image give scale 2 and 600x400.
                    if (view.getWidth() != 0) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ImageView img = view.findViewById(R.id.image);
                        if (img != null) {
                            float scale = view.getWidth() / (float) img.getWidth();
                            img.getLayoutParams().width = (int) (img.getWidth() * scale);
                            img.getLayoutParams().height = (int) (img.getHeight() * scale);
                            img.requestLayout();
                        }
                    }
                }
            });

            builder.setView(view);
        }

        // A button exists only for a non-empty label. Each click notifies the optional listener
        // and then dismisses.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                if (listener != null)
                    listener.onPositive();
                dialog.dismiss();
            });
        }

        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                if (listener != null)
                    listener.onNegative();
                dialog.dismiss();
            });
        }

        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, (dialog, which) -> {
                if (listener != null)
                    listener.onNeutral();
                dialog.dismiss();
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            // LinkMovementMethod makes the spans clickable. The message view exists only once the
            // dialog is shown, so it is set here before the caller's show listener runs.
            TextView messageTextView = dialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if (onShowListener != null) {
                onShowListener.onShow(d);
            }
        });

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isShowing = false;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The dismiss listener is skipped once StudioLib reports the activity gone.
        // requireActivity throws if the fragment is no longer attached.
        if (dismissListener != null && !StudioLib.isActivityGone(requireActivity())) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * The setters return this for chaining; they must be called on the instance before show.
     */
    public SimpleDialog setButtonsListener(ButtonsListener listener) {
        this.listener = listener;
        return this;
    }

    public SimpleDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public SimpleDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public SimpleDialog setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
        return this;
    }

    public void show(Activity activity) {
        show(activity, TAG);
    }

    public void show(Activity activity, @Nullable String tag) {
        // The activity must be an AppCompatActivity, or the cast throws ClassCastException.
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        show(appCompatActivity.getSupportFragmentManager(), tag);
    }

    public void show(Fragment fragment) {
        // The child fragment manager ties the dialog to the fragment's lifecycle instead of the
        // activity's.
        show(fragment.getChildFragmentManager(), TAG);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // The class lock serializes show calls. The commit runs at once, so the flag is set only
        // after a successful add; any failure is logged and leaves the flag unchanged.
        synchronized (SimpleDialog.class) {
            try {
                manager.beginTransaction().add(this, tag).commitNowAllowingStateLoss();
                isShowing = true;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    public static Builder newBuilder() {
        return new SimpleDialog.Builder();
    }

    /**
     * A simple builder to build simple alert dialog.
     */
    public static class Builder {
        /**
         * build() passes this Bundle as the fragment's arguments, which is all onCreateDialog
         * reads.
         */
        Bundle arguments = new Bundle();

        Builder() { }

        public SimpleDialog build() {
            SimpleDialog fragment = new SimpleDialog();
            fragment.setArguments(arguments);
            return fragment;
        }

        public Builder setCancelable(boolean isCancelable) {
            arguments.putBoolean(ARGUMENT_IS_CANCELABLE, isCancelable);
            return this;
        }

        public Builder setMessageId(int messageId) {
            arguments.putInt(ARGUMENT_MESSAGE_ID, messageId);
            return this;
        }

        public Builder setMessage(@NonNull String message) {
            arguments.putString(ARGUMENT_MESSAGE, message);
            return this;
        }

        /**
         * This also replaces any message set earlier; linkName should be a substring of message.
         */
        public Builder setLink(@NonNull String message, @NonNull String linkName, @NonNull String link) {
            arguments.putString(ARGUMENT_MESSAGE, message);
            arguments.putString(ARGUMENT_LINK_NAME, linkName);
            arguments.putString(ARGUMENT_LINK, link);
            return this;
        }

        public Builder setNegativeTextId(int textId) {
            arguments.putInt(ARGUMENT_NEGATIVE_TEXT_ID, textId);
            return this;
        }

        public Builder setNeutralTextId(int textId) {
            arguments.putInt(ARGUMENT_NEUTRAL_TEXT_ID, textId);
            return this;
        }

        public Builder setPositiveTextId(int textId) {
            arguments.putInt(ARGUMENT_POSITIVE_TEXT_ID, textId);
            return this;
        }

        /**
         * The remaining int setters are aliases that delegate to the *Id setters.
         */
        public Builder setTitle(int titleId) {
            return setTitleId(titleId);
        }

        public Builder setMessage(int messageId) {
            return setMessageId(messageId);
        }

        public Builder setPositive(int textId) {
            return setPositiveTextId(textId);
        }

        public Builder setPositiveButton(int textId) {
            return setPositiveTextId(textId);
        }

        public Builder setPositiveText(int textId) {
            return setPositiveTextId(textId);
        }

        public Builder setNegative(int textId) {
            return setNegativeTextId(textId);
        }

        public Builder setNegativeButton(int textId) {
            return setNegativeTextId(textId);
        }

        public Builder setNegativeText(int textId) {
            return setNegativeTextId(textId);
        }

        public Builder setNeutral(int textId) {
            return setNeutralTextId(textId);
        }

        public Builder setNeutralText(int textId) {
            return setNeutralTextId(textId);
        }

        public Builder setTitleId(int titleId) {
            // Removing the literal title and the title drawable id lets the resource title take
            // effect, since a literal title would win and the image branch comes after the text
            // one.
            arguments.remove(ARGUMENT_TITLE_DRAWABLE_ID);
            arguments.remove(ARGUMENT_TITLE);
            arguments.putInt(ARGUMENT_TITLE_ID, titleId);
            return this;
        }
    }

    /**
     * Every callback defaults to a no-op, so subclasses override only the buttons they use.
     */
    public static class ButtonsListener {
        public void onNeutral() { }
        public void onNegative() { }
        public void onPositive() { }
    }
}
