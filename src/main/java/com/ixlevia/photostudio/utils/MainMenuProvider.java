/*
 * Declares how main menu items are supplied for a given menu type, as a non-null list.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.List;

public interface MainMenuProvider {
    @NonNull
    List<MainMenuItem> getMainMenuItems(int type);
}
