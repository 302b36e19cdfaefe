/*
 * Process-wide registry of text cookies that hands out cookie lists by a negative type code. Types
 * -1 and -2 are served from a fixed table built once in the constructor, filtered by the id range
 * stored for each type. The other known types are delegated to TextCookieCache or
 * TextTemplateCache. Any type it does not handle yields an empty Vector rather than null.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TextCookieRegistry {
    // type -> (highest id, lowest id) of the cookies that belong to it
    private Map<Integer, Pair<Integer, Integer>> pairRanges = new HashMap<>();
    /**
     * Built-in cookies keyed by the id passed to create or createStyled; it is filled once and
     * only read afterwards.
     */
    private Map<Integer, TextCookie> cookies;

    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static TextCookieRegistry instance;

    private TextCookieRegistry() {
        // Type -1 covers ids -23 through -2 and type -2 covers ids -33 through -24, matching the
        // two blocks of entries that initCookies puts in the table.
        pairRanges.put(-1, new Pair<>(-2, -23));
        pairRanges.put(-2, new Pair<>(-24, -33));

        cookies = new HashMap<>();
        initCookies();
    }

    public static TextCookieRegistry getInstance() {
        if (instance == null) {
            instance = new TextCookieRegistry();
        }

        return instance;
    }

    /**
     * Ids -2 to -23 use plain create and ids -24 to -33 use createStyled with extra numeric
     * arguments. Each block lines up with one pairRanges entry, so adding a cookie outside these
     * ids also requires widening a range.
     */
    private void initCookies() {
        cookies.put(-2, TextCookie.create(-2, 100001150, 100001172));
        cookies.put(-3, TextCookie.create(-3, 100001151, 100001173));
        cookies.put(-4, TextCookie.create(-4, 100001152, 100001174));
        cookies.put(-5, TextCookie.create(-5, 100001153, 100001175));
        cookies.put(-6, TextCookie.create(-6, 100001154, 100001176));
        cookies.put(-7, TextCookie.create(-7, 100001155, 100001177));
        cookies.put(-8, TextCookie.create(-8, 100001156, 100001178));
        cookies.put(-9, TextCookie.create(-9, 100001157, 100001179));
        cookies.put(-10, TextCookie.create(-10, 100001158, 100001180));
        cookies.put(-11, TextCookie.create(-11, 100001159, 100001181));
        cookies.put(-12, TextCookie.create(-12, 100001160, 100001182));
        cookies.put(-13, TextCookie.create(-13, 100001161, 100001183));
        cookies.put(-14, TextCookie.create(-14, 100001162, 100001184));
        cookies.put(-15, TextCookie.create(-15, 100001163, 100001185));
        cookies.put(-16, TextCookie.create(-16, 100001164, 100001186));
        cookies.put(-17, TextCookie.create(-17, 100001165, 100001187));
        cookies.put(-18, TextCookie.create(-18, 100001166, 100001188));
        cookies.put(-19, TextCookie.create(-19, 100001167, 100001189));
        cookies.put(-20, TextCookie.create(-20, 100001168, 100001190));
        cookies.put(-21, TextCookie.create(-21, 100001169, 100001191));
        cookies.put(-22, TextCookie.create(-22, 100001170, 100001192));
        cookies.put(-23, TextCookie.create(-23, 100001171, 100001193));

        cookies.put(-24, TextCookie.createStyled(-24, 100001194, 100001195, 64, 158, 6, 45, 26));
        cookies.put(-25, TextCookie.createStyled(-25, 100001196, 100001197, 67, 191, 16, 29, 32));
        cookies.put(-26, TextCookie.createStyled(-26, 100001198, 100001199, 65, 250, 6, 45, 24));
        cookies.put(-27, TextCookie.createStyled(-27, 100001200, 100001201, 41, 250, 12, 29, 33));
        cookies.put(-28, TextCookie.createStyled(-28, 100001212, 100001213, 26, 250, 37, 29, 40));
        cookies.put(-29, TextCookie.createStyled(-29, 100001202, 100001203, 50, 250, 12, 29, 33));
        cookies.put(-30, TextCookie.createStyled(-30, 100001204, 100001205, 42, 250, 12, 29, 33));
        cookies.put(-31, TextCookie.createStyled(-31, 100001206, 100001207, 41, 250, 44, 29, 40));
        cookies.put(-32, TextCookie.createStyled(-32, 100001208, 100001209, 50, 250, 44, 29, 40));
        cookies.put(-33, TextCookie.createStyled(-33, 100001210, 100001211, 50, 77, 15, 29, 36));
    }


    /**
     * Types -3 and -5 come from TextCookieCache, with -5 always asking for the unlocked,
     * unsorted-flag variant. Types -4 and -6 build template cookies: -4 always uses category 0,
     * while -6 uses catId. catId is ignored by every other type, and includeLocked is ignored for
     * -1, -2 and -5.
     */
    public Vector<TextCookie> getCookiesByType(int type, int catId, boolean includeLocked) {
        Vector<TextCookie> result = null;

        switch (type) {
            case -5:
                result = TextCookieCache.getInstance().getSortedCookies(false, false);
                break;
            case -3:
                result = TextCookieCache.getInstance().getCookies(includeLocked);
                break;
            case -4:
                result = TextTemplateCache.getInstance().buildCookies(0, includeLocked);
                break;
            case -6:
                result = TextTemplateCache.getInstance().buildCookies(catId, includeLocked);
                break;
            case -1:
            case -2:
                {
                    result = new Vector<>();
                    Pair<Integer, Integer> range = pairRanges.get(type);
                    if (range != null) {
                        // Filtering checks getId() against the range rather than the map key. The
                        // result follows HashMap iteration order, not id order.
                        for (Map.Entry<Integer, TextCookie> entry : cookies.entrySet()) {
                            TextCookie cookie = entry.getValue();
                            // Worked example for type -1, range (-2, -23): a cookie with id -10
                            // passes because -10 >= -23 and -10 <= -2, while id -24 fails the
                            // upper test.
                            if (cookie.getId() >= range.second && cookie.getId() <= range.first) {
                                result.add(cookie);
                            }
                        }
                    }
                    break;
                }
        }

        // Unknown types leave result null and get a new empty Vector, so callers never receive
        // null.
        return (result == null) ? new Vector<>() : result;
    }

}
