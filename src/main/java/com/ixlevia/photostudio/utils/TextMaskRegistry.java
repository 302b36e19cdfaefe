/*
 * Keeps a lazily created single registry of text masks keyed by id. The constructor fills the map
 * by probing raw resources text_mask_00 through text_mask_15, falling back to a _tile variant.
 * getSortedMasks returns a new Vector of the masks ordered by id.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.IdentifiedItem;
import com.ixlevia.photostudio.data.TextMask;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Registry of all {@link com.ixlevia.photostudio.data.TextMask} found in raw resources.
 */
public class TextMaskRegistry {

    private Map<Integer, TextMask> masks;
	private static TextMaskRegistry instance;
	
	private TextMaskRegistry() {
        masks = new LinkedHashMap<>();
        init();
    }
	
	private void loadTextMasks() {
        // Index 0 is always added as non-tiled, whatever the resources hold. For later indexes, a
        // missing plain resource leads to a check for the _tile resource. For example, if
        // text_mask_03 is absent and text_mask_03_tile exists, this adds TextMask(3, true).
        for (int i = 0; i < 16; i++) {
            String res = String.valueOf(String.format(Locale.US, "text_mask_%1$02d", i));
            int id = CommonUtils.getResourceId(res, "raw");
            
            // try to load tiled masks
            if (i > 0 && id == 0) {
                res = String.valueOf(String.format(Locale.US, "text_mask_%1$02d_tile", i));
                id = CommonUtils.getResourceId(res, "raw");
                if (id != 0) {
                    addMask(new TextMask(i, true));
                }
            } else {
                addMask(new TextMask(i, false));
            }
        }
    }
	
	public static TextMaskRegistry getInstance() {
		if (instance == null)
			instance = new TextMaskRegistry();
		return instance;
	}

	/**
	 * Pads the id to two digits, so 3 gives text_mask_03, then tries the _tile name. It returns 0
	 * when neither resource is found.
	 */
	public static int getTextMaskResId(int id) {
		String res = String.valueOf(String.format(Locale.US, "text_mask_%1$02d", id));
		int resId = CommonUtils.getResourceId(res, "raw");

		if (resId == 0) {
			res = String.valueOf(String.format(Locale.US, "text_mask_%1$02d_tile", id));
			resId = CommonUtils.getResourceId(res, "raw");
		}

		return resId;
	}
	
	/**
     * Add mask to the registry.
     * 
     * @param mask     {@link com.ixlevia.photostudio.data.TextMask} which should be added
     */
    protected void addMask(TextMask mask) {
    	// The first mask added for an id is kept, and later duplicates are ignored.
    	if (!masks.containsKey(mask.getId())) {
    		masks.put(mask.getId(), mask);
    	}
    }
    
    /**
     * Get mask by id.
     * 
     * @param id     id of text mask which should be returned
     * @return       {@link com.ixlevia.photostudio.data.TextMask} with given id
     */
    public TextMask getMask(int id) {
        return masks.get(id);
    }
    
    public Vector<IdentifiedItem> getSortedMasks() {

        Comparator<IdentifiedItem> comparator = new Comparator<IdentifiedItem>() {
            public int compare(IdentifiedItem s1, IdentifiedItem s2) {
               // Subtracting ids orders them ascending.
               return (s1.getId() - s2.getId());
            }
        };

        Vector<IdentifiedItem> contents = new Vector<IdentifiedItem>();
        for (TextMask mask: masks.values()) {
            contents.addElement(mask);
        }
        Collections.sort(contents, comparator);
        return contents;
    }
    
    /**
     * Initialize the registry.
     */
    protected void init() {
        loadTextMasks();
    }
}
