package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlevia.photostudio.utils.ColorUtils;

import app.dalrotec.list.ColorListAdapter;
import app.context.StudioLib;
import app.listeners.ColorActionHandler;
import app.listeners.ColorEditListener;
import app.listeners.ColorSelectionListener;
import com.ixlevia.posters.R;

/**
 * Controller that builds and wires the colour panel:
 * <ul>
 *   <li>{@link ColorPickerView} — the swatch palette</li>
 *   <li>{@link PaletteView} — the colour picker</li>
 *   <li>{@link PaletteScrollbar} — scrollbar added to the bottom bar while the picker is shown</li>
 *   <li>{@link BottomBar} — the bar at the bottom of the screen</li>
 * </ul>
 */
public class PaletteController implements
        PaletteScrollbar.OnColorSelectedListener,
        PaletteView.PaletteListener,
        ColorPickerView.ChooseColorLayoutListener,
        OnRecyclerViewItemClickListener,
        ColorSelectionListener {

    protected Activity activity;
    protected ViewGroup parentGroup;
    public ColorPickerView colorPalette;
    protected PaletteView colorPicker;
    protected RelativeLayout paletteLayout;
    protected  View   contentView;
    protected View overlayView;
    protected int savedOverlayVisibility;
    protected MaxWidthFrameLayout container;
    protected ImageView colorPreview;
    protected    BottomBar bottomBar;
    protected Guideline guideline;

    /** Scrollbar added to the bottom bar when the picker is shown. */
    protected   PaletteScrollbar scrollbar;

    /**
     * {@code true} when the picker was opened with explicit colours, {@code false}
     * when it was opened from the selected swatch.
     */
    protected boolean pickerActive;

    protected boolean useAlpha;
    protected boolean allowAlpha;

    protected ColorActionHandler actionListener;

    /**
     * Convenience constructor with an empty palette and the default layout.
     *
     * @param activity   hosting activity (needed for inflating child views)
     * @param lp         initial {@link ViewGroup.LayoutParams} of the colour panel container
     * @param handler    colour action listener passed to {@link ColorPickerView}
     * @param root       parent view group into which the panel is added
     * @param allowAlpha flag passed to {@link PaletteView}
     */
    public PaletteController(Activity activity, ViewGroup.LayoutParams lp, ColorActionHandler handler, ViewGroup root, boolean allowAlpha) {
        this(activity, lp, handler, root, new int[0], allowAlpha, false, R.layout.colorPaletteLayout, -1, true);
    }

    /**
     * Convenience constructor with an explicit palette and the default layout.
     *
     * @param activity         hosting activity
     * @param lp               initial layout params of the panel
     * @param handler          colour action listener
     * @param root             parent view group
     * @param hardcodedPalette array of colour ints passed to {@link ColorPickerView}
     * @param allowAlpha       flag passed to {@link PaletteView}
     * @param colorPickerGone  flag passed to {@link ColorPickerView}
     */
    public PaletteController(Activity activity, ViewGroup.LayoutParams lp, ColorActionHandler handler, ViewGroup root, int[] hardcodedPalette, boolean allowAlpha, boolean colorPickerGone) {
        this(activity, lp, handler, root, hardcodedPalette, allowAlpha, colorPickerGone, R.layout.colorPaletteLayout, -1, true);
    }

    /**
     * Full constructor.
     *
     * @param activity         hosting activity
     * @param lp               initial layout params of the panel container
     * @param handler          colour action listener passed to {@link ColorPickerView}
     * @param root             parent view group
     * @param hardcodedPalette colour ints passed to {@link ColorPickerView}
     * @param allowAlpha       flag passed to {@link PaletteView}
     * @param useAlpha         flag passed to {@link ColorPickerView}
     * @param palette          layout passed to {@link ColorPickerView}; the default
     *                         layout is used when this is not positive
     * @param initialTab       value passed to {@link ColorPickerView}
     * @param includeTransparent in landscape, when {@code true}, the container width is
     *                         set to 0 and limited by a maximum width instead
     */
    public PaletteController(Activity activity, ViewGroup.LayoutParams lp, ColorActionHandler handler, ViewGroup root, int[] hardcodedPalette, boolean allowAlpha, boolean useAlpha, int palette, int initialTab, boolean includeTransparent) {
        this.activity = activity;
        actionListener = handler;
        parentGroup = root;
        // The allowAlpha argument is stored in the useAlpha field, which reaches PaletteView
        // in addPickerView. The useAlpha argument is stored in allowAlpha, which reaches
        // ColorPickerView in addColorPalette.
        this.useAlpha = allowAlpha;
        this.allowAlpha = useAlpha;

        // A non-positive layout id falls back to the default layout and also drops the given
        // initialTab in favour of -1.
        if (palette > 0) {
            initViews(lp, hardcodedPalette, palette, initialTab, includeTransparent);
        } else {
            initViews(lp, hardcodedPalette, R.layout.colorPaletteLayout, -1, includeTransparent);
        }
    }

    private void setPickerSize(int w, int h) {
        ViewGroup.LayoutParams lp = colorPalette.getLayoutParams();
        // This cast holds because colorPalette sits in paletteLayout, a RelativeLayout, with
        // RelativeLayout params.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) lp;
            relativeLayoutParams.width = w;
            relativeLayoutParams.height = h;
            colorPalette.setLayoutParams(relativeLayoutParams);
    }

    private void updateBottomBar(int palette) {
        if (bottomBar == null) {
            return;
        }

        // Tab index 2 is the only value that hides the recycler view; every other index shows it.
        if (palette == 2) {
            bottomBar.hideRecyclerView();
        } else {
            bottomBar.showRecyclerView();
        }
    }

    private void setPickerLayoutSize(int w, int h) {
        ViewGroup.LayoutParams lp = colorPicker.getLayoutParams();
        // This cast holds because addPickerView sets RelativeLayout params before adding the
        // picker to paletteLayout.
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) lp;
        relativeLayoutParams.width = w;
        relativeLayoutParams.height = h;
        colorPicker.setLayoutParams(relativeLayoutParams);
    }

    private void addColorPalette(int width, int height, int[] hardcodedPalette, int palette, int initialTab) {
        colorPalette = new ColorPickerView(activity, hardcodedPalette, allowAlpha, palette, initialTab);
        colorPalette.setSelectedColor(StudioLib.getRemoteConfig().getColor("SHAPES_COLOR"));
        colorPalette.setChooseColorLayoutListener(this);
        colorPalette.setOnColorActionListener(actionListener);
        // INVISIBLE rather than GONE keeps the palette in layout, so it is still measured while
        // hidden.
        colorPalette.setVisibility(View.INVISIBLE);
        colorPalette.addColorListener(this);
        // The panel that handles the colour actions is also told which swatch was chosen.
        if (actionListener instanceof ColorSelectionListener) {
            colorPalette.addColorListener((ColorSelectionListener) actionListener);
        }
        RelativeLayout.LayoutParams blurPaletteParams = new RelativeLayout.LayoutParams(width, height);
        if (StudioLib.isLandscape()) {
            // Both END and RIGHT are set, so the view is aligned on either rule.
            blurPaletteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            blurPaletteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            blurPaletteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        paletteLayout.addView(colorPalette, blurPaletteParams);
    }

    private void applyInitialSize() {
        // The listener removes itself on the first layout with a non-zero width and height. It
        // runs once, and later resizes go through updateLayoutParams.
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layout passes with a zero size are skipped, and the listener stays attached.
                    if (v.getWidth() != 0 && v.getHeight() != 0) {
                        container.removeOnLayoutChangeListener(this);
                        ViewGroup.LayoutParams lp = colorPalette.getLayoutParams();
                        if (lp != null) {
                            lp.width = v.getWidth();
                            lp.height = v.getHeight();
                            colorPalette.setLayoutParams(lp);
                        }

                        lp = colorPicker.getLayoutParams();
                        if (lp != null) {
                            lp.width = v.getWidth();
                            lp.height = v.getHeight();
                            colorPicker.setLayoutParams(lp);
                        }
                    }
                }

        });
    }

    private void addPickerView(int width, int height) {
        colorPicker = new PaletteView(activity, this, useAlpha);
        colorPicker.setId(R.id.colorPicker);
        colorPicker.setVisibility(View.GONE);
        RelativeLayout.LayoutParams baColorParams = new RelativeLayout.LayoutParams(width, height);
        if (StudioLib.isLandscape()) {
            baColorParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            baColorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            baColorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        // The params are set on the view before addView, so paletteLayout keeps these
        // RelativeLayout params.
        colorPicker.setLayoutParams(baColorParams);

        paletteLayout.addView(colorPicker);
    }

    private ViewGroup.LayoutParams createContainerParams() {
        if (StudioLib.isLandscape()) {
            // These params are for contentView. In landscape it gets a fixed width from the dimen
            // at the end edge; in portrait it gets full width and a fixed height at the bottom.
            int paletteWidth = activity.getResources().getDimensionPixelSize(R.dimen.paletteWidth);
            FrameLayout.LayoutParams layoutCustomizeParams = new FrameLayout.LayoutParams(paletteWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutCustomizeParams.gravity = Gravity.END;
            return layoutCustomizeParams;
        } else {
            int paletteHeight = activity.getResources().getDimensionPixelSize(R.dimen.paletteHeight);
            FrameLayout.LayoutParams layoutCustomizeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paletteHeight);
            layoutCustomizeParams.gravity = Gravity.BOTTOM;
            return layoutCustomizeParams;
        }
    }

    /**
     * Builds the view hierarchy programmatically:
     * <pre>
     * parentGroup
     * └─ MaxWidthFrameLayout (container)
     *    ├─ paletteLayout (RelativeLayout)
     *    │    ├─ colorPalette   (ColorPickerView, initially INVISIBLE)
     *    │    └─ colorPicker    (PaletteView, initially GONE)
     *    └─ contentView (inflated layout with the colour preview)
     * </pre>
     */
    private void initViews(ViewGroup.LayoutParams lp, int[] hardcodedPalette, int palette, int initialTab, boolean includeTransparent) {
        // The original size is kept before lp is changed. For example, lp 400×600 in landscape
        // with includeTransparent gives a container of width 0 with max width 400, while both
        // pickers still get 400×600.
        int width = lp.width;
        int height = lp.height;
        if (StudioLib.isLandscape() && includeTransparent) {
            lp.width = 0;
        }
        // Both views are optional lookups. They are null when the parent lacks them, and every use
        // is guarded.
        overlayView = parentGroup.findViewById(R.id.overlay);
        guideline = parentGroup.findViewById(R.id.guideline);
        if (guideline != null) {
            // The guideline starts collapsed to match the hidden state.
            guideline.setGuidelineEnd(0);
            guideline.setVisibility(View.GONE);
        }
        container = new MaxWidthFrameLayout(activity);
        container.setId(R.id.colorPanelContainer);
        container.setLayoutParams(lp);
        // The max width is applied in every landscape case, even when includeTransparent left
        // lp.width unchanged.
        if (StudioLib.isLandscape()) {
            container.setMaxWidth(width);
        }
        parentGroup.addView(container);

        paletteLayout = new RelativeLayout(activity);
        paletteLayout.setGravity(Gravity.BOTTOM);
        // The palette is added before the picker, so the picker draws on top wherever the two
        // overlap.
        addColorPalette(width, height, hardcodedPalette, palette, initialTab);
        addPickerView(width, height);
        container.addView(paletteLayout);
        contentView = View.inflate(activity, R.layout.colorPreviewPanel, null);
        colorPreview = contentView.findViewById(R.id.colorPreview);
        container.addView(contentView, createContainerParams());
        // This must run after both children are added to the container, because the container's
        // visibility is derived from its children.
        setPaletteVisibility(false);

        // A size of 0×0 means it is not known yet, so sizing waits for the first real layout. If
        // only one of the two is 0, no deferred sizing happens.
        if (width == 0 && height == 0) {
            applyInitialSize();
        }
    }

    public void setPreviewColor(int color) {
        colorPreview.setBackgroundColor(color);
    }

    public ColorPickerView getColorPickerView() {
        return colorPalette;
    }

    public void setColorPickerVisible(boolean visible) {
        setPaletteVisibility(visible);
    }

    public void setPaletteViewListener(PaletteView.Listener listener) {
        setPaletteListener(listener);
    }

    /** Shows the preview content in place of the swatches, as showPalette does. */
    public void enterPreviewMode() {
        showPalette();
    }

    /** Hides the picker without applying its colour, as hidePicker does. */
    public void discardPicker() {
        hidePicker();
    }

    public void setColorSelectionListener(ColorSelectionListener listener) {
        colorPalette.addColorListener(listener);
    }

    public void setColorViewListener(ColorEditListener listener) {
        colorPalette.setColorViewEventListener(listener);
    }

    public void setPaletteListener(PaletteView.Listener listener) {
        if (colorPicker != null) {
            colorPicker.setPaletteViewListener(listener);
        }
    }

    /**
     * Shows the preview content, moving the guideline to the panel width,
     * and hides the swatch layout.
     */
    public void showPalette() {
        if (guideline != null) {
            // This is the same dimension used for the content width in landscape.
            int baseContainerSize = guideline.getResources().getDimensionPixelSize(R.dimen.paletteWidth);
            guideline.setGuidelineEnd(baseContainerSize);
            guideline.setVisibility(View.VISIBLE);
        }
        contentView.setVisibility(View.VISIBLE);
        setPaletteVisibility(false);
    }

    /**
     * Called by {@link PaletteScrollbar}; moves the {@link PaletteView}
     * to the chosen colour.
     */
    @Override
    public void onColorSelected(int color) {
        colorPicker.setColor(color, true);
    }

    /**
     * Called by {@link PaletteView}; passes the colour on to the
     * {@link PaletteScrollbar}, if there is one.
     */
    @Override
    public void onScrollbarColorChanged(int color) {
        if (scrollbar != null) {
            scrollbar.setSelectedColor(color);
        }
    }

    /**
     * Called by {@link ColorPickerView}; shows or hides the {@link BottomBar}
     * recycler view and passes the index on to the bar.
     */
    @Override
    public void onTabSelected(int index) {
        updateBottomBar(index);
        if (bottomBar != null) {
            // This uses the bottomBar field, which setupBottomBar assigns.
            bottomBar.setPalette(index, this);
        }
    }

    @Override
    public void colorSelected(int color) {
        colorPreview.setBackgroundColor(color);
    }

    /**
     * Programmatically selects {@code color} in the swatch palette.
     * If {@code color} is 0, the call is a no-op.
     *
     * @param color colour to select
     */
    public void applyColor(int color) {
        // 0 is fully transparent black, so that exact colour can never be selected through this
        // method.
        if (color == 0) {
            return;
        }
        colorPalette.clearSelectedPalette();
        colorPalette.selectColor(color, ColorUtils.getContrastColor(color));
    }

    /**
     * Applies new layout params to the container {@link MaxWidthFrameLayout}
     * and resizes both picker views.
     *
     * @param lp new layout params from the parent
     */
    public void updateLayoutParams(ViewGroup.LayoutParams lp) {
        if (container == null) {
            return;
        }
        // The size is saved before lp is changed. lp is the caller's object and is modified in
        // place.
        int px = lp.width;
        int py = lp.height;
        // Unlike initViews, the width is zeroed on every landscape call, not only when
        // includeTransparent was set.
        if (StudioLib.isLandscape()) {
            lp.width = 0;
        }
        container.setLayoutParams(lp);
        if (StudioLib.isLandscape()) {
            container.setMaxWidth(px);
        }
        setPickerSize(px, py);
        setPickerLayoutSize(px, py);
        container.forceLayout();
    }

    /**
     * Configures the {@link BottomBar}: clears it, adds a {@link PaletteScrollbar}
     * set to {@code type}, and — if the bar was looked up by ID — adds the Apply button.
     *
     * @param bottomBar existing bar to reuse, or {@code null} to find it by ID
     * @param type      colour passed to the scrollbar
     */
    protected void setupBottomBar(BottomBar bottomBar, int type) {
        // A null bar means look it up by ID, and that is also the only case that adds the Apply
        // button.
        boolean isEmpty = bottomBar == null;
        if (isEmpty) {
            bottomBar = parentGroup.findViewById(R.id.bottom_bar);
        }

        if (bottomBar != null) {
            // The bar is cleared first so repeated calls don't stack several scrollbars. The
            // parameter shadows the field, so the field is assigned explicitly.
            this.bottomBar = bottomBar;
            bottomBar.removeAllViews();
            scrollbar = bottomBar.addPaletteScrollbar();
            scrollbar.setSelectedColor(type);
            scrollbar.setListener(this);
            if (isEmpty) {
                bottomBar.addApplyButtonDefault();
            }
        }
    }

    /**
     * Collapses the guideline, hides the preview content and shows the
     * swatch layout.
     */
    public void hidePalette() {
        if (guideline != null) {
            guideline.setGuidelineEnd(0);
            guideline.setVisibility(View.GONE);
        }
        contentView.setVisibility(View.GONE);
        setPaletteVisibility(true);
    }

    public void hidePicker() {
        if (colorPicker != null) {
            colorPicker.setActive(false);
        }
        if (overlayView != null) {
            // This restores the value saved by the last showPicker. Before any showPicker call the
            // field is 0, which equals View.VISIBLE.
            overlayView.setVisibility(savedOverlayVisibility);
        }
    }

    public boolean isPaletteVisible() {
        return paletteLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onRecyclerViewItemClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        // This assumes the adapter is a ColorListAdapter. Returning true marks the click as
        // consumed.
        ColorListAdapter colorAdapter = (ColorListAdapter) adapter;
        colorAdapter.setSelectedPosition(position);
        scrollToItem(position);
        return true;
    }

    public boolean isPickerVisible() {
        return colorPicker != null && colorPicker.getVisibility() == View.VISIBLE;
    }

    /** Convenience overload that calls {@link #confirmColor(BottomBar)} with {@code null} bar. */
    public void showDefault() {
        confirmColor(null);
    }

    /**
     * Shows the picker with the currently selected swatch colour and then sets
     * {@code pickerActive = false}.
     *
     * @param bottomBar {@link BottomBar} to configure, or {@code null}
     */
    public void confirmColor(BottomBar bottomBar) {
        showPicker(bottomBar, colorPalette.getSelectedColor(), ColorUtils.getContrastColor(colorPalette.getSelectedColor()));
        // This must come after showPicker, which sets pickerActive to true. A picker opened from
        // the selected swatch therefore makes updateFromPicker select a colour rather than replace
        // one.
        pickerActive = false;
    }

    /**
     * Passes the colour of the {@link PaletteView} back to the
     * {@link ColorPickerView}: replaces the selected colour when
     * {@code pickerActive} is set, otherwise selects it.
     * Also restores the overlay visibility and re-activates the picker.
     */
    public void updateFromPicker() {
        if (colorPicker != null) {
            // The second argument comes from the scrollbar, which showPicker seeds with its bg
            // colour, or from the contrast colour when there is no scrollbar.
            int second = scrollbar != null ? scrollbar.getSelectedColor() : ColorUtils.getContrastColor(colorPicker.getSelectedColor());
            if (pickerActive) {
                colorPalette.replaceSelectedColor(colorPicker.getSelectedColor(), second);
            } else {
                colorPalette.selectColor(colorPicker.getSelectedColor(), second);
            }
            colorPicker.setActive(true);
        }
        if (overlayView != null) {
            overlayView.setVisibility(savedOverlayVisibility);
        }
    }

    /**
     * Shows the picker for the given colours without a specific bottom bar.
     * Delegates to {@link #showPicker(BottomBar, int, int)}.
     */
    public void showWithColors(int fg, int bg) {
        showPicker(null, fg, bg);
    }

    /**
     * Shows the colour picker with the given colours, saves the overlay
     * visibility and configures the {@link BottomBar}.
     *
     * @param bottomBar bar to configure, or {@code null}
     * @param fg        colour for the picker
     * @param bg        second colour for the picker, also passed to the scrollbar
     */
    public void showPicker(BottomBar bottomBar, int fg, int bg) {
        if (overlayView != null) {
            // The overlay state is saved before the picker is shown, so that hidePicker and
            // updateFromPicker can restore it.
            savedOverlayVisibility = overlayView.getVisibility();
        }
        if (colorPicker != null) {
            // While this is true, updateFromPicker replaces the selected swatch colour instead of
            // selecting a new one.
            pickerActive = true;
            colorPicker.setVisibility(View.VISIBLE);
            colorPicker.setColors(fg, bg, true);
            setupBottomBar(bottomBar, bg);
        }
    }

    public void clearSelection() {
        colorPalette.refreshCurrentPalette();
    }

    public void setPaletteBackground(int color) {
        colorPalette.setBackgroundColor(color);
    }

    public void resetScroll() {
        colorPalette.refreshPalette();
    }

    public void scrollToItem(int position) {
        colorPalette.setColorPickerScroll(position);
    }

    /**
     * Shows or hides the swatch layout and deactivates the picker. The container
     * is hidden when none of its children is visible.
     *
     * @param palette {@code true} = show the swatch layout; {@code false} = hide it
     */
    public void setPaletteVisibility(boolean palette) {
        // Hiding uses GONE, not INVISIBLE.
        int visible = palette ? View.VISIBLE : View.GONE;

        if (colorPicker != null) {
            // The picker is deactivated on every call, whether showing or hiding.
            colorPicker.setActive(false);
        }

        paletteLayout.setVisibility(visible);
        colorPalette.setVisibility(visible);
        boolean containerVisible = false;
        // The container stays visible if any direct child is visible, so with the swatches hidden
        // it depends on contentView alone.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                containerVisible = true;
                break;
            }
        }
        container.setVisibility(containerVisible ? View.VISIBLE : View.GONE);
    }
}
