/*
 * Shows one tile for a downloadable content pack, with a preview image, a title, a progress view
 * and a background. The installed, downloading and percent fields hold the state, and refreshState
 * maps them onto the child views. A static map shared by every instance remembers each pack's
 * download progress by pack id and loses the entry once the pack installs. The ready flag is set
 * only at the end of the constructor, so the invalidate and setProgress overrides skip state work
 * until the child views exist.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.LoadingImageBackground;

import java.util.Hashtable;

import app.config.AppConfig;
import app.context.StudioLib;
import com.ixlevia.posters.R;

public class CustomAddOnElementView extends FrameLayout implements PackElement {
    /**
     * Serves as the key into the shared progress cache and as the id used to look up the pack's
     * display name.
     */
    private int packId = -1;
    private ImageView preview;
    private View background;
    private boolean installed;
    private boolean downloading;
    private TextView titleText;
    private PackProgressView progressView;
    private ContentItem pack;
    private int percent = 0;
    /**
     * Reduced modulo the number of LoadingImageBackground entries to pick the installed
     * background.
     */
    private int backgroundIndex;
    /**
     * Maps a pack id to {downloading flag, percent}. Every instance shares it, and the first
     * constructor creates it.
     */
    private static Hashtable<Integer, Integer[]> progressCache;
    private int backgroundColor;
    private RequestManager requestManager;
    private boolean ready;

    public CustomAddOnElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Static so an entry can be cleared without any view instance; nothing happens before the
     * first view is built.
     */
    public static void removeCachedProgress(int packId) {
        if (progressCache != null) {
            progressCache.remove(packId);
        }
    }

    public void setOptions(int options) {
    }

    @Override
    public int getOptions() {
        return 0;
    }

    private void applyProgress(int progress) {
        // Negative progress is clamped, so -5 becomes 0.
        percent = Math.max(progress, 0);

        // The installed flag is resynced from the pack first, so a pack that just finished
        // installing stops updating progress and leaves the cache.
        if (pack != null && installed != pack.isInstalled()) {
            setInstalled(pack.isInstalled());
        }

        if (!installed && downloading) {
            progressView.setProgress(percent);
            // This branch runs only while downloading, so 42% is stored as {1, 42}.
            Integer[] p = {downloading ? 1 : 0, Math.max(percent, 0)};
            progressCache.put(packId, p);
        }
    }

    private void setInstalled(boolean installed) {
        this.installed = installed;
        if (this.installed) {
            // Each installed pack leaves the shared cache, so its old progress is no longer kept.
            progressCache.remove(packId);
        }
    }

    public void refreshState() {
        if (pack != null && installed != pack.isInstalled()) {
            setInstalled(pack.isInstalled());
        }

        // A pack that is not installed shows the plain background colour, with the progress view
        // visible only while downloading. When AppConfig is enabled, the title shows the version
        // code instead of the downloading text.
        if (!installed) {
            if (downloading) {
                progressView.setVisibility(VISIBLE);
                if (AppConfig.isEnabled()) {
                    titleText.setText(AppConfig.getVersionCode());
                } else {
                    titleText.setText(R.string.downloadingText);
                }

                progressView.setProgress(percent);
            } else {
                progressView.setVisibility(INVISIBLE);
                titleText.setText(AppConfig.getVersionCode());
            }

            background.setBackgroundColor(backgroundColor);
        } else {
            progressView.setVisibility(INVISIBLE);
            titleText.setText(StudioLib.getPacksStore().getPackDisplayName(packId));
            // The index wraps around the background list, so index 7 with five backgrounds gives
            // entry 2.
            background.setBackgroundResource(LoadingImageBackground.ALL[backgroundIndex % LoadingImageBackground.ALL.length].getDrawableId());
        }
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public void setUninstallingState(boolean uninstalling) {
    }

    @Override
    public void setProgress(int progress) {
        // Progress that arrives before construction finishes is dropped, but a redraw is still
        // requested.
        if (ready) {
            applyProgress(progress);
        }
        // super.invalidate is called rather than this class's invalidate, so a progress tick does
        // not rerun refreshState.
        super.invalidate();
    }


    @Override
    public ContentItem getPack() {
        return pack;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public void invalidate() {
        // Every invalidate after construction, including the one from setDownloadingState,
        // rebuilds the views from state through refreshState.
        if (ready) {
            refreshState();
        }
        super.invalidate();
    }

    @Override
    public void setDownloadingState(boolean isDownloading) {
        downloading = isDownloading;
        invalidate();
    }

    public void setPreviewSize(int size) {
        // The cast needs the inflated layout to place the preview inside a RelativeLayout, or it
        // throws ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // The preview is square minus a fixed offset, so a size of 120 with an offset of 16 gives
        // 120 by 104.
        params.height = size - getResources().getDimensionPixelSize(R.dimen.previewOffset);
        params.width = size;
        preview.setLayoutParams(params);

        background.getLayoutParams().width = size;
    }

    public CustomAddOnElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The shared cache is created lazily by the first constructor that runs.
        if (progressCache == null) {
            progressCache = new Hashtable<>();
        }
        int layoutResId = R.layout.customAddOnElement;
        TypedArray a = null;

        if (attrs != null) {
            try {
                // An elementLayout attribute can swap in another layout, provided it has the same
                // child ids; the TypedArray is recycled in finally even if reading fails.
                a = context.obtainStyledAttributes(attrs, R.styleable.CustomAddOnElementView, defStyle, 0);
                layoutResId = a.getResourceId(R.styleable.CustomAddOnElementView_elementLayout, layoutResId);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        // Inflating into this view makes the children findable by id just below.
        inflate(getContext(), layoutResId, this);

        preview = findViewById(R.id.preview);
        preview.setScaleType(ImageView.ScaleType.CENTER);

        progressView = findViewById(R.id.progress);

        titleText = findViewById(R.id.title);
        titleText.setText(R.string.placeholderText);
        background = findViewById(R.id.background);
        backgroundColor = getResources().getColor(R.color.DEFAULT_BACKGROUND);
        background.setBackgroundColor(backgroundColor);
        setPreviewSize(StudioLib.getBottomBarHeight());

        requestManager = Glide.with(getContext());

        // Set last, so the overrides start refreshing state only when every child view field is
        // filled.
        ready = true;
    }
}
