/*
 * Shows three color palettes stacked in one container, with only one visible at a time: a main
 * palette backed by RECENT_COLORS, a preset palette backed by PALETTE_COLORS and a custom palette
 * backed by savedColors. The ids 0, 1 and 2 name these three throughout. selectedPalette holds the
 * current id, getPaletteList maps an id to its list and getSelectedPaletteView maps it to its
 * view. Element clicks arrive through onElementClicked and tab clicks through onClick, and chosen
 * colors are passed to every registered ColorSelectionListener. The color lists are static, so
 * items added or removed by one picker are seen by every other, and the palette fields stay null
 * until the constructor has run setupViews.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.context.StudioLib;
import app.listeners.ColorActionHandler;
import app.listeners.ColorEditListener;
import app.listeners.ColorSelectionListener;
import com.ixlevia.posters.R;

import com.ixlevia.photostudio.utils.ColorUtils;
import com.ixlevia.photostudio.utils.CommonUtils;
import com.ixlevia.photostudio.utils.CustomColorsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("ViewConstructor")
public class ColorPickerView extends ConstraintLayout implements PaletteListener, View.OnClickListener {
    /**
     * Backing list of the main palette (id 0). It is filled from MAIN_PALETTE_COLORS in the static
     * block, then grows at the front with vignette colors, custom colors and the no-color item 0.
     */
    public static final ArrayList<Integer> RECENT_COLORS = new ArrayList<>();
    /**
     * Backing list of the preset palette (id 1), filled from PALETTE_COLOR_VALUES in the static
     * block.
     */
    public static final ArrayList<Integer> PALETTE_COLORS = new ArrayList<>();
    /**
     * Put ahead of the main palette colors by the constructor, and only when the host context's
     * class name matches the vignette editor.
     */
    public static final int[] VIGNETTE_COLORS = {-13287086, -11520687, -11578264, -9412795, -6055543, -7491936, -12426154, -13606295,
            -14608877, -3393987, -6135710, -6856542, -10524510, -10516831, -10444127, -10509696, -8937121, -6185377,
            -6125216, -6131105, -6135692, -12375997, -5330248, -6379068, -6506559, -6437958, -6372187, -5586018,
            -3949411, -4020323, -3957078, -4481341, -6316348};
    public static final int[] MAIN_PALETTE_COLORS = {-13828091, -10485749, -7208939, -4063203, -1048535, -131020, -121511, -43654, -32611,
            -86851, -141859, -13893631, -10551296, -7274496, -4063232, -1048575, -131072, -56026, -44204, -98175,
            -21848, -10540, -13826560, -10414592, -7199744, -3983872, -899840, -43776, -36066, -28848, -86656, -21125,
            -14937, -13824768, -10410239, -7193088, -4041728, -890112, -98048, -21426, -16004, -76119, -71992, -135969,
            -14019584, -10603263, -7450368, -4297471, -1275136, -23040, -84736, -15030, -11396, -7766, -69678,
            -14017535, -10862336, -7838463, -4683776, -1791488, -13824, -11263, -8890, -137351, -4440, -2350, -14277888,
            -11120896, -8161024, -5201664, -2373632, -4095, -69120, -3005, -2184, -1368, -812, -14802431, -12235520,
            -4996352, -2626816, -1707712, -1247883, -853849, -590636, -15326975, -13415679, -9529600, -9464063,
            -7815423, -4986368, -3871163, -2756232, -1837401, -16770048, -16760064, -11504896, -9529344, -5970687,
            -4920832, -3871419, -2821514, -4264023, -2165035, -16771072, -16697343, -16747264, -16739328, -16666112,
            -16663040, -16724919, -13837958, -7543130, -3542058, -16771323, -16763372, -16755678, -16747726, -16674752,
            -16732593, -16729235, -16725876, -13314648, -7412536, -3477277, -16772075, -16698313, -16756396, -16683405,
            -16741488, -16734291, -16730438, -16661304, -12921642, -7413020, -3674128, -16772067, -16764090, -16756629,
            -16683631, -16741963, -16734504, -16665377, -16661530, -12725782, -12856597, -7413259, -16706523, -16764331,
            -16756862, -16749649, -16742696, -16670209, -16665858, -16727554, -12791297, -7413251, -3477507, -16775398,
            -16704704, -16700319, -16761213, -16691292, -16752444, -16745266, -12478761, -8932635, -5780499, -2889993,
            -16710635, -16708301, -16770737, -16767379, -16764279, -16761179, -13475659, -10452540, -7691821, -5062175,
            -2694927, -16448492, -15660492, -14806448, -13820050, -13031542, -12176731, -10070091, -7898684, -5923887,
            -3949088, -2105616, -15989994, -14547148, -13234863, -11856020, -10412151, -9230427, -7451211, -5868347,
            -4286765, -2770974, -1451024, -15400426, -13499341, -11597999, -9761427, -8055670, -6349915, -4963659,
            -3839035, -2715439, -1788190, -926736, -14482923, -11664845, -8912559, -6224785, -3668600, -1112666,
            -642635, -42044, -96811, -85791, -76046, -13958897, -10551254, -7405502, -4390822, -1245070, -65398, -55907,
            -109391, -98105, -86822, -76051, -14024694, -10616544, -7405261, -4259770, -1245094, -65426, -55927,
            -174671, -32840, -152110, -76058, -1, -16777216, -14277082, -12566464, -10921639, -9211021, -7566196,
            -5855578, -4210753, -2500135, -855310, -11908534, -10131871, -7897732, -8815487, -6775904, -4805210,
            -4344406, -4802638, -4342087, -3749950, -2764344, -2499108};
    public static final int[] PALETTE_COLOR_VALUES = {-1, -3355444, -6710887, -10066330, -13421773, -16777216, -52, -103, -154, -205, -256,
            -3355648, -13210, -13312, -13261, -3368704, -3368653, -6724096, -26368, -26317, -3368602, -3381760,
            -6724045, -10079488, -13159, -26266, -39424, -3381709, -6737152, -10092544, -39373, -3394816, -52480,
            -65536, -3407872, -6750208, -13108, -26215, -39322, -52429, -65485, -3407821, -3368551, -3381658, -3394765,
            -6737101, -6750157, -13434880, -39271, -52378, -65434, -3394714, -6723994, -10079437, -26164, -52327,
            -65383, -3407770, -6737050, -10092493, -39220, -65332, -52276, -3381607, -3407719, -6750106, -13057, -26113,
            -39169, -52225, -65281, -3394663, -3368500, -3381556, -3407668, -3394612, -6750055, -6736999, -3381505,
            -3394561, -3407617, -6723943, -10092442, -3368449, -6736948, -6736897, -6749953, -10092391, -10079386,
            -6723892, -6723841, -6750004, -10079284, -10079335, -13434829, -3355393, -6710785, -10079233, -10092289,
            -13434727, -13434778, -6710836, -10066177, -10066228, -10066279, -13421671, -13421722, -13434625, -13434676,
            -13421620, -16777063, -16777114, -10053121, -13408513, -16776961, -16777012, -16763956, -16777165,
            -16750849, -16750900, -13408564, -16763905, -16764007, -16764058, -6697729, -13395457, -16737793, -10053172,
            -13408615, -16750951, -10040065, -13382401, -16724737, -13395508, -16737844, -16764109, -6697780, -10040116,
            -13395559, -10053223, -16751002, -13408666, -3342337, -6684673, -10027009, -16711681, -16724788, -6684724,
            -10027060, -13369396, -13369345, -16711732, -13382452, -16737895, -10040167, -13382503, -16724839,
            -13395610, -16737946, -16751053, -10027111, -13369447, -16711783, -13382554, -16724890, -16737997, -6684775,
            -10027162, -13369498, -16711834, -13395661, -16751104, -3342388, -6697831, -10040218, -10053274, -13408717,
            -16764160, -13369549, -16711885, -16711936, -16724992, -13382605, -16724941, -10027264, -10027213,
            -13369600, -13382656, -13395712, -16738048, -3342439, -6684826, -10040320, -10040269, -10053325, -13408768,
            -6684928, -6684877, -6697882, -6697984, -6697933, -10053376, -3342490, -3342592, -3342541, -3355495,
            -10066381, -13421824, -3355546, -3355597, -6710938, -6710989, -6711040, -10066432};
    /**
     * Values summed by getScrollOffset for palette 0; for position 3 it returns 30 + 25 + 25 = 80.
     */
    public static final int[] PALETTE0_ITEM_SIZES = {30, 25, 25, 51, 58, 30, 27, 26};
    /**
     * Values summed by getScrollOffset for palette 1; for position 3 it returns 6 + 6 + 24 = 36.
     */
    public static final int[] PALETTE1_ITEM_SIZES = {6, 6, 24, 15, 21, 33, 30, 81};
    /**
     * The block that the last setCustomColors call put at the front of RECENT_COLORS, in the same
     * order, so that the next call can find it and take it out before inserting its own.
     */
    private static final List<Integer> pendingColors = new ArrayList<>();
    /**
     * Backing list of the custom palette (id 2), read from CustomColorsStore once when the class
     * is loaded; the custom tab is hidden while it is empty.
     */
    public static ArrayList<Integer> savedColors = CustomColorsStore.getColors();

    static {
        // The arrays hold primitive ints, so each value is boxed into the Integer lists that the
        // palette views take.
        for (final int color : MAIN_PALETTE_COLORS) {
            RECENT_COLORS.add(color);
        }
        for (final int color : PALETTE_COLOR_VALUES) {
            PALETTE_COLORS.add(color);
        }
    }

    /**
     * While true, setSelectedColor returns without doing anything.
     */
    private boolean selectionLocked;
    /**
     * Id of the visible palette; -1 before the first palette is made active, and
     * getSelectedPaletteView treats -1 as the main palette.
     */
    private int selectedPalette = -1;
    private ColorPaletteView presetPalette, customPalette, mainPalette;
    /**
     * The palette last made visible; setColorPickerScroll scrolls this one.
     */
    private ColorPaletteView activePalette;
    private View presetTab, customTab, mainTab;
    /**
     * Notified in the order they were added; addColorListener refuses duplicates, and the list is
     * cleared on detach.
     */
    private final List<ColorSelectionListener> colorListeners = new ArrayList<>();
    /**
     * Dialog from the last showColorEditDialog call, kept so that its button handlers can dismiss
     * it.
     */
    private AlertDialog colorDialog;
    private ColorEditListener colorViewEventListener;
    private ColorActionHandler onColorActionListener;

    private ChooseColorLayoutListener chooseColorLayoutListener;

    /**
     * customColors are placed at the front of the main palette. layout is inflated into this view
     * and must contain mainTab, presetTab, customTab and paletteContainer. A columns value of -1
     * picks the column count automatically.
     */
    public ColorPickerView(final Context context, final int[] customColors,
                           final boolean setMaxColumns, final int layout, final int columns) {
        super(context, null);
        try {
            final String name = context.getClass().getName();
            // Because RECENT_COLORS is static, the vignette colors stay at its front for pickers
            // created later as well. Any exception here is swallowed so the picker is still built.
            if (name.equalsIgnoreCase("com.ixlevia.photostudio.visual.EditorVignetteActivity")) {
                final ArrayList<Integer> vignetteColors = new ArrayList<>();
                for (final int color : VIGNETTE_COLORS) {
                    vignetteColors.add(color);
                }
                RECENT_COLORS.addAll(0, vignetteColors);
            }
        } catch (final Exception ignored) {
        }
        setClickable(true);
        setFocusable(true);
        // Runs before setupViews, so the main palette is built from a list that already holds the
        // custom colors.
        setCustomColors(customColors);

        // Columns of -1 means automatic: 4 in the narrow landscape side panel unless setMaxColumns
        // is true, otherwise 6.
        if (columns == -1) {
            int menuSize = StudioLib.isLandscape() && !setMaxColumns ? 4 : 6;
            setupViews(context, menuSize, layout);
        } else {
            setupViews(context, columns, layout);
        }
    }

    /**
     * Replaces the block that the previous call put at the front of RECENT_COLORS. The old block
     * is found at the index of its first color, and that many entries are removed from there.
     * Example: with pendingColors [A, B] at the front, a call with [C] removes A and B and leaves
     * C at index 0.
     */
    private void setCustomColors(final int[] colors) {
        if (!pendingColors.isEmpty()) {
            final int startIndex = RECENT_COLORS.indexOf(pendingColors.get(0));
            for (int i = 0; i < pendingColors.size(); i++) {
                RECENT_COLORS.remove(startIndex);
            }
            pendingColors.clear();
        }
        // Walks backwards and inserts each color at index 0, so pendingColors ends up in the same
        // order as colors.
        for (int i = colors.length - 1; i >= 0; i--) {
            // colors without alpha are treated as fully opaque
            final int color;
            // Example: 0x00FF0000 becomes 0xFFFF0000, and a value of 0 becomes opaque black
            // 0xFF000000.
            if (Color.alpha(colors[i]) == 0) {
                color = 0xFF000000 | colors[i];
            } else {
                color = colors[i];
            }
            pendingColors.add(0, color);
        }

        if (!pendingColors.isEmpty()) {
            RECENT_COLORS.addAll(0, pendingColors);
        }
    }

    /**
     * Resets the two palettes other than the given id; an id outside 0 to 2 leaves all three as
     * they are.
     */
    private void clearOtherSelections(final int selectedPalette) {
        if (selectedPalette == 0) {
            presetPalette.resetSelection();
            customPalette.resetSelection();
        }
        if (selectedPalette == 1) {
            mainPalette.resetSelection();
            customPalette.resetSelection();
        }
        if (selectedPalette == 2) {
            mainPalette.resetSelection();
            presetPalette.resetSelection();
        }
    }

    private void notifyColorSelected(final int color) {
        if (!colorListeners.isEmpty()) {
            for (final ColorSelectionListener colorListener : colorListeners) {
                colorListener.colorSelected(color);
            }
        }
    }

    /**
     * Registers this view as the palette listener, so element clicks reach onElementClicked.
     */
    private ColorPaletteView createPalette(final List<Integer> colors, final int columns, final boolean isCustom) {
        final ColorPaletteView v = new ColorPaletteView(getContext(), columns, isCustom);
        v.setPaletteListener(this);
        v.setColorList(colors);
        return v;
    }

    /**
     * @return the palette ID (0-main, 1-preset, 2-custom) or -1 if there is no such color
     */
    private int findPaletteForColor(final int color) {
        // Lists are checked in the order main, preset, custom, so a color held by more than one
        // list is reported for the first of them.
        if (RECENT_COLORS.contains(color)) return 0;
        else if (PALETTE_COLORS.contains(color)) return 1;
        else if (savedColors.contains(color)) return 2;
        return -1;
    }

    /**
     * Draws random entries from RECENT_COLORS for as long as the drawn int equals currentColor or
     * lies within 1000 of minColorCoverage. Example: with minColorCoverage -5000, a draw of -5500
     * is rejected because -5000 <= -4500 and -5000 >= -6500. The generator is seeded from the
     * current time.
     */
    public static int pickRandomColorAwayFrom(final int currentColor, final int minColorCoverage) {
        final Random random = new Random(System.currentTimeMillis());
        int color = currentColor;
        while (currentColor == color || minColorCoverage <= color + 1000 && minColorCoverage >= color - 1000) {
            final int randomIndex = random.nextInt(RECENT_COLORS.size());
            color = RECENT_COLORS.get(randomIndex);
        }
        return color;
    }

    /**
     * @return The list of colors for the specified palette.
     */
    private List<Integer> getPaletteList(final int paletteId) {
        // Any id other than 1 or 2, including -1, maps to the main list.
        switch (paletteId) {
            case 1:
                return PALETTE_COLORS;
            case 2:
                return savedColors;
            default:
                return RECENT_COLORS;
        }
    }

    /**
     * Inflates layout into this view, routes the three tab clicks to onClick and adds the three
     * palettes to paletteContainer, each filling it. Which palette is visible is set afterwards by
     * setActivePalette or onClick.
     */
    private void setupViews(final Context context, final int columns, final int layout) {
        LayoutInflater.from(context).inflate(layout, this);

        setBackgroundColor(CommonUtils.getThemeAttributeValue(context, R.attr.themeBackground));

        mainTab = findViewById(R.id.mainTab);
        mainTab.setOnClickListener(this);
        StudioLib.getExtraSettings().setTooltip(mainTab, R.id.mainTab);
        presetTab = findViewById(R.id.presetTab);
        presetTab.setOnClickListener(this);
        StudioLib.getExtraSettings().setTooltip(presetTab, R.id.presetTab);
        customTab = findViewById(R.id.customTab);
        customTab.setOnClickListener(this);
        // With no saved colors there is nothing to show in the custom tab, so it is removed from
        // the layout.
        customTab.setVisibility(savedColors.size() == 0 ? View.GONE : View.VISIBLE);
        StudioLib.getExtraSettings().setTooltip(customTab, R.id.customTab);
        mainPalette = createPalette(RECENT_COLORS, columns, false);
        presetPalette = createPalette(PALETTE_COLORS, columns, false);
        customPalette = createPalette(savedColors, columns, true);

        final ViewGroup.LayoutParams children = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout paletteContainer = findViewById(R.id.paletteContainer);
        paletteContainer.addView(mainPalette, children);
        paletteContainer.addView(presetPalette, children);
        paletteContainer.addView(customPalette, children);
    }

    /* Remove a color from the list */
    private void deleteColorAndSelect(final int index, final View v) {
        // Called from the edit dialog's delete button. It removes the saved color, moves the
        // selection to a neighbour and then closes the dialog.
        CustomColorsStore.removeColor(index);
        refreshSelection(index);
        colorDialog.dismiss();
    }

    /* Edit the current color */
    private void onEditColorClicked(final int color, final int stripColor, final View v) {
        // Passes the color and its strip color from the dialog to the edit listener, then closes
        // the dialog.
        colorViewEventListener.onEditColor(color, stripColor);
        colorDialog.dismiss();
    }

    /* Close the dialog window without doing anything */
    private void onCancelDialogClicked(final View v) {
        colorDialog.dismiss();
    }

    /**
     * Runs after the custom color at index has been removed. It reloads the custom palette and
     * selects the element before index, or element 0. Example: deleting index 3 selects 2, and
     * deleting index 0 selects the color that has moved into slot 0.
     */
    private void refreshSelection(final int index) {
        customPalette.setColorList(savedColors);
        int elementToFocus = savedColors.isEmpty() || index == 0 ? 0 : index - 1;

        // With no saved colors left, the picker falls back to the main palette and hides the
        // custom tab.
        if (savedColors.isEmpty()) {
            customTab.setVisibility(View.GONE);
            customPalette.setSelectedColor(-1);
            setActivePalette(0);
            // If the main palette starts with the no-color item, the focus moves one step past it.
            if (RECENT_COLORS.get(0) == 0) {
                // skip the "no color" item at the start of the main palette
                elementToFocus++;
            }
        }

        final ColorPaletteView selectedPaletteView = getSelectedPaletteView();
        selectedPaletteView.setSelectedElement(elementToFocus);
        selectedPaletteView.setLastSelectedElement(elementToFocus);
        selectedPaletteView.setFocusedElement(elementToFocus);
        selectedPaletteView.setLastFocusedElement(elementToFocus);

        // Read after any switch above, so an empty custom list is never indexed.
        final int color = getPaletteList(selectedPalette).get(elementToFocus);
        selectedPaletteView.setSelectedColor(color);
        notifyColorSelected(color);
        refreshCurrentPalette();
    }

    /**
     * Makes one palette visible, hides the other two as INVISIBLE, marks its tab, and updates
     * selectedPalette and activePalette. Unlike onClick, it does not call
     * chooseColorLayoutListener. Id 2 also makes the custom tab visible, and any id other than 1
     * or 2 shows the main palette.
     */
    private void setActivePalette(final int palette) {
        switch (palette) {
            case 1:
                selectedPalette = 1;
                activePalette = presetPalette;
                activePalette.setVisibility(View.VISIBLE);
                setSelectedTab(R.id.presetTab);
                mainPalette.setVisibility(View.INVISIBLE);
                customPalette.setVisibility(View.INVISIBLE);
                break;
            case 2:
                selectedPalette = 2;
                activePalette = customPalette;
                activePalette.setVisibility(View.VISIBLE);
                customTab.setVisibility(View.VISIBLE);
                setSelectedTab(R.id.customTab);
                mainPalette.setVisibility(View.INVISIBLE);
                presetPalette.setVisibility(View.INVISIBLE);
                break;
            default:
                selectedPalette = 0;
                activePalette = mainPalette;
                activePalette.setVisibility(View.VISIBLE);
                setSelectedTab(R.id.mainTab);
                presetPalette.setVisibility(View.INVISIBLE);
                customPalette.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Marks the tab with the given id as selected.
     */
    private void setSelectedTab(int selectedTabId) {
        // A tab is selected only when its id matches, so an id that belongs to no tab clears all
        // three.
        mainTab.setSelected(mainTab.getId() == selectedTabId);
        presetTab.setSelected(presetTab.getId() == selectedTabId);
        customTab.setSelected(customTab.getId() == selectedTabId);
    }

    /**
     * Same as selectColorInPalette with notify set to true.
     */
    public void selectColor(final int color, final int stripColor) {
        selectColorInPalette(color, stripColor, true);
    }

    /**
     * Select color in a corresponding palette. Other palettes will get deselected.
     *
     * @param color the color to select.
     * @param strip the color of the strip.
     * @param notify whether the event should be fired.
     */
    public void selectColorInPalette(int color, int strip, boolean notify) {
        // no color selection
        if (color == 0) {
            return;
        }

        // make sure that the color has full opacity
        color = 0xFF000000 | color;

        // A color found in no list falls back to the custom palette below.
        int paletteId = findPaletteForColor(color);

        // no palette has this color, so select the color in the custom palette
        if (paletteId == -1) {
            paletteId = 2;
        }

        // The index is -1 only when the custom palette was chosen as a fallback for a color it
        // does not hold. Colors are compared as opaque values, for example 0x00123456 is looked up
        // as 0xFF123456.
        final int index = getPaletteList(paletteId).indexOf(color);

        // first make the palette active
        setActivePalette(paletteId);

        // deselect other palette
        clearOtherSelections(selectedPalette);

        if (index == -1) {
            // The store is asked about the color and its strip before the custom palette is
            // reloaded.
            CustomColorsStore.findColorIndex(color, strip);
            // there is no such color in current palettes, refresh the custom palette.
            customPalette.setColorList(savedColors);
        }

        getSelectedPaletteView().setSelectedColor(color);
        if (notify) {
            notifyColorSelected(color);
        }
    }

    public void addColorListener(final ColorSelectionListener listener) {
        // Uses contains, so a listener equal to one already added is not added again.
        if (!colorListeners.contains(listener))
            colorListeners.add(listener);
    }

    /**
     * Adds the no-color value 0 to the front of the shared main list at most once, then reloads
     * the main palette.
     */
    public void addNoColorItem() {
        if (RECENT_COLORS.contains(0)) {
            return;
        }
        RECENT_COLORS.add(0, 0);
        mainPalette.setColorList(RECENT_COLORS);
    }

    /**
     * Clears the last-focused state in all three palettes, so the next click on any element counts
     * as a first click.
     */
    public void refreshAllPalettes() {
        mainPalette.clearLastFocused();
        presetPalette.clearLastFocused();
        customPalette.clearLastFocused();
    }

    public void clearSelectedPalette() {
        final ColorPaletteView selectedPaletteView = getSelectedPaletteView();
        selectedPaletteView.resetSelection();
    }

    /**
     * Overwrites the saved color at the focused element of the visible palette with color and
     * strip, reloads the custom palette and notifies listeners. Nothing happens while no element
     * is focused (-1).
     */
    public void replaceSelectedColor(int color, int strip) {
        int focusedElement = getSelectedPaletteView().getFocusedElement();
        if (focusedElement != -1) {
            CustomColorsStore.saveColor(focusedElement, color, strip);
            customPalette.setColorList(savedColors);
            customPalette.setSelectedColor(color);
            notifyColorSelected(color);
        }
    }

    /**
     * Sums the first position values of the table for the visible palette; for palette 0 and
     * position 2 it returns 30 + 25 = 55. For the custom palette, or for id -1, it returns -1. A
     * position above 8 indexes past the table and throws.
     */
    public int getScrollOffset(final int position) {
        int sum = 0, i;
        if (selectedPalette == 1 && PALETTE1_ITEM_SIZES.length != 0) {
            for (i = 0; i < position; i++) {
                sum = sum + PALETTE1_ITEM_SIZES[i];
            }
            return sum;
        } else if (selectedPalette == 0 && PALETTE0_ITEM_SIZES.length != 0) {
            for (i = 0; i < position; i++) {
                sum = sum + PALETTE0_ITEM_SIZES[i];
            }
            return sum;
        }
        return -1;
    }

    /**
     * Tests the given id, not the field.
     */
    public boolean isCustomPalette(final int selectedPalette) {
        return selectedPalette == 2;
    }

    public void removeNoColorItem() {
        // The cast makes this remove the value 0; remove(int) would instead drop the first element
        // by index.
        RECENT_COLORS.remove((Integer) 0);
        mainPalette.setColorList(RECENT_COLORS);
    }

    /**
     * Only the visible palette refocuses its element.
     */
    public void refreshCurrentPalette() {
        getSelectedPaletteView().refocusElement();
    }

    @Override
    public void onElementClicked(final int element) {
        clearOtherSelections(selectedPalette);

        final ColorPaletteView selectedPaletteView = getSelectedPaletteView();
        selectedPaletteView.setFocusedElement(element);
        // The last focused element is compared before it is updated, which is what tells a
        // repeated click from a new one.
        if (element == selectedPaletteView.getLastFocusedElement()) {
            selectedPaletteView.setLastFocusedElement(element);
            selectedPaletteView.setSelectedElement(element);
            if (isCustomPalette(selectedPalette)) {
                if (colorViewEventListener != null)
                    showColorEditDialog(element, CustomColorsStore.getColor(element), CustomColorsStore.getStripColor(element));
            } else {
                if (colorViewEventListener != null) {
                    colorViewEventListener.onAddColor();
                }
            }
        } else {
            selectedPaletteView.setLastFocusedElement(element);
            notifyColorSelected(getPaletteList(selectedPalette).get(element));
        }
    }

    /**
     * Same as refreshCurrentPalette.
     */
    public void refreshPalette() {
        refreshCurrentPalette();
    }

    /* Show a dialog to delete or edit a custom color */
    public void showColorEditDialog(final int index, final int selectedColor, final int stripColor) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.colorEditDialog, null);

        ImageView iv_selectedColor = view.findViewById(R.id.selectedColor);
        iv_selectedColor.setBackgroundColor(selectedColor);
        ((ViewGroup) iv_selectedColor.getParent()).setBackgroundColor(
                CommonUtils.getThemeAttributeValue(getContext(), R.attr.themeItemBackground));
        ((Button) view.findViewById(R.id.deleteButton)).setOnClickListener(v -> deleteColorAndSelect(index, v));
        ((Button) view.findViewById(R.id.editButton)).setOnClickListener(v -> onEditColorClicked(selectedColor, stripColor, v));
        ((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(this::onCancelDialogClicked);

        // The title string is read from the application context resources, not from this view's
        // context.
        android.content.res.Resources res = StudioLib.getAppContext().getResources();
        colorDialog = new AlertDialog.Builder(getContext())
                .setTitle(res.getString(R.string.colorEditDialogTitle))
                .setView(view)
                .show();

    }

    /**
     * Get color picker's listener if provided otherwise null.
     * If multiple listeners was set then it will return the last one.
     */
    @Deprecated
    public ColorSelectionListener getColorListener() {
        if (colorListeners.isEmpty()) {
            return null;
        }
        return colorListeners.get(colorListeners.size() - 1);
    }

    public int getLastColor() {
        return getSelectedPaletteView().getLastColor();
    }

    /**
     * Chosen by focus, not by which palette is visible: preset wins when it has a focused element,
     * then custom, otherwise main.
     */
    public int getSelectedColor() {
        if (presetPalette.getFocusedElement() != -1) {
            return presetPalette.getSelectedColor();
        } else if (customPalette.getFocusedElement() != -1) {
            return customPalette.getSelectedColor();
        } else {
            return mainPalette.getSelectedColor();
        }
    }

    public int getSelectedPalette() {
        return selectedPalette;
    }

    public ColorPaletteView getSelectedPaletteView() {
        // Ids -1 and 0, and any unknown id, give the main palette.
        switch (selectedPalette) {
            case 1:
                return presetPalette;
            case 2:
                return customPalette;
            case 0:
            default:
                return mainPalette;
        }
    }

    @Override
    public void onClick(final View v) {
        // Select the clicked tab.
        final int viewId = v.getId();
        setSelectedTab(viewId);
        if (viewId == R.id.mainTab) {
            activePalette = mainPalette;
            activePalette.setVisibility(View.VISIBLE);
            selectedPalette = 0;
            presetPalette.setVisibility(View.INVISIBLE);
            customPalette.setVisibility(View.INVISIBLE);
        } else if (viewId == R.id.presetTab) {
            activePalette = presetPalette;
            activePalette.setVisibility(View.VISIBLE);
            selectedPalette = 1;
            mainPalette.setVisibility(View.INVISIBLE);
            customPalette.setVisibility(View.INVISIBLE);
        } else if (viewId == R.id.customTab) {
            activePalette = customPalette;
            activePalette.setVisibility(View.VISIBLE);
            selectedPalette = 2;
            presetPalette.setVisibility(View.INVISIBLE);
            mainPalette.setVisibility(View.INVISIBLE);
        }

        if (chooseColorLayoutListener != null) {
            chooseColorLayoutListener.onTabSelected(selectedPalette);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every listener reference on detach, so listeners must be set again if the view is
        // attached anew.
        super.onDetachedFromWindow();
        chooseColorLayoutListener = null;
        colorListeners.clear();
        colorViewEventListener = null;
        onColorActionListener = null;
    }

    public void setChooseColorLayoutListener(final ChooseColorLayoutListener listener) {
        this.chooseColorLayoutListener = listener;
    }

    /**
     * @see ColorPickerView#addColorListener
     */
    @Deprecated
    public void setColorListener(final ColorSelectionListener colorListener) {
        addColorListener(colorListener);
    }

    public void setColorPickerScroll(final int position) {
        // getScrollOffset can return -1, for the custom palette or before any palette was
        // selected.
        activePalette.scrollToPosition(getScrollOffset(position));
    }

    public void setColorViewEventListener(final ColorEditListener colorViewEventListener) {
        this.colorViewEventListener = colorViewEventListener;
    }

    public void setFocusedElement(final int element) {
        getSelectedPaletteView().setFocusedElement(element);
    }

    public void setLastColor(final int color) {
        getSelectedPaletteView().setLastColor(color);
    }

    public void setLastFocusedElement(final int element) {
        getSelectedPaletteView().setLastFocusedElement(element);
    }

    public void setOnColorActionListener(final ColorActionHandler onColorActionListener) {
        this.onColorActionListener = onColorActionListener;
    }

    /**
     * Selects color without notifying listeners. A value of 0 is kept as is so it can match the
     * no-color item. A color found in a list makes that palette active after the previous one's
     * selection is reset. A color found in no list goes to selectColorInPalette with a contrast
     * strip color, and a 0 found in no list does nothing.
     */
    public void setSelectedColor(int color) {
        if (selectionLocked) return;
        // fill alpha channel if the color is not full transparent
        if (color != 0) color = 0xFF000000 | color;
        final int paletteId = findPaletteForColor(color);
        if (paletteId != -1) {
            if (getSelectedPalette() != -1 && getSelectedPalette() != paletteId) {
                getSelectedPaletteView().resetSelection();
            }
            setActivePalette(paletteId);

            // 0 is the "no color" item of the main palette
            if (color == 0 && selectedPalette == 0) {
                mainPalette.setSelectedColor(color);
            } else {
                getSelectedPaletteView().setSelectedColor(color);
            }
        } else if (color != 0) {
            selectColorInPalette(color, ColorUtils.getContrastColor(color), false);
        }
    }

    /**
     * Called by onClick with the id of the palette shown after a tab click.
     */
    public interface ChooseColorLayoutListener {
        void onTabSelected(int paletteId);
    }
}
