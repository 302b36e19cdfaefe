/*
 * Builds an int table, sized by the length of EnumValues.values(3), whose entries 0, 1 and 2 hold
 * 1, 2 and 3.
 */
package app.enummap;

import app.enums.EnumValues;

/**
 * Switch mapping from enum ordinals to case indices.
 */
public abstract class OrdinalMap
{
    public static final int[] ordinalMap;
    
    static {
        // Slots past index 2 stay 0, because Java zero-fills new int arrays.
        ordinalMap = new int[EnumValues.values(3).length];
        try {
            OrdinalMap.ordinalMap[0] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            OrdinalMap.ordinalMap[1] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
        try {
            OrdinalMap.ordinalMap[2] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {}
    }
}
