/*
 * Shows a dialog offering a content pack. A Builder collects the pack id, message, banner resource
 * and up to three two-line button texts into the arguments bundle. The caller then adds a
 * ButtonsListener and calls show. onCreateDialog reads those arguments back to fill the layout,
 * load the banner and reveal the configured buttons. Each button click calls the matching listener
 * method and dismisses. The listener lives only in a field, so a re-created instance closes itself
 * in onCreate.
 */
package com.ixlevia.posters.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.visual.components.BuyPackDialog;
import com.ixlevia.photostudio.visual.components.TwoLinesButton;
import com.ixlevia.posters.R;
import app.context.StudioLib;

public class BuyStyleDialog extends DialogFragment implements View.OnClickListener {

    /**
     * These keys are shared by Builder, which writes them, and onCreateDialog, which reads them.
     */
    private static final String ARGUMENT_PACK_ID = "ARGUMENT_PACK_ID";
    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_POSITIVE_TOP_TEXT = "ARGUMENT_POSITIVE_TOP_TEXT";
    private static final String ARGUMENT_NEGATIVE_TOP_TEXT = "ARGUMENT_NEGATIVE_TOP_TEXT";
    private static final String ARGUMENT_NEUTRAL_TOP_TEXT = "ARGUMENT_NEUTRAL_TOP_TEXT";
    private static final String ARGUMENT_POSITIVE_BOTTOM_TEXT = "ARGUMENT_POSITIVE_BOTTOM_TEXT";
    private static final String ARGUMENT_NEGATIVE_BOTTOM_TEXT = "ARGUMENT_NEGATIVE_BOTTOM_TEXT";
    private static final String ARGUMENT_NEUTRAL_BOTTOM_TEXT = "ARGUMENT_NEUTRAL_BOTTOM_TEXT";
    private static final String ARGUMENT_CUSTOM_BANNER_RES_ID = "ARGUMENT_CUSTOM_BANNER_RES_ID";

    /**
     * onClick calls the method matching the button pressed, and only when a listener has been set.
     */
    public static class ButtonsListener {
        public void onPositiveClick() {
            throw null;
        }

        public void onNeutralClick() {
            throw null;
        }

        public void onNegativeClick() {
            throw null;
        }
    }

    /**
     * A plain field, not an argument, so it is null after the fragment is re-created. In that case
     * onCreate closes the dialog.
     */
    private ButtonsListener listener;

    /**
     * Returns null for a key the Builder never set, for example an unconfigured button.
     */
    private String getArgString(String key) {
        return getArguments().getString(key);
    }

    /**
     * Accumulates arguments for build. Each setter returns the builder for chaining, and calling a
     * setter again overwrites the earlier value.
     */
    public static class Builder {
        
        Bundle args;

        /**
         * Package-private, so outside this package newBuilder is the way to create one.
         */
        Builder(int packId) {
            args = new Bundle();
            args.putInt(ARGUMENT_PACK_ID, packId);
        }

        public BuyStyleDialog build() {
            BuyStyleDialog fragment = new BuyStyleDialog();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Only a positive id is used. Otherwise onCreateDialog falls back to the pack preview.
         */
        public Builder setCustomBannerResId(int resId) {
            args.putInt(ARGUMENT_CUSTOM_BANNER_RES_ID, resId);
            return this;
        }

        /**
         * Both lines are stored together. The button is shown only when topText is non-empty.
         */
        public Builder setNegativeButton(@NonNull String topText, @NonNull String bottomText) {
            args.putString(ARGUMENT_NEGATIVE_TOP_TEXT, topText);
            args.putString(ARGUMENT_NEGATIVE_BOTTOM_TEXT, bottomText);
            return this;
        }

        public Builder setMessage(@NonNull String text) {
            args.putString(ARGUMENT_MESSAGE, text);
            return this;
        }

        public Builder setNeutralButton(@NonNull String topText, @NonNull String bottomText) {
            args.putString(ARGUMENT_NEUTRAL_TOP_TEXT, topText);
            args.putString(ARGUMENT_NEUTRAL_BOTTOM_TEXT, bottomText);
            return this;
        }

        public Builder setPositiveButton(@NonNull String topText, @NonNull String bottomText) {
            args.putString(ARGUMENT_POSITIVE_TOP_TEXT, topText);
            args.putString(ARGUMENT_POSITIVE_BOTTOM_TEXT, bottomText);
            return this;
        }
    }

    public static Builder newBuilder(int packId) {
        return new Builder(packId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Recreated by the system, the dialog has no listener: it closes rather than show buttons
        // that do nothing.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Fills both lines, routes clicks to this fragment's onClick and makes the button visible.
     */
    private void setupButton(View root, int id, String topText, String bottomText) {
        TwoLinesButton btn = root.findViewById(id);
        btn.setTopText(topText);
        btn.setBottomText(bottomText);
        btn.setOnClickListener(this);
        btn.setVisibility(View.VISIBLE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int packId = getArguments().getInt(ARGUMENT_PACK_ID);
        String message = getArgString(ARGUMENT_MESSAGE);
        String positiveTopText = getArgString(ARGUMENT_POSITIVE_TOP_TEXT);
        String negativeTopText = getArgString(ARGUMENT_NEGATIVE_TOP_TEXT);
        String neutralTopText = getArgString(ARGUMENT_NEUTRAL_TOP_TEXT);
        String positiveBottomText = getArgString(ARGUMENT_POSITIVE_BOTTOM_TEXT);
        String negativeBottomText = getArgString(ARGUMENT_NEGATIVE_BOTTOM_TEXT);
        String neutralBottomText = getArgString(ARGUMENT_NEUTRAL_BOTTOM_TEXT);

        View contentView = View.inflate(getContext(), R.layout.buy_pack_dialog, null);
        ImageView banner = contentView.findViewById(R.id.pack_banner);
        TextView name = contentView.findViewById(R.id.pack_name);
        TextView description = contentView.findViewById(R.id.pack_description);

        // The -1 default means an unset banner id takes the else branch.
        int customBannerResId = getArguments().getInt(ARGUMENT_CUSTOM_BANNER_RES_ID, -1);
        if (customBannerResId > 0) {
            banner.setImageResource(customBannerResId);
        } else {
            // Loads the pack's preview from the path the API client gives, tinted by the pack's
            // preview background color. Animation and disk caching are turned off.
            final ContentItem contentItem = StudioLib.getPacksStore().getPack(packId);
            Glide.with(contentView.getContext())
                    .load(StudioLib.getApiClient().getFolderPath(contentItem, ""))
                    .apply(new RequestOptions().dontAnimate()
                            .dontTransform()
                            .transform(BitmapUtils.createTransformation(contentView.getContext(),
                                    contentItem.getPreviewBgColor()))
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(banner);
        }

        String packName = StudioLib.getPacksStore().getPackDisplayName(packId);

        // Hides the name row when the store has no name or just returns the id, e.g. pack 12 named
        // "12".
        if (TextUtils.isEmpty(packName) || packName.equals(String.valueOf(packId))) {
            contentView.findViewById(R.id.pack_name_container).setVisibility(View.GONE);
        } else {
            name.setText(packName);
        }

        // An empty message leaves the description view as the layout defines it.
        if (!TextUtils.isEmpty(message)) {
            description.setText(message);
        }

        // A button with no top text is never set up, so it gets no click handler from this
        // fragment.
        if (!TextUtils.isEmpty(positiveTopText)) {
            setupButton(contentView, R.id.positive_btn, positiveTopText, positiveBottomText);
        }

        if (!TextUtils.isEmpty(negativeTopText)) {
            setupButton(contentView, R.id.negative_btn, negativeTopText, negativeBottomText);
        }

        if (!TextUtils.isEmpty(neutralTopText)) {
            setupButton(contentView, R.id.neutral_btn, neutralTopText, neutralBottomText);
        }

        // A null title here, together with STYLE_NO_TITLE in onCreate, leaves the dialog without a
        // title bar.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses with state loss allowed, so a click is not lost when it arrives
        // after the state has been saved.
        int id = v.getId();
        if (id == R.id.neutral_btn) {
            if (listener != null) {
                listener.onNeutralClick();
            }

            dismissAllowingStateLoss();
            return;
        }

        if (id == R.id.negative_btn) {
            if (listener != null) {
                listener.onNegativeClick();
            }

            dismissAllowingStateLoss();
            return;
        }

        if (id == R.id.positive_btn) {
            if (listener != null) {
                listener.onPositiveClick();
            }

            dismissAllowingStateLoss();
        }
    }

    /**
     * Call this before show: the listener is not saved in the arguments, so onCreate sees it only
     * if it is set on this instance first.
     */
    public BuyStyleDialog setButtonsListener(ButtonsListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * act must be an AppCompatActivity. A failed cast or any other exception is swallowed, and the
     * dialog then does not appear. Additions are serialised on the BuyPackDialog class and tagged
     * with its simple name.
     */
    public void show(final Activity act) {
        synchronized (BuyPackDialog.class) {
            try {
                String tag = BuyPackDialog.class.getSimpleName();
                FragmentTransaction ft = ((AppCompatActivity) act).getSupportFragmentManager().beginTransaction();
                ft.add(this, tag).commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }
}
