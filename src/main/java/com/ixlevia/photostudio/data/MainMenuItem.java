/*
 * Holds one main menu entry: an item id plus integer title and icon values, set once in the
 * constructor and read back through getters.
 */
package com.ixlevia.photostudio.data;

public class MainMenuItem {

    public enum Category {
        NONE,
        BEAUTY,
        MAGIC_TOOLS,
        TRANSFORM,
        TUNE
    }

    private int itemId;
    private int titleRes;
    private int iconRes;
    private int position = -1;

    private Category category = Category.NONE;

    /**
     * Stores the arguments as given, with no checks, while position and category keep their
     * defaults.
     */
    public MainMenuItem(int itemId, int titleRes, int iconRes) {
        this.itemId = itemId;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getItemId() {
        return itemId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

}
