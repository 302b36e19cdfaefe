/*
 * Keeps a single shared registry of Filter objects keyed by id and an ordered map of packs, each
 * listing filter ids, both built once by the private constructor. The constructor first registers
 * the fixed filters, then adds the default packs and the fixed packs, and then gives every listed
 * filter a pack id based on its position in its pack. Callers read through getPackList, getPack
 * and getFiltersForPack. reorderPacksByUsage rebuilds the pack order from usage counts and runs
 * the pack-id pass again. Two id-range categories add their filters later through reloadCategory,
 * which a pack-store listener calls for categories the store reports as purchased.
 */
package app.filter;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.ixlevia.lib.data.Filter;
import com.ixlevia.photostudio.data.ContentItem;
import com.ixlevia.photostudio.utils.packs.PackDescriptor;
import com.ixlevia.photostudio.utils.packs.PackManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model2.LayerState2;

import com.ixlevia.posters.R;

import app.context.StudioLib;

import logging.Logger;

/**
 * Keeps the filters, their packs and the order of the packs.
 */

public class FilterManager {

    /**
     * Created lazily by getInstance and then returned on every later call; nothing here resets it.
     */
    private static FilterManager instance;

    /**
     * Table of int values that packs read by index as their third constructor argument. Several
     * packs share an index, for example index 20 for UNIVERSAL, WINTER 21 and SEA, and index 2 for
     * SUNNY, GLITCH 23 and CITIES.
     */
    public static final int[] packKeys = new int[]{-1090486632, -1085448141, -1084988806, -1087633376, -1088012485, -1076840294, -1086634964, -1086703047, -1077135478, -1079804058, -1090377156, -1084680145, -1082444138, -1078298076, -1089533104, -1089158982, -1088734403, -1081335263, -1086709503, -1086116074, -1087621827, -1073741825};

    /**
     * Preferred id order supplied by setSelectedIds and read by getOrderedFilterIds. Both methods
     * lock on this list, so a reader never sees it half-cleared.
     */
    private final List<Integer> selectedIds = new ArrayList<>();

    // Filter ids per pack
    private static final int[] defaultFilterIds = new int[]{122, 114, 212, 204, 111, 71, 129, 56, 68, 70, 1, 203, 67, 46, 219, 213, 215, 281, 64, 61};
    /**
     * Ids 620–637 are registered as CITY1..CITY18 by the loop in registerDefaultFilters; this pack
     * (key 29) gets the usage-driven pack-id path in applyUsageCounts.
     */
    private static final int[] citiesIds = new int[]{620, 621, 622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634, 635, 636, 637};
    /**
     * Skips 645, although the MD loop in registerDefaultFilters registers 638–648, so 645 exists
     * as a filter but is not listed in this pack.
     */
    private static final int[] mdIds = new int[]{638, 639, 640, 641, 642, 643, 644, 646, 647, 648};
    /**
     * Covers 491–502, the same span as old2EndpointIds. None of these ids are registered up front;
     * they are added only when category 155 is reloaded through addFilterRange.
     */
    private static final int[] old2Ids = new int[]{491, 492, 493, 494, 495, 496, 497, 498, 499, 500, 501, 502};
    private static final int[] bwcIds = new int[]{481, 482, 483, 484, 485, 486, 487, 488, 489, 490};
    private static final int[] styleIds = new int[]{473, 474, 475, 476, 477, 478, 479, 480};
    private static final int[] creamIds = new int[]{70, 38, 226, 231, 232, 233, 234, 235, 236, 282, 283, 284, 286};
    private static final int[] lighterIds = new int[]{114, 122, 111, 212, 204, 215, 115, 203, 223, 225, 281, 285};
    private static final int[] sunnyIds = new int[]{33, 153, 117, 206, 45, 112, 75, 35, 211, 120, 20, 58, 287};
    private static final int[] twilightIds = new int[]{56, 68, 71, 103, 82, 41, 104, 60, 36, 102, 22, 18, 152, 29};
    private static final int[] modernIds = new int[]{201, 116, 108, 222, 227, 228, 123, 214, 224, 125, 220};
    private static final int[] colorGroupIds = new int[]{105, 113, 86, 3, 40, 43, 128, 9, 101};
    private static final int[] ultraIds = new int[]{77, 121, 110, 81, 80, 109, 124, 217, 55, 146, 205, 107, 140};
    /**
     * Gray pack, 27 ids long; with the usual half-visible rule the first 13 ids get pack id 0 (27
     * / 2 = 13 by integer division).
     */
    private static final int[] grayIds = new int[]{129, 67, 132, 1, 288, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 4, 61, 131, 130, 65};
    private static final int[] roseIds = new int[]{118, 202, 37, 69, 74, 25, 79, 216, 78};
    private static final int[] deeperIds = new int[]{213, 219, 64, 221, 73, 32, 14, 83, 39};
    private static final int[] freakIds = new int[]{15, 50, 28, 48, 49, 47};
    /**
     * Skips 267, which registerDefaultFilters also never registers, so the list and the registry
     * agree here.
     */
    private static final int[] duotoneIds = new int[]{250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 268, 269, 270, 271, 272, 273, 274};
    /**
     * Contains a negative id, -20 (the "Pixelate" filter), so ids are not assumed positive
     * anywhere in lookups.
     */
    private static final int[] sketchIds = new int[]{-20, 90, 46, 88, 89, 91, 1804, 52, 87, 1805, 1800, 1801, 1802, 1951, 1950, 1900, 1803};
    private static final int[] oldIds = new int[]{6, 7, 8, 11, 12, 17, 62, 126, 155, 156};
    private static final int[] gradientIds = new int[]{301, 302, 303, 304, 305, 306, 307, 308, 309, 310};
    private static final int[] seriesSIds = new int[]{401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 451, 454, 455, 456};
    private static final int[] cinemaIds = new int[]{461, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472};
    private static final int[] universalIds = new int[]{531, 532, 534, 535, 536, 537, 538, 539, 540, 542, 543};
    private static final int[] winter21Ids = new int[]{556, 558, 559, 560, 561, 562, 563, 564};
    private static final int[] seaIds = new int[]{565, 566, 569, 570, 571, 572, 573, 577};
    private static final int[] duo23Ids = new int[]{589, 590, 591, 592, 593, 594, 595, 596, 597, 598, 599, 600, 601, 602, 603};
    private static final int[] brown23Ids = new int[]{578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588};
    /**
     * Public because isGlitch23Id scans it; ids 604–619 have no entry in registerDefaultFilters
     * and appear only after category 598 is reloaded.
     */
    public static final int[] glitch23Ids = new int[]{604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614, 615, 616, 617, 618, 619};
    /**
     * Inclusive [start, end] pair read by addFilterRange, reloadCategory and
     * findCategoryForFilter; index 0 is the lowest id and index 1 the highest.
     */
    private static final int[] old2EndpointIds = new int[]{491, 502};
    private static final int[] glitch23EndpointIds = new int[]{604, 619};

    /**
     * Filter registry keyed by filter id. It is a HashMap, so iterating it (getOrderedFilterIds,
     * getEnabledFilters, hasEnabledFilter) follows no fixed order.
     */
    private final Map<Integer, Filter> filters = new HashMap<>();
    /**
     * Packs keyed by item id. Insertion order is the display order that getPackList returns, and
     * reorderPacksByUsage rebuilds it. Every access in this class locks on this map.
     */
    private final Map<Integer, LayerState2> packs = new LinkedHashMap<>();
    /**
     * Maps a category id to its inclusive id range. Only 155 and 598 are put here, both in the
     * constructor.
     */
    private final Map<Integer, int[]> categoryRanges = new HashMap<>();

    /**
     * Item ids for which computeVisibleCount returns every listed id instead of half. Example:
     * FREAK (16, six ids) shows all 6 rather than 3.
     */
    private boolean isAlwaysFullPack(int item) {
        return item == 16 || item == 18 || item == 2 || item == 4 || item == 8 || item == 9 || item == 13 || item == 14 || item == 15;
    }

    /**
     * Returns false for every input.
     */
    public static boolean isDisabledPack(int item) {
        return false;
    }

    /**
     * Twelve values, one per id in 491–502. addFilterRange passes defaultStrengths[id - 491] as
     * the fourth Filter argument for category 155; for example, 493 gets index 2, which is 30.
     */
    private static final int[] defaultStrengths = new int[]{50, 30, 30, 40, 30, 30, 40, 50, 30, 30, 30, 40};

    /**
     * Order matters here. categoryRanges must exist before the store listener set up in
     * registerDefaultFilters can call reloadChangedCategories. Filters must be registered before
     * createDefaultPacks checks hasEnabledFilter and before applyUsageCounts looks them up with
     * getFilter.
     */
    private FilterManager() {
        categoryRanges.put(155, old2EndpointIds);
        categoryRanges.put(598, glitch23EndpointIds);
        registerDefaultFilters();
        // The whole pack build runs under the packs lock, so getPackList or getPack on another
        // thread sees either no packs or the finished set.
        synchronized (packs) {
            // Default packs go in first, so they lead the insertion order ahead of the fixed packs
            // added by registerPacks.
            putPacks(packs, createDefaultPacks());
            registerPacks();
            // A null map makes every pack take the position-based branch: within each pack the
            // first computeVisibleCount ids get pack id 0 and the rest get the pack's extra id.
            applyUsageCounts(null);
        }
    }

    /**
     * Linear scan over glitch23Ids; for example, 610 returns true and 620 returns false.
     */
    public static boolean isGlitch23Id(int item) {
        for (int i : glitch23Ids) {
            if (item == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys each state by its own item id. A later state with the same item id replaces the earlier
     * one but keeps the earlier insertion position in a LinkedHashMap.
     */
    private void putPacks(Map<Integer, LayerState2> ctx, List<LayerState2> item) {
        for (LayerState2 state : item) {
            ctx.put(state.getItemId(), state);
        }
    }

    /**
     * Linear scan over sketchIds, so negative ids such as -20 also match.
     */
    public static boolean isSketchId(int item) {
        for (int i : sketchIds) {
            if (item == i) {
                return true;
            }
        }
        return false;
    }

    /** Registers the filters of the id range that belongs to the given category. */
    public void reloadCategory(int categoryId) {
        int[] range = categoryRanges.get(categoryId);
        // Ids with no range entry, which means anything except 155 and 598, are ignored without
        // any error.
        if (range == null) return;
        int min = range[0];
        int max = range[1];
        // Passing the category id as packId makes addFilterRange look the range up again and use
        // it as the extra id for hidden filters.
        addFilterRange(categoryId, min, max);
    }

    /** Reloads every range category that the store reports as purchased. */
    private void reloadChangedCategories(PackManager store) {
        // Only the two range categories are checked, not every pack. A category that is not
        // purchased leaves the registry as it is.
        for (int categoryId : categoryRanges.keySet()) {
            if (store.isPurchased(categoryId)) {
                reloadCategory(categoryId);
            }
        }
    }

    /**
     * Sets a pack id on each filter listed in each pack. Filters in the visible part get 0, and
     * the rest get the pack's extra id. A filter listed in several packs ends up with the value
     * from the last pack iterated.
     */
    private void applyUsageCounts(Map<Integer, List<Integer>> map) {
        synchronized (packs) {
            for (LayerState2 s : packs.values()) {
                // The enabled default pack is built with a null id list, so it is skipped here.
                int[] ids = s.getPoints();
                if (ids == null) continue;
                // Number of leading ids treated as visible; see computeVisibleCount (for example,
                // 12 ids gives 6 unless a full-pack rule applies).
                int n = computeVisibleCount(s);
                // Packs 29 and 30 use the usage list only when a map is supplied. Every other
                // pack, and every pack when map is null, uses plain list position.
                if ((s.getItemId() != 29 && s.getItemId() != 30) || map == null) {
                    for (int i = 0; i < ids.length; i++) {
                        Filter filter = getFilter(ids[i]);
                        if (filter != null) {
                            // Example with 12 ids and n = 6: indices 0–5 get 0, and indices 6–11
                            // get the pack's extra id.
                            filter.setPackId(i < n ? 0 : s.getExtraId());
                        }
                    }
                } else {
                    // First clears every filter of the pack to 0, so only the usage-ranked filters
                    // chosen below end up hidden.
                    for (int id : ids) {
                        Filter filter = getFilter(id);
                        if (filter != null) filter.setPackId(0);
                    }
                    // The number of filters to hide. For CITIES with 18 ids and n = 9, max is 9.
                    int max = ids.length - n;
                    int count = 0;
                    // Holds ids sorted by usage in descending order by reorderPacksByUsage. If no
                    // list exists for this pack, every filter stays at 0.
                    List<Integer> filterIds = map.get(s.getItemId());
                    if (filterIds != null) {
                        for (Integer id : filterIds) {
                            Filter filter = getFilter(id);
                            if (filter == null) continue;
                            // Unknown ids are skipped before counting, so only registered filters
                            // use up the max quota. Ids past the quota are still walked but left
                            // at 0.
                            if (++count > max) continue;
                            // So the most-used filters, up to max of them, take the extra id,
                            // while less-used and unused ones keep 0.
                            filter.setPackId(s.getExtraId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a Filter for each id of a range category. Ids before the visible count get extra 0 and
     * the rest get packId. addFilter never replaces an id that is already registered.
     */
    private void addFilterRange(int packId, int start, int end) {
        // Only registered categories proceed; start and end come from the caller, and the range
        // itself is used only as a presence check.
        int[] range = categoryRanges.get(packId);
        if (range != null) {
            // Falls back to 4 when no pack reports packId as its extra id.
            int visibleCount = getVisibleCount(packId);
            ContentItem pack = StudioLib.getPacksStore().getPack(packId);
            // A restricted pack takes its ids from the pack descriptor's fileIds instead of the
            // start..end loop.
            if (pack != null && pack.isRestricted()) {
                int[] files = ((PackDescriptor) pack.getContent()).fileIds;
                // With no file list, the store is told to reset the pack and no filters are added.
                if (files == null) {
                    StudioLib.getPacksStore().resetPack(pack);
                } else {
                    for (int id : files) {
                        // Here visibility is judged by distance from start, not by position in the
                        // file list. For example, with start 604 and visibleCount 8, ids 604–611
                        // get 0 and 612 upward get 598.
                        int extra = id < start + visibleCount ? 0 : packId;
                        if (packId == 155) {
                            int n = id - start;
                            // Name is "0" followed by the 1-based offset, so 491 becomes "01" and
                            // 500 becomes "010". The strength index is the same offset, id -
                            // start.
                            addFilter(new Filter(id, "0" + (n + 1), extra, defaultStrengths[n]));
                        } else {
                            addFilter(new Filter(id, "0" + (id - start + 1), extra));
                        }
                    }
                }
                // The restricted path returns here, so the range loop below never runs for it.
                return;
            }
            // idx counts from 0 with the loop, so for a full range it equals id - start. With 12
            // ids and a visible count of 6, 491–496 get 0 and 497–502 get 155.
            int idx = 0;
            for (int id = start; id <= end; id++) {
                int extra = idx++ < visibleCount ? 0 : packId;
                if (packId == 155) {
                    int n = id - start;
                    addFilter(new Filter(id, "0" + (n + 1), extra, defaultStrengths[n]));
                } else {
                    // Category 598 builds names from the offset as well, so 604 becomes "01" and
                    // 619 becomes "016", with no fourth argument.
                    addFilter(new Filter(id, "0" + (id - start + 1), extra));
                }
            }
        }
    }

    /**
     * Replaces the whole preferred order. Duplicates are kept as given; getOrderedFilterIds later
     * filters out ids that are not registered.
     */
    public void setSelectedIds(@NonNull List<Integer> ids) {
        synchronized (selectedIds) {
            selectedIds.clear();
            selectedIds.addAll(ids);
        }
    }

    /**
     * Registration keeps the first Filter for an id. A later call with the same id, for example
     * from a range reload, is ignored, so earlier names and settings win.
     */
    private void addFilter(Filter f) {
        if (!filters.containsKey(f.getId())) {
            filters.put(f.getId(), f);
        }
    }

    /**
     * Fills the registry with fixed filters, then ranged families, then registers a store
     * listener. Ids here are not contiguous, and several names repeat across different ids (for
     * example "Romance" at 45, 70, 118 and 261).
     */
    private void registerDefaultFilters() {
        addFilter(new Filter(1, "Grayscale", 0));
        addFilter(new Filter(2, "Ocean", 0));
        addFilter(new Filter(3, "Sepia", 0));
        addFilter(new Filter(4, "Mystique", 0));
        addFilter(new Filter(5, "Pink", 0));
        addFilter(new Filter(6, "Disco 80s", 0, 40));
        addFilter(new Filter(7, "Old style", 0, 40));
        addFilter(new Filter(8, "Old newspaper", 0));
        addFilter(new Filter(9, "Rainbow", 0, 0));
        addFilter(new Filter(11, "Behind the glass", 0));
        addFilter(new Filter(12, "An old photo", 0));
        addFilter(new Filter(13, "Blue Gray", 0));
        addFilter(new Filter(14, "Gold powder", 0, 10));
        addFilter(new Filter(15, "Invert", 0));
        addFilter(new Filter(50, "Negative", 0));
        addFilter(new Filter(16, "Magic summer", 0));
        addFilter(new Filter(17, "Stucco", 0));
        addFilter(new Filter(18, "Violet", 0, 40));
        addFilter(new Filter(19, "Rainbow on glass", 0));
        addFilter(new Filter(20, "Summer Air", 0, 40));
        addFilter(new Filter(22, "Good morning", 0, 10));
        addFilter(new Filter(23, "Lovely summer", 0));
        addFilter(new Filter(25, "Pink Light", 0, 20));
        addFilter(new Filter(28, "Swap channels", 0, 10));
        addFilter(new Filter(47, "Swap channels 2", 0, 10));
        addFilter(new Filter(48, "Swap channels 3", 0, 10));
        addFilter(new Filter(49, "Swap channels 4", 0, 10));
        addFilter(new Filter(29, "Twilight", 1, 30));
        addFilter(new Filter(30, "Dawn", 1));
        addFilter(new Filter(31, "Autumn", 1));
        addFilter(new Filter(32, "Old-Style", 1));
        addFilter(new Filter(33, "In Love", 1, 0));
        addFilter(new Filter(34, "Fresh", 1));
        addFilter(new Filter(35, "Warm", 0, 30));
        addFilter(new Filter(36, "Old Book", 1, 30));
        addFilter(new Filter(37, "Old Film", 1, 0));
        addFilter(new Filter(38, "Evening", 0, 20));
        addFilter(new Filter(39, "Hot", 1, 10));
        addFilter(new Filter(40, "Family Film", 1, 20));
        addFilter(new Filter(41, "Inspiration", 1, 35));
        addFilter(new Filter(42, "Rain", 1));
        addFilter(new Filter(43, "Gray Mood", 1, 40));
        addFilter(new Filter(44, "Sarcasm", 1));
        addFilter(new Filter(45, "Romance", 1, 40));
        addFilter(new Filter(55, "Cross-processing", 0, 0));
        addFilter(new Filter(56, "Contrast", 1));
        addFilter(new Filter(58, "Green", 0, 30));
        addFilter(new Filter(60, "Lomo", 1, 35));
        addFilter(new Filter(61, "Black & White", 1));
        addFilter(new Filter(62, "An Old Book", 1));
        addFilter(new Filter(46, "Pencil picture", 1, 0));
        addFilter(new Filter(88, "Color sketch", 1, 0));
        addFilter(new Filter(89, "Color sketch 2", 1, 0));
        addFilter(new Filter(52, "Old Portrait", 1, 0));
        addFilter(new Filter(87, "Blue lines", 1, 0));
        addFilter(new Filter(64, "Lomo Lens R", 1, 0));
        addFilter(new Filter(65, "Lens B&W", 1));
        addFilter(new Filter(67, "Foggy", 1));
        addFilter(new Filter(68, "Memories", 1, 0));
        addFilter(new Filter(69, "Pink dream", 1, 30));
        addFilter(new Filter(70, "Romance", 0, 0));
        addFilter(new Filter(71, "Twilight", 1, 35));
        addFilter(new Filter(72, "Flash", 1));
        addFilter(new Filter(73, "In Love", 1, 10));
        addFilter(new Filter(74, "Delicacy", 1, 10));
        addFilter(new Filter(75, "Active day", 1, 30));
        addFilter(new Filter(76, "Bright-Green", 1));
        addFilter(new Filter(77, "Cold tones", 0, 0));
        addFilter(new Filter(78, "Cruise", 1, 40));
        addFilter(new Filter(79, "Evening light", 1, 30));
        addFilter(new Filter(80, "Contrast", 1, 10));
        addFilter(new Filter(81, "Aqua", 1, 20));
        addFilter(new Filter(82, "Ice", 1));
        addFilter(new Filter(83, "Blue", 1, 10));
        addFilter(new Filter(84, "Green Ice", 1));
        addFilter(new Filter(85, "R-Pink", 1));
        addFilter(new Filter(86, "Chocolate", 1, 20));
        addFilter(new Filter(106, "Cinema", 1));
        addFilter(new Filter(107, "Presentation", 1, 40));
        addFilter(new Filter(108, "Flirt", 1, 10));
        addFilter(new Filter(109, "Apple", 1, 15));
        addFilter(new Filter(110, "Soft", 0, 27));
        addFilter(new Filter(111, "Contrasty", 1, 10));
        addFilter(new Filter(112, "D-Red", 0));
        addFilter(new Filter(113, "Object", 1, 40));
        addFilter(new Filter(114, "Lightness", 0));
        addFilter(new Filter(115, "G-Correction", 1, 30));
        addFilter(new Filter(116, "Bold", 1, 10));
        addFilter(new Filter(117, "Gold", 1));
        addFilter(new Filter(118, "Romance", 1, 40));
        addFilter(new Filter(119, "Hot", 1));
        addFilter(new Filter(120, "Accents", 1, 20));
        addFilter(new Filter(121, "Extra", 1, 30));
        addFilter(new Filter(122, "Style", 1, 0));
        addFilter(new Filter(123, "Blame", 1, 10));
        addFilter(new Filter(124, "Extra-Bright", 1, 30));
        addFilter(new Filter(125, "Loneliness", 1, 20));
        addFilter(new Filter(126, "Cherry Mood", 1, 0));
        addFilter(new Filter(127, "Low-key", 1));
        addFilter(new Filter(128, "Slumber", 0, 20));
        addFilter(new Filter(129, "Simple gray", 1));
        addFilter(new Filter(130, "1890-1", 1));
        addFilter(new Filter(131, "1890-2", 1));
        addFilter(new Filter(132, "Plume of smoke", 1));
        addFilter(new Filter(101, "Old portrait", 1, 30));
        addFilter(new Filter(102, "Blue lagoon", 1, 35));
        addFilter(new Filter(103, "Forward", 1, 35));
        addFilter(new Filter(104, "Rainy", 0));
        addFilter(new Filter(105, "1976", 1));
        addFilter(new Filter(1800, "Pencil", 1, 0));
        addFilter(new Filter(1801, "Plumbago", 1, 0));
        addFilter(new Filter(1802, "Color Draft", 1, 0));
        addFilter(new Filter(1803, "Old-Style", 1, 20));
        addFilter(new Filter(1804, "Old brush", 1, 0));
        addFilter(new Filter(1805, "Graphite", 1, 0));
        addFilter(new Filter(140, "Holidays", 1, 10));
        addFilter(new Filter(141, "Lili", 1));
        addFilter(new Filter(142, "Frosty", 1));
        addFilter(new Filter(143, "Alarm", 1));
        addFilter(new Filter(144, "Jungle", 1));
        addFilter(new Filter(145, "Simple green", 1));
        addFilter(new Filter(146, "Emo", 0, 20));
        addFilter(new Filter(147, "Secret", 1));
        addFilter(new Filter(148, "Rapture", 1));
        addFilter(new Filter(149, "Virus", 1));
        addFilter(new Filter(151, "Cordial", 1));
        addFilter(new Filter(152, "Sunset", 1, 40));
        addFilter(new Filter(153, "Treason", 1, 35));
        addFilter(new Filter(155, "1930s", 0));
        addFilter(new Filter(156, "1940s", 1));
        addFilter(new Filter(201, "Ternura", 0, 20));
        addFilter(new Filter(202, "Clair", 0));
        addFilter(new Filter(203, "Bold", 0, 11));
        addFilter(new Filter(204, "Glamouroso", 0, 25));
        addFilter(new Filter(205, "Saeve", 0, 10));
        addFilter(new Filter(206, "Caranada", 0, 40));
        addFilter(new Filter(1900, "Cartoon", 1, 0));
        addFilter(new Filter(211, "Sereniteit", 0, 10));
        addFilter(new Filter(212, "Audacieux", 0, 20));
        addFilter(new Filter(213, "Chaud", 0, 10));
        addFilter(new Filter(214, "Naturel", 1, 30));
        addFilter(new Filter(215, "Souvenir", 0));
        addFilter(new Filter(216, "Arigato", 1, 0));
        addFilter(new Filter(217, "Aimer", 0, 30));
        addFilter(new Filter(218, "Simon", 1));
        addFilter(new Filter(219, "Rose", 0, 0));
        addFilter(new Filter(220, "Habanerra", 1, 30));
        addFilter(new Filter(1950, "Oil painting", 1, 0));
        addFilter(new Filter(1951, "Gouache", 1, 0));
        addFilter(new Filter(221, "Inevitabilidad", 1, 40));
        addFilter(new Filter(222, "Curata", 0, 40));
        addFilter(new Filter(223, "Frescura", 1, 20));
        addFilter(new Filter(224, "Momento", 0, 20));
        addFilter(new Filter(225, "Moderno", 0));
        addFilter(new Filter(226, "Emlin", 1, 25));
        addFilter(new Filter(227, "Mojado", 0, 25));
        addFilter(new Filter(228, "Amanecer", 1, 10));
        addFilter(new Filter(250, "Aurora", 0));
        addFilter(new Filter(251, "Hot", 0));
        addFilter(new Filter(252, "Ice", 0, 30));
        addFilter(new Filter(253, "Gold", 0, 20));
        addFilter(new Filter(254, "Greengo", 0));
        addFilter(new Filter(255, "Desire", 0));
        addFilter(new Filter(256, "Desert", 0));
        addFilter(new Filter(257, "Aqua", 0));
        addFilter(new Filter(258, "Film", 0));
        addFilter(new Filter(259, "Mars", 0));
        addFilter(new Filter(260, "Shark", 0));
        addFilter(new Filter(261, "Romance", 0));
        addFilter(new Filter(262, "Retro", 0));
        addFilter(new Filter(263, "1900th", 0));
        addFilter(new Filter(264, "Deep", 0));
        addFilter(new Filter(265, "Cold", 0));
        addFilter(new Filter(266, "Spark", 0));
        addFilter(new Filter(268, "Burst", 0));
        addFilter(new Filter(269, "Blue", 0));
        addFilter(new Filter(270, "Caramel", 0));
        addFilter(new Filter(271, "Serenity", 0));
        addFilter(new Filter(272, "Capitan", 0));
        addFilter(new Filter(273, "Avatar", 0));
        addFilter(new Filter(274, "Flame", 0));
        addFilter(new Filter(231, "Nashville", 0));
        addFilter(new Filter(232, "Reyes", 0));
        addFilter(new Filter(233, "Crema", 0));
        addFilter(new Filter(234, "Sierra", 0, 40));
        addFilter(new Filter(235, "Amaro", 0, 30));
        addFilter(new Filter(236, "Toreador", 1));
        addFilter(new Filter(238, "Tonique", 1));
        addFilter(new Filter(281, "Rainbow", 1, 10));
        addFilter(new Filter(282, "Glom", 1, 30));
        addFilter(new Filter(283, "Amazing", 1, 30));
        addFilter(new Filter(284, "Hot", 1, 40));
        addFilter(new Filter(285, "Sunny", 1));
        addFilter(new Filter(286, "Dark", 1, 40));
        addFilter(new Filter(287, "Shine", 1, 30));
        addFilter(new Filter(288, "Desaturate", 0));
        addFilter(new Filter(301, "Lilac", 0));
        addFilter(new Filter(302, "Amaryllis ", 1));
        addFilter(new Filter(303, "Jade ", 0));
        addFilter(new Filter(304, "Merlot", 1));
        addFilter(new Filter(305, "Ranunculus", 0));
        addFilter(new Filter(306, "Liatris", 1));
        addFilter(new Filter(307, "Heliconia", 0));
        addFilter(new Filter(308, "Fuchsia", 1));
        addFilter(new Filter(309, "Citrine", 0));
        addFilter(new Filter(310, "Heliotrope", 1));
        addFilter(new Filter(401, "S1", 0, 0));
        addFilter(new Filter(402, "S2", 1, 0));
        addFilter(new Filter(403, "S3", 0, 0));
        addFilter(new Filter(404, "S4", 1, 0));
        addFilter(new Filter(405, "S5", 0, 0));
        addFilter(new Filter(406, "S6", 1, 0));
        addFilter(new Filter(407, "S7", 0, 0));
        addFilter(new Filter(408, "S8", 1, 0));
        addFilter(new Filter(409, "S9", 0, 0));
        addFilter(new Filter(410, "S10", 1, 0));
        addFilter(new Filter(411, "S11", 0, 0));
        addFilter(new Filter(451, "S21", 0, 0));
        addFilter(new Filter(454, "S24", 1, 0));
        addFilter(new Filter(455, "S25", 0, 0));
        addFilter(new Filter(456, "S26", 1, 0));
        addFilter(new Filter(461, "Cinema 1", 0));
        addFilter(new Filter(462, "Cinema 2", 0, 40));
        addFilter(new Filter(463, "Cinema 3", 0));
        addFilter(new Filter(464, "Cinema 4", 0));
        addFilter(new Filter(465, "Cinema 5", 0, 35));
        addFilter(new Filter(466, "Cinema 6", 0));
        addFilter(new Filter(467, "Cinema 7", 0, 15));
        addFilter(new Filter(468, "Can", 1));
        addFilter(new Filter(469, "Free", 1));
        addFilter(new Filter(470, "Movie", 1));
        addFilter(new Filter(471, "Mystery", 1));
        addFilter(new Filter(472, "Bright", 1, 40));
        addFilter(new Filter(90, "THR", 0, 0));
        addFilter(new Filter(473, "DK1", 0, 30));
        addFilter(new Filter(474, "DK2", 1, 40));
        addFilter(new Filter(475, "DK3", 0, 30));
        addFilter(new Filter(476, "DK4", 1, 30));
        addFilter(new Filter(477, "DK5", 0, 30));
        addFilter(new Filter(478, "DK6", 1));
        addFilter(new Filter(479, "DK7", 0, 30));
        addFilter(new Filter(480, "DK8", 1, 40));
        addFilter(new Filter(91, "Colored Crayons", 0, 0));
        addFilter(new Filter(481, "BWC1", 0));
        addFilter(new Filter(482, "BWC2", 0));
        addFilter(new Filter(483, "BWC3", 0));
        addFilter(new Filter(484, "BWC4", 0));
        addFilter(new Filter(485, "BWC5", 0));
        addFilter(new Filter(486, "BWC6", 0));
        addFilter(new Filter(487, "BWC7", 0));
        addFilter(new Filter(488, "BWC8", 0));
        addFilter(new Filter(489, "BWC9", 0));
        addFilter(new Filter(490, "BWC10", 0));
        addFilter(new Filter(-20, "Pixelate", 0, 0));
        addFilter(new Filter(503, "BW 2.1", 0));
        addFilter(new Filter(504, "BW 2.2", 0));
        addFilter(new Filter(505, "BW 2.3", 0, 40));
        addFilter(new Filter(506, "BW 2.4", 0));
        addFilter(new Filter(507, "BW 2.5", 0));
        addFilter(new Filter(508, "BW 2.6", 0, 40));
        addFilter(new Filter(509, "BW 2.7", 0, 40));
        addFilter(new Filter(510, "BW 2.8", 0));
        addFilter(new Filter(511, "BW 2.9", 0));
        addFilter(new Filter(512, "BW 2.10", 0));
        addFilter(new Filter(513, "BW 2.11", 0, 40));
        addFilter(new Filter(514, "BW 2.12", 0));
        addFilter(new Filter(515, "BW 2.13", 0));
        addFilter(new Filter(516, "BW 2.14", 0, 30));
        addFilter(new Filter(517, "BW 2.15", 0));
        addFilter(new Filter(518, "BW 2.16", 0, 40));
        addFilter(new Filter(519, "BW 2.17", 0, 40));
        addFilter(new Filter(531, "OC19.1", 0));
        addFilter(new Filter(532, "OC19.2", 0));
        addFilter(new Filter(533, "OC19.3", 0));
        addFilter(new Filter(534, "OC19.4", 0));
        addFilter(new Filter(535, "OC19.5", 0));
        addFilter(new Filter(536, "OC19.6", 0, 20));
        addFilter(new Filter(537, "OC19.7", 0));
        addFilter(new Filter(538, "OC19.8", 0));
        addFilter(new Filter(539, "OC19.9", 0));
        addFilter(new Filter(540, "OC19.10", 0));
        addFilter(new Filter(541, "OC19.11", 0));
        addFilter(new Filter(542, "OC19.12", 0));
        addFilter(new Filter(543, "OC19.13", 0));
        addFilter(new Filter(556, "W21.01", 0));
        addFilter(new Filter(557, "W21.02", 0));
        addFilter(new Filter(558, "W21.03", 0));
        addFilter(new Filter(559, "W21.04", 0));
        addFilter(new Filter(560, "W21.05", 0));
        addFilter(new Filter(561, "W21.06", 0));
        addFilter(new Filter(562, "W21.07", 0));
        addFilter(new Filter(563, "W21.08", 0));
        addFilter(new Filter(564, "W21.09", 0));
        // These entries pass a float fourth argument instead of an int; ids 574–576 pass none.
        addFilter(new Filter(565, "A21_01", 0, 0.8f));
        addFilter(new Filter(566, "A21_02", 0, 0.6f));
        addFilter(new Filter(567, "A21_03", 0, 0.8f));
        addFilter(new Filter(568, "A21_04", 0, 0.9f));
        addFilter(new Filter(569, "A21_05", 0, 0.8f));
        addFilter(new Filter(570, "A21_06", 0, 0.78f));
        addFilter(new Filter(571, "A21_07", 0, 0.5f));
        addFilter(new Filter(572, "A21_08", 0, 0.8f));
        addFilter(new Filter(573, "A21_09", 0, 0.57f));
        addFilter(new Filter(574, "A21_10", 0));
        addFilter(new Filter(575, "A21_11", 0));
        addFilter(new Filter(576, "A21_12", 0));
        addFilter(new Filter(577, "A21_13", 0, 0.5f));
        // Each loop numbers its names from 1 within its own span. For example, 589 becomes "D23_1"
        // and 603 becomes "D23_15".
        int idx = 1;
        for (int id = 589; id <= 603; id++) {
            addFilter(new Filter(id, "D23_" + idx, 0));
            idx++;
        }
        int idx2 = 1;
        for (int id = 578; id <= 588; id++) {
            addFilter(new Filter(id, "BR23_" + idx2, 0));
            idx2++;
        }
        int idx3 = 1;
        for (int id = 620; id <= 637; id++) {
            addFilter(new Filter(id, "CITY" + idx3, 0));
            idx3++;
        }
        int idx4 = 1;
        // Runs through 648, two ids past the last one listed in mdIds.
        for (int id = 638; id <= 648; id++) {
            addFilter(new Filter(id, "MD" + idx4, 0));
            idx4++;
        }
        // The listener captures the store and, on every store notification, reloads each range
        // category the store reports as purchased.
        final PackManager store = StudioLib.getPacksStore();
        store.addListener(() -> reloadChangedCategories(store));
    }

    /**
     * Keeps the order of fileIds and drops ids that have no registered filter, for example glitch
     * ids before category 598 is reloaded.
     */
    private List<Filter> filtersForIds(int[] fileIds) {
        List<Filter> ordered = new ArrayList<>(fileIds.length);
        for (int fid : fileIds) {
            Filter f = filters.get(fid);
            if (f != null) ordered.add(f);
        }
        return ordered;
    }

    /**
     * Finds the first pack, in pack order, whose extra id equals packId and returns its computed
     * visible count.
     */
    private int getVisibleCount(int packId) {
        synchronized (packs) {
            for (LayerState2 layerState : packs.values()) {
                if (layerState.getExtraId() == packId) {
                    return computeVisibleCount(layerState);
                }
            }
            // Default used when no pack carries the given extra id.
            return 4;
        }
    }

    /**
     * Visible count for a pack. It is half the id list rounded down, the full list when a
     * watermark is drawn or the pack is in isAlwaysFullPack, and 4 for item 22. Example: SEA with
     * 8 ids gives 4; with a watermark it gives 8.
     */
    private int computeVisibleCount(LayerState2 layerState) {
        int[] points = layerState.getPoints();
        int size = points.length / 2;
        // The watermark check comes first, so it overrides the item-22 limit of 4 as well.
        if (StudioLib.shouldDrawWatermark()) {
            size = points.length;
        } else if (isAlwaysFullPack(layerState.getItemId())) {
            size = points.length;
        } else if (layerState.getItemId() == 22) {
            size = 4;
        }
        layerState.getExtraId();
        return size;
    }

    /**
     * The first call builds the whole registry, including the store listener and the pack map;
     * later calls return the same object.
     */
    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    /**
     * Builds the packs that lead the order: "enabled" when any filter is enabled, then pack 21
     * listing defaultFilterIds. reorderPacksByUsage calls this again, so the enabled pack can
     * appear or vanish between reorders.
     */
    private List<LayerState2> createDefaultPacks() {
        List<LayerState2> result = new ArrayList<>();

        Resources resources = StudioLib.getAppContext().getResources();

        // Shown only while at least one filter is enabled
        if (hasEnabledFilter()) {
            // The enabled pack gets a null id list; applyUsageCounts and findPackOfFilter skip it,
            // and getFiltersForPack serves it from getEnabledFilters instead.
            result.add(new LayerState2(
                    R.id.enabled,
                    R.drawable.enabled,
                    0,
                    resources.getString(R.string.enabled),
                    null
            ));
        }

        // Pack 21 is also the fallback value returned by findPackOfFilter, and getFiltersForPack
        // answers it with every registered filter.
        result.add(new LayerState2(
                21,
                0,
                packKeys[7],
                resources.getString(R.string.all),
                defaultFilterIds
        ));

        return result;
    }

    /**
     * Puts the fixed packs in this listed order, which is the initial display order after the
     * default packs. The map key always equals the first constructor argument.
     */
    private void registerPacks() {
        packs.put(18, new LayerState2(18, R.drawable.bwc, packKeys[18], "BWC", bwcIds, 0));
        packs.put(17, new LayerState2(17, R.drawable.style, packKeys[17], "STYLE", styleIds, 337));
        packs.put(0, new LayerState2(0, R.drawable.cream, packKeys[0], "CREAM", creamIds, 334));
        packs.put(1, new LayerState2(1, R.drawable.lighter, packKeys[1], "LIGHTER", lighterIds, 333));
        // OLD2's last argument, 155, matches the category-range key, which is how
        // getVisibleCount(155) finds this pack's visible count.
        packs.put(19, new LayerState2(19, R.drawable.old2, packKeys[18], "OLD2", old2Ids, 155));
        packs.put(3, new LayerState2(3, R.drawable.sunny, packKeys[2], "SUNNY", sunnyIds, 339));
        packs.put(4, new LayerState2(4, R.drawable.sketch, packKeys[11], "SKETCH", sketchIds, 0));
        packs.put(5, new LayerState2(5, R.drawable.cinema, packKeys[16], "CINEMA", cinemaIds, 340));
        packs.put(6, new LayerState2(6, R.drawable.twilight, packKeys[3], "TWILIGHT", twilightIds, 335));
        packs.put(7, new LayerState2(7, R.drawable.modern, packKeys[4], "MODERN", modernIds, 338));
        packs.put(8, new LayerState2(8, R.drawable.gradient, packKeys[15], "GRADIENT", gradientIds, 0));
        packs.put(9, new LayerState2(9, R.drawable.colorG, packKeys[5], "COLOR G", colorGroupIds, 0));
        packs.put(10, new LayerState2(10, R.drawable.ultra, packKeys[6], "ULTRA", ultraIds, 341));
        packs.put(11, new LayerState2(11, R.drawable.gray, packKeys[7], "GRAY", grayIds, 336));
        packs.put(12, new LayerState2(12, R.drawable.rose, packKeys[8], "ROSE", roseIds, 342));
        packs.put(13, new LayerState2(13, R.drawable.deeper, packKeys[9], "DEEPER", deeperIds, 0));
        packs.put(14, new LayerState2(14, R.drawable.old, packKeys[13], "OLD", oldIds, 0));
        packs.put(15, new LayerState2(15, R.drawable.duotone, packKeys[12], "DUOTONE", duotoneIds, 0));
        packs.put(16, new LayerState2(16, R.drawable.freak, packKeys[10], "FREAK", freakIds, 0));
        packs.put(22, new LayerState2(22, R.drawable.universal, packKeys[20], "UNIVERSAL", universalIds, 314));
        packs.put(24, new LayerState2(24, R.drawable.winter21, packKeys[20], "WINTER 21", winter21Ids, 0));
        packs.put(25, new LayerState2(25, R.drawable.sea, packKeys[20], "SEA", seaIds, 403));
        packs.put(26, new LayerState2(26, R.drawable.duo23, packKeys[21], "DUO 23", duo23Ids, 0));
        packs.put(27, new LayerState2(27, R.drawable.brown23, packKeys[1], "BROWN 23", brown23Ids, 566));
        // The last argument, 598, matches the glitch category range, tying this pack to
        // reloadCategory(598).
        packs.put(28, new LayerState2(28, R.drawable.glitch23, packKeys[2], "GLITCH 23", glitch23Ids, 598));
        packs.put(29, new LayerState2(29, R.drawable.cities, packKeys[2], "CITIES", citiesIds, 661));
        packs.put(30, new LayerState2(30, R.drawable.md, packKeys[3], "M&D", mdIds, 662));
    }

    /**
     * True for 401–411 and 451–456 inclusive; for example, 452 returns true even though seriesSIds
     * does not list it.
     */
    public static boolean isSeriesSRange(int id) {
        return (id >= 401 && id <= 411) || (id >= 451 && id <= 456);
    }

    /**
     * Uses the same two inclusive spans as isSeriesSRange.
     */
    public static boolean isSeriesSBlock(int id) {
        return (id >= 401 && id <= 411) || (id >= 451 && id <= 456);
    }

    /**
     * Scans the whole registry and stops at the first enabled filter; an empty registry gives
     * false.
     */
    public boolean hasEnabledFilter() {
        for (Filter f : filters.values()) {
            if (f.isEnabled()) return true;
        }
        return false;
    }

    /**
     * Builds the display order: the selected ids that are still registered, in their given order,
     * followed by every other registered id in map order. Example: selected [56, 9999, 1] gives
     * [56, 1, ...rest].
     */
    public List<Integer> getOrderedFilterIds() {
        List<Integer> ordered;
        synchronized (selectedIds) {
            // Copies under the lock so the filtering below does not hold the lock or change the
            // shared list.
            ordered = new ArrayList<>(selectedIds);
        }
        // Removes through the iterator because removing from the list while iterating it directly
        // would throw.
        Iterator<Integer> iterator = ordered.iterator();
        while (iterator.hasNext()) {
            if (!filters.containsKey(iterator.next())) {
                iterator.remove();
            }
        }
        // Uses a linear contains check, so building this list costs roughly the number of filters
        // times the list length.
        for (Filter f : filters.values()) {
            if (f != null && !ordered.contains(f.getId())) {
                ordered.add(f.getId());
            }
        }
        return ordered;
    }

    /**
     * Maps each ordered id back to its Filter; every id comes from the registry keys, so the
     * lookups find a filter.
     */
    public List<Filter> getAllFilters() {
        List<Filter> result = new ArrayList<>();
        List<Integer> ordered = getOrderedFilterIds();
        for (int fid : ordered) {
            result.add(filters.get(fid));
        }
        return result;
    }

    /**
     * Returns a copy in current display order, so callers can iterate it while reorderPacksByUsage
     * replaces the map.
     */
    public List<LayerState2> getPackList() {
        synchronized (packs) {
            return new ArrayList<>(packs.values());
        }
    }

    /**
     * Returns null for an unknown item id.
     */
    public LayerState2 getPack(int itemId) {
        synchronized (packs) {
            return packs.get(itemId);
        }
    }

    /** Returns the last pack that lists the filter, or 21 when none does. */
    public int findPackOfFilter(int filterId) {
        int packId;
        synchronized (packs) {
            packId = 21;
            for (LayerState2 s : packs.values()) {
                // Packs with no id list, such as "enabled", never match.
                if (s.getPoints() == null) continue;
                for (int fid : s.getPoints()) {
                    if (fid == filterId) {
                        packId = s.getItemId();
                        // Ends only the inner scan. The outer loop keeps going, so a later pack
                        // overrides an earlier one. For example, 114 sits in both pack 21 and
                        // LIGHTER and resolves to LIGHTER (1).
                        break;
                    }
                }
            }
        }
        return packId;
    }

    /**
     * Scores each pack by the summed counts of its filters and puts the default packs first, then
     * the scored packs by score in descending order. Packs that got no count are not carried into
     * the new map. Finally it reassigns pack ids from usage.
     */
    public void reorderPacksByUsage(Map<Integer, Integer> usageCounts) {
        Map<Integer, Integer> scores = new LinkedHashMap<>();
        Map<Integer, List<Integer>> orderedFiltersByCategory = new HashMap<>();

        for (Map.Entry<Integer, Integer> entry : usageCounts.entrySet()) {
            int filterId = entry.getKey();
            int count = entry.getValue();
            // Each filter counts toward the single pack findPackOfFilter returns, which is the
            // last pack listing it.
            int catId = findPackOfFilter(filterId);
            // Pack 21 is never scored, because createDefaultPacks always puts it first anyway.
            if (catId != 21) {
                Integer prev = scores.get(catId);
                if (prev == null) {
                    scores.put(catId, count);
                } else {
                    scores.put(catId, prev + count);
                }
            }
            // Unlike scores, this grouping also collects ids that fall under 21.
            List<Integer> ordered = orderedFiltersByCategory.get(catId);
            if (ordered == null) {
                ordered = new ArrayList<>();
                orderedFiltersByCategory.put(catId, ordered);
            }
            ordered.add(filterId);
        }

        // Order filters inside each category by usage
        for (List<Integer> filterIds : orderedFiltersByCategory.values()) {
            // Sorts each group by count, highest first; ids with a null count sort last. The sort
            // is stable, so ties keep their usageCounts iteration order.
            Collections.sort(filterIds, (a, b) -> {
                Integer sa = usageCounts.get(a);
                Integer sb = usageCounts.get(b);
                int ia = sa != null ? sa : Integer.MIN_VALUE;
                int ib = sb != null ? sb : Integer.MIN_VALUE;
                return Integer.compare(ib, ia);
            });
        }

        // Example: counts {114:5, 56:3, 68:4} give LIGHTER 5 and TWILIGHT 7, so TWILIGHT comes
        // before LIGHTER. Equal scores keep first-seen order.
        List<Map.Entry<Integer, Integer>> sorted = new ArrayList<>(scores.entrySet());
        Collections.sort(sorted, (e1, e2) ->
                e2.getValue().compareTo(e1.getValue())
        );

        Map<Integer, LayerState2> reordered = new LinkedHashMap<>();
        // A fresh call, so the enabled pack reflects the current enabled state rather than the
        // state at construction.
        putPacks(reordered, createDefaultPacks());

        synchronized (packs) {
            for (Map.Entry<Integer, Integer> entry : sorted) {
                int catId = entry.getKey();
                LayerState2 state = packs.get(catId);
                // A scored key can be missing only if packs no longer holds it; that entry is
                // logged and skipped.
                if (state == null) {
                    Logger.d("----null category for filter id = %s", catId);
                    continue;
                }
                state.getLabel();
                entry.getValue();
                reordered.put(catId, state);
            }
            // Replaced inside the lock so readers never see an empty or half-filled map.
            packs.clear();
            packs.putAll(reordered);
            // The group lists feed the usage branch for packs 29 and 30; every other pack is
            // handled by position in its new state.
            applyUsageCounts(orderedFiltersByCategory);
        }
    }

    /**
     * Collects in registry map order, not display order.
     */
    public List<Filter> getEnabledFilters() {
        List<Filter> result = new ArrayList<>();
        for (Filter f : filters.values()) {
            if (f.isEnabled()) result.add(f);
        }
        return result;
    }

    public Filter getFilter(int id) {
        return filters.get(id);
    }

    /**
     * Unknown packs give a new empty list. The enabled pack exists only when some filter was
     * enabled when the default packs were last built.
     */
    public List<Filter> getFiltersForPack(int itemId) {
        synchronized (packs) {
            LayerState2 state = packs.get(itemId);
            if (state == null) {
                return new ArrayList<>();
            }
            // Checked after the existence test, so the enabled list is returned only while that
            // pack is present in the map.
            if (itemId == R.id.enabled) {
                return getEnabledFilters();
            }
            // Pack 21 returns every registered filter in display order, not just defaultFilterIds.
            if (itemId == 21) {
                return getAllFilters();
            }
            // Other packs keep their listed order and skip ids with no registered filter.
            return filtersForIds(state.getPoints());
        }
    }

    /**
     * Find which category a filter belongs to: the category of its id range,
     * 0 for any other known filter, −1 if the filter is unknown.
     */
    public int findCategoryForFilter(int filterId) {
        // Starting at 0 means a range match is recognised only for a positive category key; both
        // keys, 155 and 598, are positive.
        int categoryId = 0;
        // Check the id ranges first
        for (int catId : categoryRanges.keySet()) {
            int[] range = categoryRanges.get(catId);
            // Bounds are inclusive: 491 and 502 both match 155, and 610 matches 598.
            if (range != null && filterId >= range[0] && filterId <= range[1]) {
                categoryId = catId;
                break;
            }
        }
        if (categoryId > 0) {
            return categoryId;
        }
        // Known filters outside every range, for example 114, give 0; an unknown id such as 9999
        // gives -1.
        if (getFilter(filterId) != null) {
            return 0;
        }
        return -1;
    }
}
