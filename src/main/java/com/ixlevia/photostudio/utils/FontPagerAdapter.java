package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.context.StudioLib;

/**
 * Base of the list preview loaders: previews are drawn on a background executor into bitmaps (by
 * view id) and handed to their views through the handler, which the subclass binds to the main
 * looper and which tells the listener (view id, position) once a preview is shown.
 */
public abstract class FontPagerAdapter {
    protected final Resources resources = StudioLib.getAppContext().getResources();
    protected final Map<Integer, Bitmap> bitmaps = new HashMap<>();
    protected final Set<Integer> pending = new HashSet<>();
    protected final Set<Integer> retrying = new HashSet<>();
    protected final Executor executor = Executors.newSingleThreadExecutor();
    protected Handler handler;
    protected IntPairCallback listener;
    /** The longer side of a preview, in pixels. */
    protected int size;
    protected Bitmap placeholder;

    public abstract void loadImage(ImageView imageView, int position, Bitmap src, boolean update);

    public void setMiniatureSize(int size) {
        this.size = size;
        placeholder = Bitmap.createBitmap(Math.max(size, 1), Math.max(size, 1), Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.LTGRAY);
    }

    public void setOnItemChangedListener(IntPairCallback listener) {
        this.listener = listener;
    }

    /** Hands the cached preview of viewId to its view on the handler's thread. */
    protected void postBitmap(ImageView imageView, int viewId, int position) {
        Message message = handler.obtainMessage(0, viewId, position, imageView);
        handler.sendMessage(message);
    }
}
