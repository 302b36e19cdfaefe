/*
 * Builds a bar whose controls are added one at a time to a single horizontal LinearLayout centered
 * inside this FrameLayout. Each add method creates a view, gives it CENTER_VERTICAL params and
 * appends it, so the order of the calls is the left-to-right order of the controls. Default click,
 * scroll-bar and value listeners are taken from the hosting Context when it implements those
 * interfaces, and the setters can replace them. A setter only affects controls added after it,
 * because each add method reads the field when it runs. Icon buttons all go through
 * addTintedImageButton, and the remove and disable methods act on the inner row's children.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.listeners.ScrollBarListener
import app.listeners.ScrollBarTrackingListener
import app.listeners.ScrollBarValueListener
import com.ixlevia.posters.R
import app.dalrotec.list.ColorListAdapter
import app.context.StudioLib
import com.ixlevia.photostudio.utils.CommonUtils
import androidx.appcompat.content.res.AppCompatResources

/**
 * A bottom bar view that lays out its controls in a centered horizontal row.
 */
open class BottomBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Pixel size of the icon area from R.dimen.itemSize. Buttons add childPadding on each side of
     * it, and addLayout and addEmptyLayout use it as their height.
     */
    var itemSize: Int
        private set
    var editTextHeight: Int
        private set
    /**
     * Holds every control. The add, remove, disable and filter methods all work on its children,
     * not on the FrameLayout's direct children.
     */
    protected var centeredLayout: LinearLayout
    protected var childPadding: Int

    /**
     * Default listener for buttons. It starts as the Context, if the Context implements
     * OnClickListener, and is replaced by setOnClickListener. Buttons that were already added keep
     * the listener they were given.
     */
    private var clickListener: OnClickListener? = null

    /**
     * These three are handed to each CustomScrollBarGroup when addScrollBar runs. Changing them
     * later does not reach groups that already exist.
     */
    private var scrollBarListener: ScrollBarTrackingListener? = null
    private var scrollBarValueListener: ScrollBarListener? = null
    private var valueChangeListener: ScrollBarValueListener? = null

    /**
     * hideRecyclerView, showRecyclerView and setPalette touch it only when it is non-null.
     */
    private var recyclerView: RecyclerView? = null
    private var paletteAdapter: ColorListAdapter? = null
    private var disabled = false

    /**
     * Dimensions are read before any view is created, because every add method sizes its control
     * from them.
     */
    init {
        val res = resources
        itemSize = res.getDimensionPixelSize(R.dimen.itemSize)
        childPadding = res.getDimensionPixelSize(R.dimen.childPadding)
        editTextHeight = res.getDimensionPixelSize(R.dimen.editTextHeight)

        centeredLayout = LinearLayout(context)
        // Because the row is clickable, touches on gaps between controls are handled by the row
        // and are not passed to views behind the bar.
        centeredLayout.setClickable(true)
        val centeredLayoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Centers the row vertically when the bar is taller than its controls.
        centeredLayoutParams.gravity = Gravity.CENTER
        centeredLayout.setLayoutParams(centeredLayoutParams)
        addView(centeredLayout)

        // Runs before any add method, so default-argument listeners already hold the Context's
        // implementations.
        initListeners()
        isClickable = true
    }

    /**
     * Every control in the row shares this vertical centering; width and height are supplied per
     * control.
     */
    private fun createLayoutParams(width: Int, height: Int): LinearLayout.LayoutParams {
        val layoutParams = LinearLayout.LayoutParams(width, height)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        return layoutParams
    }

    /**
     * Compares only the id, so any view using R.id.bottom_bar_apply_button counts as the apply
     * button.
     */
    private fun isNotApplyButton(view: View): Boolean {
        return view.getId() != R.id.bottom_bar_apply_button
    }

    /**
     * The Context may implement any subset of the four interfaces. Each one is checked on its own,
     * and fields with no match stay null.
     */
    private fun initListeners() {
        val context = getContext()
        if (context is OnClickListener) {
            clickListener = context
        }
        if (context is ScrollBarTrackingListener) {
            scrollBarListener = context
        }
        if (context is ScrollBarListener) {
            scrollBarValueListener = context
        }
        if (context is ScrollBarValueListener) {
            valueChangeListener = context
        }
    }

    /**
     * Like the two setters below, this only affects scroll bar groups added afterwards.
     */
    fun setCustomScrollBarListener(listener: ScrollBarTrackingListener?) {
        scrollBarListener = listener
    }

    fun setCustomScrollBarValueListener(listener: ScrollBarListener?) {
        scrollBarValueListener = listener
    }

    fun setOnValueChangeListener(listener: ScrollBarValueListener?) {
        valueChangeListener = listener
    }

    /**
     * This hook is called by addEditText after the field is in the row and its text is set.
     * Subclasses override it to change how the watcher is attached.
     */
    open fun addTextWatcher(editText: CustomEditText, watcher: TextWatcher) {
        editText.addTextChangedListener(watcher)
    }

    /**
     * The weight of 3f is set against the weight of 1f used by spacers, inflated layouts and
     * scroll bars. The default maxLines of Int.MAX_VALUE leaves line count unbounded.
     */
    fun addEditText(text: String, watcher: TextWatcher, maxLines: Int = Int.MAX_VALUE): CustomEditText {
        val lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.weight = 3f

        val editText = CustomEditText(getContext())
        editText.setId(R.id.editText)
        editText.setMaxLines(maxLines)
        editText.setTextColor(CommonUtils.getThemeAttributeValue(editText.getContext(), R.attr.editTextColor))
        editText.setOnClickListener(clickListener)
        // Stops the input method from opening its full-screen extract editor, so the field stays
        // inside the bar.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI)
        editText.setHint(R.string.editTextHint)
        editText.setHintTextColor(CommonUtils.getThemeAttributeValue(editText.getContext(), R.attr.editTextHintColor))
        editText.setVerticalScrollBarEnabled(true)
        editText.setBackground(null)
        // The text is set before addTextWatcher runs, so the watcher does not see this initial
        // value as an edit.
        editText.setText(text)
        editText.setLayoutParams(lp)
        centeredLayout.addView(editText)

        addTextWatcher(editText, watcher)

        return editText
    }

    /**
     * Adds a weight-1f spacer of height itemSize. For example, undo, spacer, apply leaves undo at
     * the left end and pushes apply to the right end.
     */
    fun addEmptyLayout(id: Int = R.id.emptyLayout) {
        val view = View(getContext())
        view.setId(id)
        val lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize)
        lp.weight = 1f
        view.setLayoutParams(lp)
        centeredLayout.addView(view)
    }

    /**
     * Sets the selected state so that state-dependent drawables and tints can show whether the
     * item is a favorite.
     */
    fun addFavoritesButton(isFavorite: Boolean, onClickListener: OnClickListener? = clickListener): View? {
        val favButton = addSizedIconButton(R.id.bottom_bar_favorite_button, R.drawable.icFavorite, R.id.bottom_bar_favorite_button, onClickListener)
        favButton.isSelected = isFavorite
        return favButton
    }

    /**
     * Horizontal first, then vertical, both using the current default listener.
     */
    fun addFlipButtons() {
        addFlipHorizontalButton()
        addFlipVerticalButton()
    }

    fun addFlipHorizontalButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_flip_horizontal, R.drawable.icFlipHorizontal, R.id.bottom_bar_flip_horizontal, onClickListener)
    }

    fun addFlipVerticalButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_flip_vertical, R.drawable.icFlipVertical, R.id.bottom_bar_flip_vertical, onClickListener)
    }

    /**
     * The cast to T is unchecked, so a wrong type only fails where the caller uses the result.
     * Inflating without attaching gives parent-typed params, which are then replaced by
     * MATCH_PARENT by itemSize with weight 1f.
     */
    fun <T : View> addLayout(layoutId: Int): T {
        //noinspection unchecked
        val view = LayoutInflater.from(getContext()).inflate(layoutId, centeredLayout, false) as T
        val layoutParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize)
        layoutParams.weight = 1f
        view.setLayoutParams(layoutParams)
        centeredLayout.addView(view)
        return view
    }

    fun addMenuButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_menu, R.drawable.icMenu, R.id.bottom_bar_menu, onClickListener)
    }

    /**
     * Unlike addScrollBar, this attaches no listeners and takes its height from content.
     */
    fun addPaletteScrollbar(): PaletteScrollbar {
        val scrollbar = PaletteScrollbar(getContext())
        scrollbar.setId(R.id.scrollBar)
        val layoutParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.weight = 1f
        scrollbar.setLayoutParams(layoutParams)
        centeredLayout.addView(scrollbar)
        return scrollbar
    }

    fun addRedoButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_redo, R.drawable.icRedo, R.id.bottom_bar_redo, onClickListener)
    }

    fun addResetAndCloseButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_reset_and_close_button, R.drawable.icCross, R.id.bottom_bar_reset_and_close_button, onClickListener)
    }

    fun addResetButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_reset_button, R.drawable.icReset, R.id.bottom_bar_reset_button, onClickListener)
    }

    /**
     * The three stored listeners are attached before the scroll bar is created and its value set.
     * The group fills the row's height, with childPadding on the left and right.
     */
    fun addScrollBar(operation: Int, scrollBarId: Int, progress: Float): CustomScrollBarGroup {
        val group = CustomScrollBarGroup(getContext())
        // A scrollBarId of 0 falls back to R.id.scrollBar.
        val id = if (scrollBarId == 0) R.id.scrollBar else scrollBarId
        group.setId(id)
        group.setListener(this.scrollBarListener)
        group.setValueListener(this.scrollBarValueListener)
        group.setOnValueChangeListener(this.valueChangeListener)
        group.addScrollBar(operation)
        group.setValueByIndex(progress)

        val layoutParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        layoutParams.leftMargin = childPadding
        layoutParams.rightMargin = childPadding
        layoutParams.weight = 1f
        group.setLayoutParams(layoutParams)
        centeredLayout.addView(group)

        return group
    }

    /**
     * Converts the value to Float and delegates, so both overloads behave the same.
     */
    fun addScrollBar(operation: Int, scrollBarId: Int, progress: Int): CustomScrollBarGroup {
        return addScrollBar(operation, scrollBarId, progress.toFloat())
    }

    fun addTextRegisterButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.textRegisterButton, R.drawable.icTextRegister, R.id.textRegisterButton, onClickListener)
    }

    fun addUndoButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_undo, R.drawable.icUndo, R.id.bottom_bar_undo, onClickListener)
    }

    fun addAddButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_add_button, R.drawable.icAdd, R.id.bottom_bar_add_button, onClickListener)
    }

    /**
     * Same as addAddButton with the current default listener, but it discards the returned view.
     */
    fun addAddButtonDefault() {
        addAddButton(clickListener)
    }

    fun addVerticalTextButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.verticalTextButton, R.drawable.icVerticalText, R.id.verticalTextButton, onClickListener)
    }

    fun addApplyButton(onClickListener: OnClickListener? = clickListener): View? {
        return addApplyButton(R.drawable.icApply, onClickListener)
    }

    fun addApplyButtonDefault(): View? {
        return addApplyButton()
    }

    /**
     * The id stays R.id.bottom_bar_apply_button for any icon, so setDisabled and
     * controlsExceptApplyButton still recognize a custom apply button.
     */
    fun addApplyButton(iconRes: Int, onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_apply_button, iconRes, R.id.bottom_bar_apply_button, onClickListener)
    }

    /**
     * There is no default here. The caller must pass a listener, and null leaves the button with
     * no click handler.
     */
    fun addCancelButton(onClickListener: OnClickListener?): View? {
        return addSizedIconButton(R.id.cancelButton, R.drawable.icCancel, R.id.cancelButton, onClickListener)
    }

    /**
     * add ImageView that consists only image in it
     */
    fun addImageButton(id: Int, drawable: Int): ImageView {
        // A null tooltipId means no tooltip is attached.
        return addImageButton(id, drawable, itemSize, itemSize, null, clickListener)
    }

    /**
     * add ImageView that consists only image in it
     */
    fun addImageButton(id: Int, drawable: Int, width: Int, height: Int, tooltipId: Int?, onClickListener: OnClickListener?): ImageView {
        // Applies the default R.color.iconTint. That tint makes setControlsDisabled skip alpha
        // dimming for these buttons.
        return addTintedImageButton(id, drawable, width, height, tooltipId, R.color.iconTint, onClickListener)
    }

    /**
     * add ImageView that consists only image in it
     */
    fun addTintedImageButton(id: Int, drawable: Int, width: Int, height: Int, tooltipId: Int?, tintColor: Int?, onClickListener: OnClickListener?): ImageView {
        // The outer size is the icon size plus childPadding on each side. For example, itemSize 48
        // and childPadding 8 give a 64 by 64 view with a 48 by 48 image area.
        val button = AppCompatImageView(getContext())

        button.setId(id)
        button.setOnClickListener(onClickListener)
        button.setImageResource(drawable)

        button.setLayoutParams(createLayoutParams(width + childPadding * 2, height + childPadding * 2))
        button.setPadding(childPadding, childPadding, childPadding, childPadding)

        // A null tintColor leaves imageTintList unset, so setControlsDisabled dims this button
        // through alpha instead.
        tintColor?.let { ImageViewCompat.setImageTintList(button, AppCompatResources.getColorStateList(context, it)) }
        if (tooltipId != null) {
            StudioLib.getExtraSettings().setTooltip(button, tooltipId)
        }

        centeredLayout.addView(button)
        return button
    }

    /**
     * add ImageView that consists only image in it
     */
    fun addSizedIconButton(id: Int, drawable: Int, tooltipId: Int?, onClickListener: OnClickListener?): ImageView {
        // The buttons above pass their own id as tooltipId, so the view id doubles as the tooltip
        // key.
        return addImageButton(id, drawable, itemSize, itemSize, tooltipId, onClickListener)
    }

    fun addCloneButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_clone_button, R.drawable.icClone, R.id.bottom_bar_clone_button, onClickListener)
    }

    /**
     * Uses the same view id and icon as addCrossButton; only the tooltip resource differs.
     */
    fun addClearButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_cross_button, R.drawable.icCross, R.id.clearButton, onClickListener)
    }

    fun addColorPickerButton(): View? {
        return addColorPickerButton(clickListener)
    }

    fun addColorPickerButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_color_picker, R.drawable.icColorPicker, R.id.bottom_bar_color_picker, onClickListener)
    }

    fun addCrossButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_cross_button, R.drawable.icCross, R.id.bottom_bar_cross_button, onClickListener)
    }

    fun addDeleteButton(onClickListener: OnClickListener? = clickListener): View? {
        return addSizedIconButton(R.id.bottom_bar_delete_button, R.drawable.icDelete, R.id.bottom_bar_delete_button, onClickListener)
    }

    /**
     * Stores the listener as the default for buttons added later. It does not register a click
     * handler on the bar itself.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    /**
     * Removal is redirected to the row, so views added through the add methods can be removed with
     * the usual ViewGroup calls.
     */
    override fun removeView(view: View) {
        centeredLayout.removeView(view)
    }

    override fun removeViewAt(index: Int) {
        centeredLayout.removeViewAt(index)
    }

    fun hideRecyclerView() {
        recyclerView?.visibility = INVISIBLE
    }

    fun showRecyclerView() {
        recyclerView?.visibility = VISIBLE
    }

    /**
     * Disables every control except the apply button, which is left in whatever state it already
     * has.
     */
    fun setDisabled(isDisabled: Boolean) {
        setControlsDisabled(isDisabled, R.id.bottom_bar_apply_button)
    }

    /**
     * Acts only on direct children of the row, because isEnabled does not propagate into nested
     * views. For example, with [undo, scroll bar, apply] and the apply id excepted, undo and the
     * scroll bar are disabled; only the scroll bar gets alpha 0.4, since undo has the default
     * tint. Calling again with false restores alpha 1.0.
     */
    fun setControlsDisabled(isDisabled: Boolean, vararg exceptIds: Int) {
        this.disabled = isDisabled
        val size = centeredLayout.childCount
        for (i in 0 until size) {
            val view = centeredLayout.getChildAt(i)

            if (view != null && !exceptIds.contains(view.getId())) {
                view.isEnabled = !isDisabled
                val tintList = (view as? ImageView)?.imageTintList
                if (tintList == null) {
                    view.alpha = if (view.isEnabled) 1.0f else 0.4f
                }
            }
        }
    }

    /**
     * The sequence is built anew on each access and reflects the row's children at the time it is
     * iterated.
     */
    val controlsExceptApplyButton: Sequence<View>
        get() = filterControls { view -> isNotApplyButton(view) }

    fun filterControls(filter: (View) -> Boolean): Sequence<View> {
        return centeredLayout.children.filter(filter)
    }

    /**
     * A new adapter is created each call and stored even when recyclerView is null. The selection
     * is reset to position 0, and the list scrolls back to the start.
     */
    fun setPalette(selectedPalette: Int, listener: OnRecyclerViewItemClickListener) {
        val adapter = ColorListAdapter(getContext(), selectedPalette)
        adapter.setListener(listener)
        adapter.setSelectedPosition(0)

        this.paletteAdapter = adapter
        recyclerView?.let {
            it.adapter = adapter
            it.scrollToPosition(0)
        }
    }

    /**
     * Only the controls are cleared; the row itself stays attached, so new controls can be added
     * right away.
     */
    override fun removeAllViews() {
        centeredLayout.removeAllViews()
    }

    /**
     * add button that has tooltip to it
     */
    fun addTooltipButton(id: Int, drawable: Int, tooltipId: Int): View {
        // Same sizing and default listener as addSizedIconButton, but the tooltip resource is
        // given separately from the view id.
        return addImageButton(id, drawable, itemSize, itemSize, tooltipId, clickListener)
    }
}
