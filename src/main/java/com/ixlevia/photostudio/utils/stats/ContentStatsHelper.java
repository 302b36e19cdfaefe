/*
 * Parses integer pairs out of text assets. readIntMapFromAsset reads the file line by line and
 * splits each line into numbers with parseIntegers. Only lines that yield exactly two numbers are
 * kept, as a key and its value, in first-seen key order. Errors are logged rather than thrown, so
 * callers get whatever was read before the failure.
 */
package com.ixlevia.photostudio.utils.stats;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.context.StudioLib;

public class ContentStatsHelper {

    /**
     * Parse integers from string by regexp for non-digit symbols.
     *
     * @param str with numbers
     * @return list of integers
     */
    public static List<Integer> parseIntegers(String str) {
        List<Integer> integers = new ArrayList<>();
        // Splits on runs of non-digits, so a leading separator leaves an empty first element. For
        // example, " 12, 34" gives ["", "12", "34"], which ends up as [12, 34]. A minus sign also
        // counts as a separator, so "-5" is read as 5.
        String[] strings = str.split("[^\\d]+");

        for (String intStr: strings) {
            if (intStr.isEmpty()) continue;
            // A digit run beyond the int range throws NumberFormatException, which the caller
            // catches per line.
            int value = Integer.parseInt(intStr);
            integers.add(value);
        }

        return integers;
    }

    /**
     * Determines request preset type.
     *
     */
    public enum ContentStatsRequestPresetType {

        ALL,

        TEXT
    }

    /**
     * Reads "key value" integer pairs from an asset file, one pair per line.
     */
    public static Map<Integer, Integer> readIntMapFromAsset(String assetFileName) {
        Context context = StudioLib.getAppContext();

        Map<Integer, Integer> valuesMap = new LinkedHashMap<>();
        try (InputStream is = context.getAssets().open(assetFileName)) {
            InputStreamReader streamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(streamReader);
            String line = reader.readLine();
            while (line != null) {
                if (!line.isEmpty()) {
                    try {
                        List<Integer> values = parseIntegers(line);
                        // Lines with one number or with three or more numbers are ignored.
                        if (values.size() == 2) {
                            Integer key = values.get(0);
                            Integer value = values.get(1);

                            // A repeated key overwrites the earlier value, but LinkedHashMap keeps
                            // the key's first position.
                            valuesMap.put(key, value);
                        }
                    } catch (NumberFormatException e) {
                        timber.log.Timber.e(e, "::::Couldn't parse to int: %s", line);
                    }
                }
                line = reader.readLine();
            }
        } catch (Exception e) {
            timber.log.Timber.e(e, "::::Error:");
        }
        return valuesMap;
    }
}
