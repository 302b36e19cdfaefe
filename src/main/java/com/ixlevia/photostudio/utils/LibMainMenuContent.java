/*
 * Builds the ordered list of menu entries for one editing mode and serves it through
 * MenuItemSource. The static factory calls the private constructor, which stores the mode, creates
 * an empty list and fills it by dispatching on the mode. After that, callers can only read the
 * list with get or prune it by id with removeItems. Each entry pairs a menu id, a label string and
 * a drawable resource, and the list order is the order in which entries are added.
 */
package com.ixlevia.photostudio.utils;

import android.os.Build;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ixlevia.posters.R;
import app.context.StudioLib;

public class LibMainMenuContent implements MenuItemSource {
    /**
     * Live list shared by get and removeItems; addTextItems replaces this instance before filling
     * it.
     */
    private List<MainMenuItem> items;

    private Type type;

    /**
     * TEXT, TEXT_MASK and EDIT_TEXT all go through addTextItems; STICKER and COLORED_STICKER
     * differ only in the leading fill entry.
     */
    public enum Type {
        TEXT,
        TEXT_MASK,
        EDIT_TEXT,
        STICKER,
        COLORED_STICKER,
        PNG_STICKER
    }

    /**
     * Returns the interface type, so callers reach the list only through get and removeItems.
     */
    public static MenuItemSource create(Type type) {
        return new LibMainMenuContent(type);
    }

    private LibMainMenuContent(Type type) {
        this.type = type;
        items = new ArrayList<>();

        // Must run after type is assigned, because fillMenu and addTextItems both branch on it.
        fillMenu();
    }

    private void fillMenu() {
        // A null type makes this enum switch throw NullPointerException, so create never yields a
        // half-built source.
        switch (type) {
            case TEXT:
            case TEXT_MASK:
            case EDIT_TEXT:
                addTextItems();
                return;
            case COLORED_STICKER:
                addStickerItems(false);
                return;
            case STICKER:
                addStickerItems(true);
                return;
            case PNG_STICKER:
                // Last case, so no return is needed to avoid falling through.
                addPngStickerItems();
        }
    }

    /**
     * Seven entries: both flips, shadow, two alignments and two angle resets, with no fill, border
     * or glow.
     */
    private void addPngStickerItems() {
        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));

        items.add(new MainMenuItem(R.id.button_menu_shadow,  R.string.text_shadow, R.drawable.shadow_text_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }

    /**
     * STICKER passes true and gets ten entries with fill first; COLORED_STICKER passes false and
     * gets the remaining nine.
     */
    private void addStickerItems(boolean isMultiColor) {
        if (isMultiColor) {
            items.add(new MainMenuItem(R.id.text_editor_color, R.string.fill, R.drawable.picframes_texture_selector));
        }

        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_border, R.string.text_border, R.drawable.bordure_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_glow, R.string.text_glow, R.drawable.sticker_glow_selector));
        items.add(new MainMenuItem(R.id.button_menu_shadow,  R.string.text_shadow, R.drawable.shadow_text_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }

    private void addTextItems() {
        // The constructor's list is still empty at this point, so replacing it loses nothing.
        items = new ArrayList<>();
        // EDIT_TEXT gets a short input menu of three or four entries instead of the styling menu.
        if (type == Type.EDIT_TEXT) {
            items.add(new MainMenuItem(R.id.enter_text, R.string.enter, R.drawable.ic_keyboard));
            // The presets provider is checked once, at construction; a provider set later does not
            // add the entry.
            if (StudioLib.getPresetsProvider() != null) {
                items.add(new MainMenuItem(R.id.presets_text, R.string.presets, R.drawable.ic_text_preset));
            }
            items.add(new MainMenuItem(R.id.enter_style_text, R.string.enter_text_style, R.drawable.ic_keyboard2));
            items.add(new MainMenuItem(R.id.ready_text, R.string.ready, R.drawable.ic_templates));
        } else {
            items.add(new MainMenuItem(R.id.edit_text, R.string.text_editor, R.drawable.ic_text));
            items.add(new MainMenuItem(R.id.menu_text_size, R.string.text_size, R.drawable.text_size_normal));
            items.add(new MainMenuItem(R.id.font, R.string.font, R.drawable.font_selector));

            // Only TEXT gets these five styling entries; TEXT_MASK skips them. For example, on API
            // 21 or above TEXT_MASK ends with 17 entries and TEXT with 22.
            if (type == Type.TEXT) {
                items.add(new MainMenuItem(R.id.text_editor_styles, R.string.text_styles, R.drawable.font_template_selector));
                items.add(new MainMenuItem(R.id.text_editor_color, R.string.fill, R.drawable.picframes_texture_selector));
                items.add(new MainMenuItem(R.id.text_editor_background, R.string.text_backgorund, R.drawable.menu_text_bg_selector));
                items.add(new MainMenuItem(R.id.text_editor_border, R.string.text_border, R.drawable.bordure_selector));
                items.add(new MainMenuItem(R.id.text_editor_shadow, R.string.text_shadow, R.drawable.shadow_text_selector));
            }

            items.add(new MainMenuItem(R.id.text_editor_mask,  R.string.mask, R.drawable.mask_selector));
            items.add(new MainMenuItem(R.id.text_editor_line_spacing, R.string.text_line_spacing, R.drawable.ic_top_swap_v));
            // Letter spacing is offered only on API level 21 and above, so each non-EDIT_TEXT text
            // menu has one entry fewer on older devices.
            if (Build.VERSION.SDK_INT >= 21) {
                items.add(new MainMenuItem(R.id.text_editor_letter_spacing, R.string.text_letter_spacing, R.drawable.ic_letter_spacing_selector));
            }
            items.add(new MainMenuItem(R.id.text_editor_glow, R.string.text_glow, R.drawable.glow_text_selector));
            items.add(new MainMenuItem(R.id.text_editor_path, R.string.text_editor_path, R.drawable.shape_simple_selector));
            items.add(new MainMenuItem(R.id.text_editor_remove_text, R.string.remove, R.drawable.action_bar_item_delete_selector));
            items.add(new MainMenuItem(R.id.text_editor_aligment, R.string.text_alignment, R.drawable.font_align_selector));
            items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
            items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
            items.add(new MainMenuItem(R.id.text_editor_mirror, R.string.text_mirror, R.drawable.mirror_selector));
            items.add(new MainMenuItem(R.id.text_menu_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
            items.add(new MainMenuItem(R.id.text_menu_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
            items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
            items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
        }
    }


    /**
     * For each id, removes only the first entry with that id, then moves to the next id. An id
     * with no match is skipped, and passing the same id twice removes two matching entries.
     * Removing through the iterator avoids ConcurrentModificationException.
     */
    @Override
    public void removeItems(int... ids) {
        for (int id : ids) {
            for (Iterator<MainMenuItem> it = items.iterator(); it.hasNext();) {
                MainMenuItem item = it.next();
                if (item.getId() == id) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so later removeItems calls and any changes the caller
     * makes are seen on both sides.
     */
    @Override
    public List<MainMenuItem> get() {
        return items;
    }
}
