/*
 * Gives ClipartSwipeyTabs the number of tabs and builds the TextView for each tab position.
 */
package com.ixlevia.photostudio.visual.components;

import android.widget.TextView;

public interface TabViewProvider {
    TextView createTabView(int position, ClipartSwipeyTabs tabs);

    int getCount();
}
