/*
 * Shows a pack purchase dialog built from Bundle arguments: a banner image, the pack's display
 * name as header, an optional message and up to three buttons. Builder starts the Bundle with the
 * pack id. onCreateDialog reads the arguments back, resolving each text from either a literal
 * string or a string resource id. A button is shown only when its text resolves to something
 * non-empty, and every button just dismisses the dialog. show adds the fragment through the
 * activity's support fragment manager.
 */
package com.ixlevia.photostudio.visual.components;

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

import model.ImageCacheKey;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.data.ContentItem;

import app.context.StudioLib;
import com.ixlevia.posters.R;

public class BuyPackDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys. Each text has a literal-string key and a resource-id key, and getArgString
     * reads them in that order.
     */
    private static final String ARGUMENT_PACK_ID = "ARGUMENT_PACK_ID";
    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
    private static final String ARGUMENT_POSITIVE_TEXT = "ARGUMENT_POSITIVE_TEXT";
    private static final String ARGUMENT_NEGATIVE_TEXT = "ARGUMENT_NEGATIVE_TEXT";
    private static final String ARGUMENT_NEUTRAL_TEXT = "ARGUMENT_NEUTRAL_TEXT";
    private static final String ARGUMENT_POSITIVE_TEXT_ID = "ARGUMENT_POSITIVE_TEXT_ID";
    private static final String ARGUMENT_NEGATIVE_TEXT_ID = "ARGUMENT_NEGATIVE_TEXT_ID";
    private static final String ARGUMENT_NEUTRAL_TEXT_ID = "ARGUMENT_NEUTRAL_TEXT_ID";
    private static final String ARGUMENT_POSITIVE_BTN_ICON = "ARGUMENT_POSITIVE_BTN_ICON";
    private static final String ARGUMENT_NEGATIVE_BTN_ICON = "ARGUMENT_NEGATIVE_BTN_ICON";
    private static final String ARGUMENT_NEUTRAL_BTN_ICON = "ARGUMENT_NEUTRAL_BTN_ICON";
    private static final String ARGUMENT_CUSTOM_BANNER_RES_ID = "ARGUMENT_CUSTOM_BANNER_RES_ID";

    private ImageView banner;
    private ButtonsListener listener;

    public static Builder newBuilder(int packId) {
        return new Builder(packId);
    }

    /**
     * A non-empty literal wins; otherwise a positive resource id is looked up. With neither, the
     * empty or null literal comes back and callers treat it as absent. For example, with no
     * ARGUMENT_MESSAGE and ARGUMENT_MESSAGE_ID set to a string id, the result is that resource's
     * text. The fragment must have arguments.
     */
    private String getArgString(String argTextKey, String argTextIdKey) {
        String text = getArguments().getString(argTextKey);
        if (TextUtils.isEmpty(text)) {
            int textId = getArguments().getInt(argTextIdKey);
            if (textId > 0) {
                text = getResources().getString(textId);
            }
        }
        return text;
    }

    public static class ButtonsListener {
    }

    public static class Builder {
        /**
         * Package-visible Bundle meant as the fragment arguments; it always holds the pack id.
         */
        Bundle arguments;

        Builder(int packId) {
            arguments = new Bundle();
            arguments.putInt(ARGUMENT_PACK_ID, packId);
        }
    }

    public BuyPackDialog setButtonsListener(ButtonsListener listener) {
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title area, since the inflated layout carries its own header.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int packId = getArguments().getInt(ARGUMENT_PACK_ID);

        String message = getArgString(ARGUMENT_MESSAGE, ARGUMENT_MESSAGE_ID);
        String positiveButtonText = getArgString(ARGUMENT_POSITIVE_TEXT, ARGUMENT_POSITIVE_TEXT_ID);
        String negativeButtonText = getArgString(ARGUMENT_NEGATIVE_TEXT, ARGUMENT_NEGATIVE_TEXT_ID);
        String neutralButtonText = getArgString(ARGUMENT_NEUTRAL_TEXT, ARGUMENT_NEUTRAL_TEXT_ID);
        int positiveDrawableRes = getArguments().getInt(ARGUMENT_POSITIVE_BTN_ICON);
        int negativeDrawableRes = getArguments().getInt(ARGUMENT_NEGATIVE_BTN_ICON);
        int neutralDrawableRes = getArguments().getInt(ARGUMENT_NEUTRAL_BTN_ICON);

        View view = View.inflate(getContext(), R.layout.buy_pack_dialog, null);
        banner = view.findViewById(R.id.banner);
        TextView header = view.findViewById(R.id.header);
        TextView dialogMessage = view.findViewById(R.id.message);
        
        // -1 is the default when no custom banner was given, so only a positive id replaces the
        // pack image.
        int customBannerId = getArguments().getInt(ARGUMENT_CUSTOM_BANNER_RES_ID, -1);
        if (customBannerId > 0) {
            banner.setImageResource(customBannerId);
        } else {
            // The pack image is loaded by Glide with a cache key of the pack id and that pack's
            // API path, then centre-cropped into the banner.
            ContentItem pack = StudioLib.getPacksStore().getPack(packId);
            Glide.with(view.getContext())
                    .load(new ImageCacheKey(String.valueOf(packId), StudioLib.getApiClient().getPackPath(pack)))
                    .apply(RequestOptions.centerCropTransform())
                    .into(banner);
        }
        
        String packName = StudioLib.getPacksStore().getPackDisplayName(packId);
        // With no display name, the whole header layout is hidden, not just the text.
        if (!TextUtils.isEmpty(packName)) {
            header.setText(packName);
        } else {
            view.findViewById(R.id.header_layout).setVisibility(View.GONE);
        }

        // Without a message, the layout's own text stays.
        if (!TextUtils.isEmpty(message)) {
            dialogMessage.setText(message);
        }

        // Buttons are shown only when they have text. An icon id of 0, the default for a missing
        // key, keeps the layout's image.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            ImageButton positiveButton = view.findViewById(R.id.positive_button);
            positiveButton.setText(positiveButtonText);
            positiveButton.setOnClickListener(this);
            positiveButton.setVisibility(View.VISIBLE);

            if (positiveDrawableRes > 0) {
                positiveButton.setImageResource(positiveDrawableRes);
            }
        }

        if (!TextUtils.isEmpty(negativeButtonText)) {
            ImageButton negativeButton = view.findViewById(R.id.negative_button);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(this);
            negativeButton.setVisibility(View.VISIBLE);

            if (negativeDrawableRes > 0) {
                negativeButton.setImageResource(negativeDrawableRes);
            }
        }

        if (!TextUtils.isEmpty(neutralButtonText)) {
            ImageButton neutralButton = view.findViewById(R.id.neutral_button);
            neutralButton.setText(neutralButtonText);
            neutralButton.setOnClickListener(this);
            neutralButton.setVisibility(View.VISIBLE);

            if (neutralDrawableRes > 0) {
                neutralButton.setImageResource(neutralDrawableRes);
            }
        }

        AlertDialog.Builder alertBuilder;
        alertBuilder = new AlertDialog.Builder(getActivity());
        // The AlertDialog wraps the inflated view and has no title of its own.
        alertBuilder.setTitle(null);
        alertBuilder.setView(view);

        return alertBuilder.create();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All three buttons only dismiss. dismissAllowingStateLoss avoids the exception that
        // dismiss throws once state has been saved.
        if (id == R.id.neutral_button) {
            dismissAllowingStateLoss();
        } else if (id == R.id.negative_button) {
            dismissAllowingStateLoss();
        } else if (id == R.id.positive_button) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The activity must be an AppCompatActivity; any exception, including a failed cast, is
     * swallowed and show then does nothing. The fragment is added with the class's simple name as
     * its tag, and commitAllowingStateLoss lets the add commit even after state has been saved.
     * Locking on the class object serializes concurrent show calls.
     */
    public void show(Activity activity) {
        synchronized (BuyPackDialog.class) {
            try {
                String name = BuyPackDialog.class.getSimpleName();
                ((AppCompatActivity) activity).getSupportFragmentManager()
                        .beginTransaction()
                        .add(this, name)
                        .commitAllowingStateLoss();
            } catch (Exception ignored) {}
        }
    }
}
