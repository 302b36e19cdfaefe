/*
 * Builds the item lists for several numbered menus. getMainMenuItems starts a fresh list, picks
 * one add method by menu id, and each add method appends MainMenuItem entries of view id, string
 * id and drawable id in a fixed order. Several menus share entries: the preset entries reappear in
 * the home menu, the simple tool menu is a subset of the tool menu, and the extra menu mirrors the
 * edit menu. Two tool lists add their first entry only when the build config has none of its
 * restricted, limited or customized flags set.
 */
package com.ixlevia.photostudio.utils;

import androidx.annotation.NonNull;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.ArrayList;
import java.util.List;

import app.context.StudioConfig;
import app.context.StudioLib;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ViewIds;

public class MainMenuBuilder implements MainMenuProvider {
    /**
     * Scratch list for the menu being built; it is null before the first getMainMenuItems call, so
     * the add methods may only run after that method has assigned it.
     */
    private List<MainMenuItem> items;

    /**
     * Four entries, used for menu 7; its first shares view id, string and icon with the sixth
     * entry of the tool menu.
     */
    private void addMainItems() {
        items.add(new MainMenuItem(ViewIds.idUpperL1, StringIds.twoIdLowerD1, DrawableIds.resourceIdV));
        items.add(new MainMenuItem(ViewIds.idLowerH6, StringIds.twoIdLowerT3, DrawableIds.resourceIdR0));
        items.add(new MainMenuItem(ViewIds.idUpperK1, StringIds.twoIdLowerE1, DrawableIds.resourceIdJ0));
        items.add(new MainMenuItem(ViewIds.idUpperG4, StringIds.twoIdLowerX3, DrawableIds.resourceIdLowerQ0));
    }

    /**
     * Three entries for menu 5; the home menu starts and ends with these same three, the first
     * also appearing in both tool menus.
     */
    private void addPresetItems() {
        items.add(new MainMenuItem(ViewIds.idLowerK3, StringIds.twoIdLowerR3, DrawableIds.resourceIdW0));
        items.add(new MainMenuItem(ViewIds.idUpperB0, StringIds.twoIdR4, DrawableIds.resourceIdLowerW0));
        items.add(new MainMenuItem(ViewIds.idUpperA0, StringIds.twoIdLowerH3, DrawableIds.resourceIdLowerN0));
    }

    /**
     * Ten entries for menus 6 and 101; addExtraItems repeats the same list but swaps the view ids
     * of the seventh and eighth entries while keeping their strings and icons.
     */
    private void addEditItems() {
        items.add(new MainMenuItem(ViewIds.idLowerP3, StringIds.twoIdLowerY2, DrawableIds.resourceIdLowerY0));
        items.add(new MainMenuItem(ViewIds.idLowerQ3, StringIds.twoIdJ3, DrawableIds.resourceIdLowerZ0));
        items.add(new MainMenuItem(ViewIds.idLowerR3, StringIds.twoIdLowerU5, DrawableIds.resourceIdA0));
        items.add(new MainMenuItem(ViewIds.idLowerO3, StringIds.twoIdLowerX0, DrawableIds.resourceIdLowerX0));
        items.add(new MainMenuItem(ViewIds.idUpperO2, StringIds.twoIdLowerK, DrawableIds.resourceIdLowerN));
        items.add(new MainMenuItem(ViewIds.idUpperN2, StringIds.twoIdLowerJ, DrawableIds.resourceIdLowerM));
        items.add(new MainMenuItem(ViewIds.idLowerB3, StringIds.twoIdLowerN1, DrawableIds.resourceIdP));
        items.add(new MainMenuItem(ViewIds.idLowerC3, StringIds.twoIdLowerO1, DrawableIds.resourceIdQ));
        items.add(new MainMenuItem(ViewIds.idUpperC3, StringIds.twoIdLowerO, DrawableIds.resourceIdLowerU0));
        items.add(new MainMenuItem(ViewIds.idLowerU3, StringIds.twoIdLowerN, DrawableIds.resourceIdLowerT0));
    }

    /**
     * Five entries, or six when howItem is true; menu 3 passes true and menu 4 false, and the
     * optional entry sits second in the list.
     */
    private void addHomeItems(boolean howItem) {
        items.add(new MainMenuItem(ViewIds.idLowerK3, StringIds.twoIdLowerR3, DrawableIds.resourceIdW0));
        if (howItem) {
            items.add(new MainMenuItem(ViewIds.idUpperQ5, StringIds.twoIdLowerJ1, DrawableIds.resourceIdM));
        }
        items.add(new MainMenuItem(ViewIds.idLowerS3, StringIds.twoIdH4, DrawableIds.resourceIdLowerT));
        items.add(new MainMenuItem(ViewIds.idLowerT3, StringIds.twoIdK4, DrawableIds.resourceIdU));
        items.add(new MainMenuItem(ViewIds.idUpperB0, StringIds.twoIdR4, DrawableIds.resourceIdLowerW0));
        items.add(new MainMenuItem(ViewIds.idUpperA0, StringIds.twoIdLowerH3, DrawableIds.resourceIdLowerN0));
    }

    private void addToolItems() {
        // The config is read on every build, so a change in build flags shows on the next call.
        StudioConfig config = StudioLib.getBuildConfig();
        // All three flags must be false for this entry; for example, a limited build gets 17
        // entries here instead of 18.
        if (!config.isRestricted && !config.isLimited && !config.isCustomized) {
            items.add(new MainMenuItem(ViewIds.idUpperR5, StringIds.twoIdLowerX2, DrawableIds.resourceIdLowerF1));
        }
        items.add(new MainMenuItem(ViewIds.idUpperG1, StringIds.twoIdI4, DrawableIds.resourceIdE0));
        items.add(new MainMenuItem(ViewIds.idLowerK3, StringIds.twoIdLowerR3, DrawableIds.resourceIdW0));
        items.add(new MainMenuItem(ViewIds.idUpperB3, StringIds.twoIdS4, DrawableIds.resourceIdT0));
        items.add(new MainMenuItem(ViewIds.idUpperV1, StringIds.twoIdLowerQ1, DrawableIds.resourceIdR));
        items.add(new MainMenuItem(ViewIds.idLowerH6, StringIds.twoIdLowerT3, DrawableIds.resourceIdR0));
        items.add(new MainMenuItem(ViewIds.idLowerA6, StringIds.twoIdV4, DrawableIds.resourceIdU0));
        items.add(new MainMenuItem(ViewIds.idUpperQ5, StringIds.twoIdLowerJ1, DrawableIds.resourceIdN0));
        items.add(new MainMenuItem(ViewIds.idUpperP5, StringIds.twoIdH4, DrawableIds.resourceIdLowerT));
        items.add(new MainMenuItem(ViewIds.idUpperS5, StringIds.twoIdK4, DrawableIds.resourceIdU));
        items.add(new MainMenuItem(ViewIds.idUpperZ5, StringIds.twoIdR4, DrawableIds.resourceIdS0));
        items.add(new MainMenuItem(ViewIds.idUpperO5, StringIds.twoIdG4, DrawableIds.resourceIdK0));
        items.add(new MainMenuItem(ViewIds.idUpperV5, StringIds.twoIdC2, DrawableIds.resourceIdLowerI0));
        items.add(new MainMenuItem(ViewIds.idUpperU5, StringIds.twoIdM4, DrawableIds.resourceIdZ));
        items.add(new MainMenuItem(ViewIds.idUpperT5, StringIds.twoIdL4, DrawableIds.resourceIdX));
        items.add(new MainMenuItem(ViewIds.idUpperX5, StringIds.twoIdJ4, DrawableIds.resourceIdO0));
        items.add(new MainMenuItem(ViewIds.idUpperY5, StringIds.twoIdLowerZ3, DrawableIds.resourceIdD));
        items.add(new MainMenuItem(ViewIds.idUpperW5, StringIds.twoIdO4, DrawableIds.resourceIdLowerK0));
    }

    /**
     * Same leading entries and flag check as addToolItems, but six tool entries are left out,
     * giving 11 entries, or 12 when the flags allow the first.
     */
    private void addSimpleToolItems() {
        StudioConfig config = StudioLib.getBuildConfig();
        if (!config.isRestricted && !config.isLimited && !config.isCustomized) {
            items.add(new MainMenuItem(ViewIds.idUpperR5, StringIds.twoIdLowerX2, DrawableIds.resourceIdLowerF1));
        }
        items.add(new MainMenuItem(ViewIds.idUpperG1, StringIds.twoIdI4, DrawableIds.resourceIdE0));
        items.add(new MainMenuItem(ViewIds.idLowerK3, StringIds.twoIdLowerR3, DrawableIds.resourceIdW0));
        items.add(new MainMenuItem(ViewIds.idUpperB3, StringIds.twoIdS4, DrawableIds.resourceIdT0));
        items.add(new MainMenuItem(ViewIds.idUpperV1, StringIds.twoIdLowerQ1, DrawableIds.resourceIdR));
        items.add(new MainMenuItem(ViewIds.idUpperS5, StringIds.twoIdK4, DrawableIds.resourceIdU));
        items.add(new MainMenuItem(ViewIds.idUpperV5, StringIds.twoIdC2, DrawableIds.resourceIdLowerI0));
        items.add(new MainMenuItem(ViewIds.idUpperU5, StringIds.twoIdM4, DrawableIds.resourceIdZ));
        items.add(new MainMenuItem(ViewIds.idUpperT5, StringIds.twoIdL4, DrawableIds.resourceIdX));
        items.add(new MainMenuItem(ViewIds.idUpperX5, StringIds.twoIdJ4, DrawableIds.resourceIdO0));
        items.add(new MainMenuItem(ViewIds.idUpperY5, StringIds.twoIdLowerZ3, DrawableIds.resourceIdD));
        items.add(new MainMenuItem(ViewIds.idUpperW5, StringIds.twoIdO4, DrawableIds.resourceIdLowerK0));
    }

    /**
     * Ten entries shared with the edit menu layout; menu 8 stops there and menu 9 gets three more.
     */
    private void addExtraItems(boolean isExtendedTool) {
        items.add(new MainMenuItem(ViewIds.idLowerP3, StringIds.twoIdLowerY2, DrawableIds.resourceIdLowerY0));
        items.add(new MainMenuItem(ViewIds.idLowerQ3, StringIds.twoIdJ3, DrawableIds.resourceIdLowerZ0));
        items.add(new MainMenuItem(ViewIds.idLowerR3, StringIds.twoIdLowerU5, DrawableIds.resourceIdA0));
        items.add(new MainMenuItem(ViewIds.idLowerO3, StringIds.twoIdLowerX0, DrawableIds.resourceIdLowerX0));
        items.add(new MainMenuItem(ViewIds.idUpperO2, StringIds.twoIdLowerK, DrawableIds.resourceIdLowerN));
        items.add(new MainMenuItem(ViewIds.idUpperN2, StringIds.twoIdLowerJ, DrawableIds.resourceIdLowerM));
        items.add(new MainMenuItem(ViewIds.idLowerF6, StringIds.twoIdLowerN1, DrawableIds.resourceIdP));
        items.add(new MainMenuItem(ViewIds.idLowerG6, StringIds.twoIdLowerO1, DrawableIds.resourceIdQ));
        items.add(new MainMenuItem(ViewIds.idUpperC3, StringIds.twoIdLowerO, DrawableIds.resourceIdLowerU0));
        items.add(new MainMenuItem(ViewIds.idLowerU3, StringIds.twoIdLowerN, DrawableIds.resourceIdLowerT0));

        // Only menu 9 passes true, so it ends with 13 entries.
        if (isExtendedTool) {
            items.add(new MainMenuItem(ViewIds.idUpperG5, StringIds.twoIdLowerS1, DrawableIds.resourceIdH0));
            items.add(new MainMenuItem(ViewIds.idUpperF5, StringIds.twoIdLowerR1, DrawableIds.resourceIdG0));
            items.add(new MainMenuItem(ViewIds.idUpperH5, StringIds.twoIdLowerT1, DrawableIds.resourceIdI0));
        }
    }

    @Override
    @NonNull
    public List<MainMenuItem> getMainMenuItems(int menuId) {
        // A fresh list on every call means a list handed out earlier is never changed by later
        // builds.
        items = new ArrayList<>();
        switch (menuId) {
            // Cases 3 and 4 differ only in the optional second home entry.
            case 3:
                addHomeItems(true);
                break;
            case 4:
                addHomeItems(false);
                break;
            case 5:
                addPresetItems();
                break;
            case 1:
                addToolItems();
                break;
            case 2:
                addSimpleToolItems();
                break;
            // Both ids share one method, and the flag passed is simply whether the id is 9.
            case 8:
            case 9:
                addExtraItems(menuId == 9);
                break;
            // Both ids produce the identical edit list.
            case 6:
            case 101:
                addEditItems();
                break;
            case 7:
                addMainItems();
                break;

            // Unknown ids return an empty list rather than null.
            default:
                break;
        }
        return items;
    }
}
