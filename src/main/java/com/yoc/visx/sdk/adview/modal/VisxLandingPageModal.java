/*
 * Opens the intent's URL in a WebView with JavaScript and DOM storage enabled, with a bottom bar
 * of back, forward, reload and close buttons. Each button is a NavButton whose isActive decides
 * whether a touch shows a pressed tint. setButtonIcon sizes each button to an equal share of the
 * bar and loads an icon chosen by screen density. onCreate builds the web view and layout and sets
 * the content view, and only then adds the navigation bar, whose id search needs that content
 * view.
 */
package com.yoc.visx.sdk.adview.modal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import matcher.ClickUrlMatcher;

import ad.modal.LandingPageWebViewClient;

public class VisxLandingPageModal extends Activity {

    @SuppressLint("AppCompatCustomView")
    public abstract static class NavButton extends ImageButton {
        public NavButton(final Context context) {
            super(context); }

        public abstract boolean isActive();
    }

    public static final int NO_FLAGS = 0;

    public RelativeLayout rootLayout;

    public WebView webView;

    private void onBackClicked(final View view) {
        webView.goBack();
    }

    private void onForwardClicked(final View view) {
        webView.goForward();
    }

    private void onReloadClicked(final View view) {
        webView.reload();
    }

    private void onCloseClicked(final View view) {
        finish();
    }

    public static Intent createIntent(final Context packageContext, final String url) {
        Intent intent = new Intent(packageContext, VisxLandingPageModal.class);
        intent.putExtra("url_key", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void addNavigationBar() {
        rootLayout.setBackgroundColor(Color.WHITE);
        LinearLayout navigationLayout = new LinearLayout(this);
        // Start at a random id and count up until it is unused.
        int randomId;
        // Counts up from a random int until findViewById finds no view with that id, so the bar's
        // id matches no existing view.
        for (randomId = new Random().nextInt(); findViewById(randomId) != null; randomId++) {
        }
        navigationLayout.setId(randomId);
        navigationLayout.setBackgroundColor(Color.WHITE);
        navigationLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom of the root layout; added after the web view, it is drawn over it.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        navigationLayout.setLayoutParams(layoutParams);

        final NavButton backNavButton = new NavButton(this) {
            @Override
            public boolean isActive() { return webView.canGoBack(); }
        };
        final NavButton forwardNavButton = new NavButton(this) {
            @Override
            public boolean isActive() { return webView.canGoForward(); }
        };
        final NavButton reloadNavButton = new NavButton(this) {
            @Override
            public boolean isActive() { return true; }
        };
        final NavButton cancelNavButton = new NavButton(this) {
            @Override
            public boolean isActive() { return true; }
        };

        backNavButton.setOnClickListener(this::onBackClicked);
        forwardNavButton.setOnClickListener(this::onForwardClicked);
        reloadNavButton.setOnClickListener(this::onReloadClicked);
        cancelNavButton.setOnClickListener(this::onCloseClicked);

        setButtonIcon(backNavButton, "ic_menu_back", this);
        setButtonIcon(forwardNavButton, "ic_menu_forward", this);
        setButtonIcon(reloadNavButton, "ic_menu_refresh", this);
        setButtonIcon(cancelNavButton, "ic_menu_close_clear_cancel", this);

        navigationLayout.addView(backNavButton);
        navigationLayout.addView(forwardNavButton);
        navigationLayout.addView(reloadNavButton);
        navigationLayout.addView(cancelNavButton);

        rootLayout.addView(navigationLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setButtonIcon(final ImageButton button, String filename, final Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;

        final int w = (int) (32 * scale);
        final int h = (int) (40 * scale);
        // A transparent background leaves only the touch tint set below visible.
        button.setBackgroundColor(0x00000000);
        // Width 0 with weight 1 gives each of the four buttons an equal share of the bar, at a
        // height of 40 dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, h);
        layoutParams.weight = 1;
        button.setLayoutParams(layoutParams);
        // Returns false so the touch still reaches the click listener. A view that is not a
        // NavButton throws ClassCastException, which is swallowed, so it gets no tint.
        button.setOnTouchListener((view, motionEvent) -> {
            try {
                NavButton navButton = ((NavButton) view);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (navButton.isActive()) {
                        view.setBackgroundColor(0x22000000);
                    }
                } else if ((motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) ||
                        (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
                    view.setBackgroundColor(0x00000000);
                }
            } catch (ClassCastException cce) {
                // nothing to do
            }
            return false;
        });

        // Chosen from the 32 dp width in pixels. Density 1 gives 32 and "_mdpi.png", 1.5 gives 48
        // and "_hdpi.png", and 2 gives 64 and "_xhdpi.png".
        final String fileSuffix = w <= 32 ? "_mdpi.png" : (w <= 48 ? "_hdpi.png" : "_xhdpi.png");

        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();

        // Prefer a bundled icon for the density, else the drawable of that name.
        if (filename.length() > 0) {
            // Looks for a Java resource named filename plus suffix through ClickUrlMatcher's class
            // loader, for example "ic_menu_back_hdpi.png".
            ClassLoader classLoader = ClickUrlMatcher.class.getClassLoader();
            InputStream stream = classLoader.getResourceAsStream(filename + fileSuffix);

            if (stream != null) {
                Bitmap bm;
                try {
                    bm = BitmapFactory.decodeStream(stream);
                } finally {
                    // The stream is closed even if decoding throws; a failed close is ignored.
                    try {
                        stream.close();
                    } catch (IOException ioe) {
                        // nothing to do
                    }
                }
                button.setImageBitmap(bm);
            } else {
                // Fallback: an Android drawable with the bare filename, looked up by name in the
                // app's package.
                int resid = resources.getIdentifier(filename, "drawable", packageName);
                Bitmap bitmap = BitmapFactory.decodeResource(resources, resid);
                button.setImageBitmap(bitmap);
            }
        } else {
            // An empty filename is rejected, since no resource can be named from it.
            throw new IllegalArgumentException("No filename specified");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Remove all views from the root layout.
        rootLayout.removeAllViews();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new RelativeLayout(this);
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Requests focus for the web view even while the device is in touch mode.
        webView.requestFocusFromTouch();
        webView.setWebChromeClient(new WebChromeClient());

        // Stays empty unless a "url_key" extra is found; without one the activity finishes.
        String uri = "";
        if ((getIntent() != null) && (getIntent().getExtras() != null) &&
            (getIntent().getExtras().getString("url_key") != null)) {
            uri = getIntent().getExtras().getString("url_key");
        } else {
            finish();
        }

        webView.loadUrl(uri);

        webView.setWebViewClient(new LandingPageWebViewClient());
        rootLayout.addView(webView);
        rootLayout.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        );

        setContentView(rootLayout);

        // Called after setContentView so the id search in addNavigationBar looks at the real
        // content view.
        addNavigationBar();
    }
}
