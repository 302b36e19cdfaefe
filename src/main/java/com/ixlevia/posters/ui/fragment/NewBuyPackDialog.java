/*
 * Shows a dialog that offers to buy one pack, chosen by id, or to open the subscription flow
 * instead. A Builder puts the pack id and an optional message into the fragment arguments.
 * onCreateDialog reads them, fills in the banner, name and description, sets up two buttons and
 * starts a background price lookup. A tap in onClick starts either the purchase or the
 * subscription action and then dismisses the dialog. A successful purchase reports back through
 * the callback given to setListener, and onDismiss frees the banner bitmap when it came from the
 * preview cache.
 */
package com.ixlevia.posters.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.photostudio.billing.base.BillingManager;
import com.ixlevia.photostudio.billing.db.BillingDatabase;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.ImagePreviewCache;
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment;
import com.ixlevia.photostudio.visual.components.TwoLinesButton;
import com.ixlevia.photostudio.visual.components.ComponentListener;
import com.ixlevia.posters.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.billing.BillingProvider;

import app.context.StudioLib;

import com.bumptech.glide.request.target.Target;

public class NewBuyPackDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys shared by the Builder, getMessage and onCreateDialog; a key that was never
     * written reads back as null for strings and 0 or the given default for ints.
     */
    private static final String ARGUMENT_PACK_ID = "ARGUMENT_PACK_ID";
    private static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_CUSTOM_BANNER_RES_ID = "ARGUMENT_CUSTOM_BANNER_RES_ID";

    /**
     * May be null; purchaseItem and showSubscriptionDialog read it when they run, so they use
     * whatever was set last.
     */
    private ComponentListener.ComponentCallback listener;
    /**
     * Set from the arguments at the start of onCreateDialog; purchaseItem and setPrice use it, so
     * it must be set before they run.
     */
    private int packId;
    private ImageView banner;
    /**
     * True only when the banner bitmap came straight from ImagePreviewCache, which tells onDismiss
     * to free it.
     */
    private boolean isBannerFromCache;


    /**
     * Collects dialog arguments; its constructor is package-private, so code in other packages has
     * to go through newBuilder.
     */
    public static class Builder {

        private android.os.Bundle arguments = new android.os.Bundle();

        Builder(int packId) {
            arguments.putInt(ARGUMENT_PACK_ID, packId);
        }

        /**
         * Set the message.
         */
        public Builder setMessage(@NonNull String message) {
            arguments.putString(ARGUMENT_MESSAGE, message);
            return this;
        }

        /**
         * Each call creates a new dialog, and that dialog receives this builder's Bundle object as
         * its arguments.
         */
        public NewBuyPackDialog build() {
            NewBuyPackDialog fragment = new NewBuyPackDialog();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    public static Builder newBuilder(int packId) {
        return new Builder(packId);
    }

    /**
     * A non-empty literal message wins. Otherwise a positive resource id is resolved. An id of 0,
     * which is also what a missing key returns, leaves the message null or empty, and
     * onCreateDialog then keeps the layout's own description.
     */
    private String getMessage() {
        String message = getArguments().getString(ARGUMENT_MESSAGE);
        if (TextUtils.isEmpty(message)) {
            int messageId = getArguments().getInt(ARGUMENT_MESSAGE_ID);
            if (messageId > 0) {
                message = getString(messageId);
            }
        }

        return message;
    }

    private void purchaseItem() {
        // Returns quietly if the store has no pack for this id, or if the host activity is not a
        // BillingProvider.
        final ContentItem item = StudioLib.getPacksStore().getPack(packId);
        if (item == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof BillingProvider) {
            final ProgressDialogFragment progressDialog = new ProgressDialogFragment();
            // The progress dialog stays up until the billing manager reports a connection or a
            // disconnection; the purchase itself starts only inside onConnected.
            progressDialog.show(activity);

            final BillingManager billingManager = ((BillingProvider) getActivity()).getBillingManager();
            billingManager.setConnectionListener(new BillingManager.ConnectionListener() {
                @Override
                public void onDisconnected() {
                    progressDialog.dismissAllowingStateLoss();
                }

                @Override
                public void onConnected() {
                    // The progress dialog is closed half a second later on the main thread, while
                    // the purchase below starts right away.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismissAllowingStateLoss();
                        }
                    }, 500);

                    // The listener removes itself in both onStarted and onComplete, so it never
                    // stays registered after its first callback.
                    BillingManager.PurchaseListener purchaseListener = new BillingManager.PurchaseListener() {
                        @Override
                        public void onStarted() {
                            billingManager.removePurchaseListener(this);
                        }

                        @Override
                        public void onComplete(@NonNull List<String> purchases, boolean success) {
                            // onProceed is called only when the purchase succeeds and a listener
                            // is set at that moment.
                            if (success && listener != null) {
                                listener.onProceed();
                            }
                            billingManager.removePurchaseListener(this);
                        }
                    };
                    // The listener is registered before purchaseItem is called, so callbacks
                    // raised by that call can reach it.
                    billingManager.addPurchaseListener(purchaseListener);
                    billingManager.purchaseItem(item.getSku());
                }
            });
        }
    }

    /**
     * Runs the database price lookup on a new single-thread executor to keep it off the main
     * thread. It then posts "buy_now + price" to btn_1 on the UI thread. Because this finishes
     * after setupButton has set the plain buy_now label, the price text replaces that label.
     */
    private void setPrice(View root) {
        TwoLinesButton button = root.findViewById(R.id.btn_1);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            final BillingDatabase database = BillingDatabase.getInstance(requireActivity());
            final String sku = StudioLib.getPacksStore().getPack(packId).getSku();
            final String originalPrice = database.skuDetailsDao().getPrice(sku, "");
            requireActivity().runOnUiThread(() -> button.setTopText(getString(R.string.buy_now) + " " + originalPrice));
        });
    }

    /**
     * Fills both text lines, sends clicks to this dialog's onClick and makes the button visible.
     */
    private void setupButton(View root, int id, String topText, String bottomText) {
        final TwoLinesButton btn = root.findViewById(id);
        btn.setTopText(topText);
        btn.setBottomText(bottomText);
        btn.setOnClickListener(this);
        btn.setVisibility(View.VISIBLE);
    }

    private void showRewardedVideo() {
    }

    /**
     * Acts only when the host is a BillingProvider; it hands the activity, the activity again as
     * billing provider, and the current listener to the workspace view's purchase action.
     */
    private void showSubscriptionDialog() {
        if (getActivity() instanceof BillingProvider) {
            BillingProvider activity = (BillingProvider) getActivity();
            StudioLib.getWorkspaceView().onPurchaseAction(getActivity(), activity, listener);
        }
    }

    @Override
    public void onClick(View view) {
        // btn_1 buys the pack and btn_3 opens the subscription flow. Both then dismiss the dialog,
        // allowing state loss, and any other id is ignored.
        int id = view.getId();
        if (id == R.id.btn_1) {
            purchaseItem();
            dismissAllowingStateLoss();
        } else if (id == R.id.btn_3) {
            showSubscriptionDialog();
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 keeps the default dialog theme but drops the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read first, because the banner, name and price lookups below all depend on it.
        packId = getArguments().getInt(ARGUMENT_PACK_ID);
        String message = getMessage();
        View root = View.inflate(getContext(), R.layout.new_buy_pack_dialog, null);

        banner = root.findViewById(R.id.pack_banner);
        TextView name = root.findViewById(R.id.pack_name);
        TextView description = root.findViewById(R.id.pack_description);

        // A default of -1 means no custom banner; only a positive resource id uses it directly.
        int bannerResId = (getArguments().getInt(ARGUMENT_CUSTOM_BANNER_RES_ID, -1));
        if (bannerResId > 0) {
            banner.setImageResource(bannerResId);
        } else {
            String bannerUrl;
            // Packs 0 and 2 take their banner from the app assets; every other pack gets a folder
            // path from the API client.
            if (packId == 2 || packId == 0) {
                String path = StudioLib.getPacksStore().getPackUrl(packId);
                bannerUrl = "file:///android_asset/" + path;
            } else {
                ContentItem contentItem = StudioLib.getPacksStore().getPack(packId);
                bannerUrl = StudioLib.getApiClient().getFolderPath(contentItem, "");
            }

            // The cache is checked only for packs other than 0 and 2. For example, packId 5 with a
            // cached preview is shown at once and marked for freeing, while packId 2 always goes
            // through Glide with its asset URL.
            if (packId != 2 && packId != 0
                    && ImagePreviewCache.getInstance().containsPack(packId)) {
                isBannerFromCache = true;
                banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
                banner.setImageBitmap(ImagePreviewCache.getInstance().getPackBitmap(packId));
            } else {
                // Loads without animation, transformation or disk caching, and shows pic_empty
                // until the image arrives.
                Glide.with(root.getContext())
                        .load(bannerUrl)
                        .apply(new RequestOptions()
                                .dontAnimate()
                                .dontTransform()
                                .placeholder(R.drawable.pic_empty)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure in its default
                                // way.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // CENTER_CROP is switched on only once the real image is ready, so
                                // the placeholder keeps the layout's scale type; returning false
                                // lets Glide set the drawable itself.
                                banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                return false;
                            }
                        })
                        .into(banner);
            }
        }

        String packName = StudioLib.getPacksStore().getPackDisplayName(packId);
        // An empty display name hides the whole name container rather than showing a blank line.
        if (!TextUtils.isEmpty(packName)) {
            name.setText(packName);
        } else {
            root.findViewById(R.id.pack_name_container).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            description.setText(message);
        }

        // setPrice runs asynchronously, so the label set on the next line shows first and the
        // price text overwrites it later.
        setPrice(root);
        setupButton(root, R.id.btn_1, getString(R.string.buy_now), getString(R.string.unlock_it_forever));
        setupButton(root, R.id.btn_3, getString(R.string.subscription), getString(R.string.subscription_trial_message));

        // All content comes from the inflated view; the title is set to null explicitly.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setView(root);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Frees the bitmap only if it came from the cache and is still the banner's drawable;
        // images loaded by Glide or from resources are left alone.
        if (isBannerFromCache && banner != null && banner.getDrawable() instanceof BitmapDrawable) {
            HackBitmapFactory.free(((BitmapDrawable) banner.getDrawable()).getBitmap());
        }
    }

    public void setListener(ComponentListener.ComponentCallback listener) {
        this.listener = listener;
    }

    /**
     * Adds the dialog through a fragment transaction tagged with the class's simple name, allowing
     * state loss. The lock is on the class object. Any exception, including a ClassCastException
     * for a non-AppCompatActivity, is swallowed and no dialog is added. It returns this in every
     * case.
     */
    public NewBuyPackDialog show(Activity activity) {
        synchronized (NewBuyPackDialog.class) {
            try {
                String tag = NewBuyPackDialog.class.getSimpleName();
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                appCompatActivity.getSupportFragmentManager().beginTransaction().add(this, tag).commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        return this;
    }
}
