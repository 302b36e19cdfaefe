/*
 * Describes a cookie template: an id, name and path, placement flags and margins, an image source,
 * two SvgCookies layers, and an ordered list of bitmap layers that each carry a Porter-Duff blend
 * mode. Layers are appended through addLayer and read back by index, and an index out of range
 * gives null instead of throwing.
 */
package com.ixlevia.photostudio.data.cookies;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.CompositeId;

import java.util.ArrayList;
import java.util.List;

import svg.ImageSource;

public class CookieTemplate {
    
    /**
     * One bitmap layer of the template; the constructor without a name gives it an empty one.
     */
    public static class CookieLayer {
        
        public String name;
        public Bitmap bitmap;
        public PorterDuff.Mode mode;
        public PorterDuffXfermode xfermode;

        public CookieLayer(Bitmap bitmap, PorterDuff.Mode mode) {
            this("", bitmap, mode);
        }

        public CookieLayer(@NonNull String name, Bitmap bitmap, PorterDuff.Mode mode) {
            this.name = name;
            this.bitmap = bitmap;
            this.mode = mode;

            // With a null mode the xfermode stays null, so code that sets it on a Paint has to
            // check for that.
            if (mode != null) {
                xfermode = new PorterDuffXfermode(mode);
            }
        }
    }

    public int id;
    public String name;
    public String path;
    public CompositeId compositeId;

    public boolean flipped;
    public int layerIndex;
    public ImageSource picture;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;
    public SvgCookies svgLayer;
    public SvgCookies svgOverlay;

    private final List<CookieLayer> layers = new ArrayList<>();
    
    public CookieTemplate(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
        // The composite id pairs the given id with System.nanoTime() read at construction.
        compositeId = new CompositeId(id, System.nanoTime());
    }

    public void addLayer(CookieLayer layer) {
        layers.add(layer);
    }
    
    @Nullable
    public Bitmap getLayerBitmap(int layer) {
        // Any index outside 0 to size-1 gives null; with two layers added, index 2 or -1 returns
        // null.
        return layers.isEmpty() || layer < 0 || layer >= layers.size() ? null : layers.get(layer).bitmap;
    }
    
    @Nullable
    public CookieLayer getLayer(int layer) {
        return layers.isEmpty() || layer < 0 || layer >= layers.size() ? null : layers.get(layer);
    }
    
    /**
     * Returns the internal list itself, so adding or removing through it changes this template's
     * layers.
     */
    public List<CookieLayer> getLayers() {
        return layers;
    }
}
