/*
 * Keeps a lazily created, shared catalog of speech-bubble graphics. The constructor calls init,
 * which scans the raw resources bubble_01 to bubble_48 and their _mask pairs, resolves their
 * identifiers, and stores one SvgBubble per zero-based id in a hashtable. Callers reach the
 * catalog through getInstance, then read a single bubble by id or get all bubbles as an id-sorted
 * Vector. The static URI helpers build android.resource URIs from the same naming scheme and do
 * not touch the catalog.
 */
package com.ixlevia.photostudio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;

import androidx.annotation.Nullable;

import app.context.StudioLib;
import logging.Logger;

import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.Miniature;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class BubbleStore {
    private Hashtable<Integer, SvgBubble> bubbles = new Hashtable<Integer, SvgBubble>();
    private static BubbleStore instance;

    /**
     * Ids are zero-based but resource names are one-based and padded to two digits, so id 0 maps
     * to raw/bubble_01 and id 9 to raw/bubble_10.
     */
    public static Uri getBubbleUri(int bubbleId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + StudioLib.getAppContext().getPackageName() + "/raw/" 
                + String.format(Locale.US, "bubble_%1$02d", bubbleId + 1));
    }
    
    /**
     * Uses the same id-to-name rule as getBubbleUri with a _mask suffix, so id 0 maps to
     * raw/bubble_01_mask.
     */
    public static Uri getBubbleMaskUri(int bubbleId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + StudioLib.getAppContext().getPackageName() + "/raw/" 
                + String.format(Locale.US, "bubble_%1$02d_mask", bubbleId + 1));
    }
    
    /**
     * Ids 0 to 17 get black text and every id from 18 up gets white.
     */
    public static int getBubbleTextColor(int id) {
        return (id < 18) ? Color.BLACK : Color.WHITE;
    }

    public static BubbleStore getInstance() {
        if (instance == null) {
            instance = new BubbleStore();
        }
        
        return instance;
    }

    /**
     * Protected, so a subclass can override init to change what the catalog is filled with.
     */
    protected BubbleStore() {
        init();
    }

    private void loadBubbles() {
        Context context = StudioLib.getAppContext();

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // Builds ids 0 to 47, which match resource names bubble_01 to bubble_48.
        for (int bubbleId = 0; bubbleId < 48; bubbleId++) {
            int resId = bubbleId + 1;
            String res = String.format(Locale.US, "bubble_%1$02d", resId);
            String mask = String.format(Locale.US, "bubble_%1$02d_mask", resId);

            int res0 = resources.getIdentifier(res, "raw", packageName);
            int res1 = resources.getIdentifier(mask, "raw", packageName);

            // getIdentifier returns 0 for a missing resource; the error is only logged, and the
            // bubble is still added below with identifier 0.
            if (res0 == 0) {
                Logger.error(new Resources.NotFoundException(), "addTemplatePack0, bubbleId %s, resId %s, res %s", bubbleId, resId, res);
            }

            if (res1 == 0) {
                Logger.error(new Resources.NotFoundException(), "addTemplatePack0, bubbleId %s, maskId %s, mask %s", bubbleId, resId, mask);
            }

            SvgBubble bubble = new SvgBubble(bubbleId, 0, res0, res1);
            addBubble(bubble);
        }
    }
    
    protected void addBubble(SvgBubble bubble) {
        // The first bubble registered under an id wins, and later duplicates are ignored.
        if (!bubbles.containsKey(bubble.getId())) {
            bubbles.put(bubble.getId(), bubble);
        }
    }

    /**
     * Returns the list of svg bubbles.
     */
    public Vector<Miniature> getBubbles() {
        Comparator<Miniature> comparator = new Comparator<Miniature>() {
            @Override
            public int compare(Miniature lhs, Miniature rhs) {
                // Sorts by ascending id; for example, ids 5 and 12 give -7, so 5 comes first.
                return lhs.getId() - rhs.getId();
            }
        };
        // Hashtable enumeration order is unspecified, so a fresh Vector is filled and sorted on
        // every call.
        Vector<Miniature> vector = new Vector<Miniature>();
        Enumeration<SvgBubble> e = bubbles.elements();

        while (e.hasMoreElements()) {
            vector.addElement(e.nextElement());
        }
        
        Collections.sort(vector, comparator);
        return vector;
    }

    /**
     * Returns bubble object.
     * 
     * @param id
     *            identifier of bubble
     */
    @Nullable
    public SvgBubble getBubble(int id) {
        // Returns null for any id that was never added, such as 48 or a negative id.
        return bubbles.get(id);
    }
    
    protected void init() {
        loadBubbles();
    }
}
