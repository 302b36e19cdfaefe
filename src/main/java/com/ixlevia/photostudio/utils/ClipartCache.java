/*
 * Keeps one shared, lazily created map of cliparts keyed by id. The map is seeded once, when the
 * instance is first created, with copies of the sticker store's custom cliparts that are marked
 * favorite. add keeps the first clipart seen for an id, and remove drops an entry by id.
 * getSortedCliparts returns a new Vector in ascending id order.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClipartCache {
    private static ClipartCache instance;

    private Hashtable<Integer, Clipart> cliparts;

    private ClipartCache() {
        cliparts = new Hashtable<>();
        fillFromStickersStore();
    }

    public static ClipartCache getInstance() {
        // The first call builds and seeds the cache; every later call returns that same object.
        if (instance == null)
            instance = new ClipartCache();

        return instance;
    }

    private void fillFromStickersStore() {
        Vector<Clipart> customCliparts = StickersStore.getInstance().getCustomCliparts();

        for (int i = 0; i < customCliparts.size(); i++) {
            if (customCliparts.elementAt(i).isFavorite()) {
                Clipart clipart = customCliparts.elementAt(i);
                // The cache stores a new Clipart built only from id and pack id, not the store's
                // own object.
                add(new Clipart(clipart.getId(), clipart.getPackId()));
            }
        }
    }

    public void add(Clipart clipart) {
        // A duplicate id is ignored, so the entry added first stays.
        if (!cliparts.containsKey(clipart.getId()))
            cliparts.put(clipart.getId(), clipart);
    }

    public Vector<Clipart> getSortedCliparts() {
        Comparator<Clipart> comparator = new Comparator<Clipart>() {
            public int compare(Clipart c1, Clipart c2) {
                // This sorts by ascending id: ids 7 and 3 give 4, so 3 comes first.
                return c1.getId() - c2.getId();
            }
        };

        Vector<Clipart> items = new Vector<>();
        Clipart item;
        for (Enumeration<Clipart> e = cliparts.elements(); e.hasMoreElements();) {
            item = e.nextElement();
            items.addElement(item);
        }
        // Sorting a fresh Vector lets callers reorder the result without touching the map.
        Collections.sort(items, comparator);

        return items;
    }

    public boolean isEmpty() {
        return cliparts.isEmpty();
    }

    public void remove(Clipart newClipart) {
        cliparts.remove(newClipart.getId());
    }
}
