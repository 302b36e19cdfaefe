package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

/**
 * Inline colour-input panel with a hex field, R / G / B fields and a colour
 * preview swatch.
 *
 * <p>The caller provides a {@link ColorChangeListener} that receives every
 * colour parsed from the inputs.</p>
 */
@SuppressLint("ViewConstructor")
public class ColorInputView extends ConstraintLayout implements
        CustomEditText.OnBackPressedListener,
        TextView.OnEditorActionListener,
        View.OnFocusChangeListener,
        CustomEditText.OnPasteListener,
        View.OnClickListener {

    /** The Activity used for the window, the input method service and back presses. */
    private final Activity activity;

    /** Listener that receives every parsed colour. */
    private final ColorChangeListener listener;

    /** Colour swatch showing the current colour; may be absent from the layout. */
    private final ImageView preview;

    /** Text field for the 6-digit hex colour value. */
    private final CustomEditText hexInput;

    /** Red channel input (0–255). */
    private final CustomEditText redInput;

    /** Green channel input (0–255). */
    private final CustomEditText greenInput;

    /** Blue channel input (0–255). */
    private final CustomEditText blueInput;

    /**
     * The colour starts at 0 until setColor runs. Channel edits before then build on zero
     * channels.
     */
    private int color;

    /**
     * Callback interface for receiving colour-change events from {@link ColorInputView}.
     */
    public interface ColorChangeListener {

        /**
         * Called after a colour has been parsed from one of the inputs.
         *
         * @param color the new colour as an int
         */
        void onColorChanged(int color);
    }


    public ColorInputView(Activity activity, ColorChangeListener listener, boolean isCompact) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
        if (isCompact) {
            layoutInflater.inflate(R.layout.colorInputCompact, this);
        } else {
            layoutInflater.inflate(R.layout.colorInput, this);
        }

        preview = this.findViewById(R.id.colorInputPreview);

        hexInput = this.findViewById(R.id.hexInput);
        hexInput.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        hexInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parsing runs only on a full 6-character value. A 6-character change starting at
                // 0 must have replaced exactly 5 characters. Replacing a full value, as setColor's
                // setText or a paste does (before 6, count 6), is skipped, which prevents a
                // setColor↔parseInput loop.
                if ((start == 0 && count == 6 && before != 5) || s.length() != 6) {
                    return;
                }

                parseInput(hexInput);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        hexInput.setOnClickListener(this);
        hexInput.setOnPasteListener(this);
        hexInput.setOnEditorActionListener(this);
        hexInput.setOnFocusChangeListener(this);
        // Non-hex characters are stripped from the inserted text. Returning null accepts the
        // source unchanged.
        InputFilter filterHex = (source, start, end, dest, dstart, dend) -> {
            StringBuilder result = new StringBuilder(end-start);
            boolean isOk = true;
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (isHexDigit(ch)) {
                    result.append(ch);
                } else {
                    isOk = false;
                }
            }
            if (isOk) {
                return null;
            } else {
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(result);
                    TextUtils.copySpansFrom((Spanned) source, start, result.length(), null, sp, 0);
                    return sp;
                } else {
                    return result;
                }
            }
        };

        // The hex filter strips characters first, then LengthFilter caps the result at 6
        // characters.
        hexInput.setFilters(new InputFilter[] { filterHex, new InputFilter.LengthFilter(6) });

        redInput = this.findViewById(R.id.redInput);
        greenInput = this.findViewById(R.id.greenInput);
        blueInput = this.findViewById(R.id.blueInput);

        setupIntColorEditText(redInput);
        setupIntColorEditText(greenInput);
        setupIntColorEditText(blueInput);

        // The soft input mode is set here and set again before each keyboard show in onClick and
        // onFocusChange.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setBackgroundColor(CommonUtils.getThemeAttributeValue(this.getContext(), R.attr.colorInputBackground));

        this.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes before measuring report height 0, so these are waited out.
                        // The listener then removes itself and runs once.
                        if (getHeight() == 0) {
                            return;
                        }
                        ColorInputView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (preview != null) {
                            // This makes the preview square, with a side equal to the panel
                            // height.
                            preview.getLayoutParams().width = getHeight();
                        }
                        ColorInputView.this.invalidate();
                    }
                });
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The panel itself can hold focus, which gives hideKeyboard somewhere to move focus off
        // the inputs.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        // Back-press listeners are attached after 100 ms. Back presses before that don't reach
        // onEditTextBackPressed.
        postDelayed(() -> setBackListeners(), 100);
    }
    private boolean isHexDigit(char ch) {
        // Character.isDigit is true for any Unicode decimal digit, not just 0-9.
        return Character.isDigit(ch) || Character.toLowerCase(ch) == 'a'
                || Character.toLowerCase(ch) == 'b'
                || Character.toLowerCase(ch) == 'c'
                || Character.toLowerCase(ch) == 'd'
                || Character.toLowerCase(ch) == 'e'
                || Character.toLowerCase(ch) == 'f';
    }

    /**
     * Parses the text in {@code view} and updates {@link #color} accordingly.
     * Supported views: {@code hexInput} (6-digit hex without '#'),
     * {@code redInput}, {@code greenInput}, {@code blueInput} (0–255).
     * Clamps RGB values to [0, 255]. Invalid hex text leaves the colour
     * unchanged. Calls {@link #setColor} and {@link ColorChangeListener#onColorChanged}
     * at the end.
     *
     * @param view one of the four inputs ({@code hexInput} or R/G/B inputs)
     */
    private void parseInput(TextView view) {
        String txt = view.getText().toString();
        // Empty text changes nothing, but setColor and the listener still run below, refilling the
        // fields with the current colour.
        if (txt.isEmpty()) {
            //don't do anything
        } else if (view.getId() == R.id.hexInput) {
            try{
                String hexStr = txt.toUpperCase();
                // parseColor of "#RRGGBB" gives an opaque colour. Invalid text throws, leaving the
                // colour unchanged, but the listener is still notified.
                color = Color.parseColor("#" + hexStr);
            }catch (Exception ex){
                //don't do anything
            }
        } else if(view.getId() == R.id.redInput){
            int value = Integer.parseInt(txt);
            // The value is clamped to 0..255; for example, 300 becomes 255.
            if(value < 0 ){
                value = 0;
            } else if(value > 255 ){
                value = 255;
            }
            // Color.rgb sets alpha to 255 and keeps the other two channels of the current colour.
            color = Color.rgb(value, Color.green(color), Color.blue(color));
        } else if(view.getId() == R.id.greenInput){
            int value = Integer.parseInt(txt);
            if(value < 0 ){
                value = 0;
            } else if(value > 255 ){
                value = 255;
            }
            color = Color.rgb(Color.red(color), value, Color.blue(color));
        } else if(view.getId() == R.id.blueInput){
            int value = Integer.parseInt(txt);
            if(value < 0 ){
                value = 0;
            } else if(value > 255 ){
                value = 255;
            }
            color = Color.rgb(Color.red(color), Color.green(color), value);
        }
        setColor(color);
        listener.onColorChanged(color);
    }

    /**
     * Attaches this view as the back-press listener on all four inputs.
     * Called via {@code postDelayed} from the constructor.
     */
    private void setBackListeners() {
        hexInput.setOnEditTextBackPressedListener(this);
        redInput.setOnEditTextBackPressedListener(this);
        greenInput.setOnEditTextBackPressedListener(this);
        blueInput.setOnEditTextBackPressedListener(this);
    }

    /**
     * Shows the system soft keyboard targeting {@code v}.
     * Makes the color preview swatch visible and adjusts the
     * {@code marginEnd} of the blue input.
     *
     * @param v the {@link CustomEditText} to receive keyboard input
     */
    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);

            // The preview is shown only while the keyboard is up. The margin end equals the panel
            // height, which is the preview width, so the blue input leaves room for it.
            if (preview != null) {
                preview.setVisibility(View.VISIBLE);
                ((ViewGroup.MarginLayoutParams)blueInput.getLayoutParams()).setMarginEnd(getHeight());
            }

            // keyboardShown is set only when the input method service was found.
            keyboardShown = true;
        }
    }

    /** Parses the hex input and applies the colour. */
    private void applyHexInput() {
        try {
            String hexStr = hexInput.getText().toString().toUpperCase();
                    // This uses the same parse as the hex branch of parseInput, but it runs
                    // whatever the field's length is.
                    color = Color.parseColor("#" + hexStr);
        } catch (Exception ignored) {
        }
        setColor(color);
        listener.onColorChanged(color);
    }

    /**
     * Shows the soft keyboard for {@code v} triggered by focus gain
     * (as opposed to click, see {@link #showKeyboard}).
     *
     * @param v the {@link CustomEditText} that gained focus
     */
    private void showKeyboardForFocus(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            if (preview != null) {
                preview.setVisibility(View.VISIBLE);
                ((ViewGroup.MarginLayoutParams)blueInput.getLayoutParams()).setMarginEnd(getHeight());
            }
            keyboardShown = true;
        }
    }

    /**
     * Configures an integer channel input: alignment, IME options,
     * text-changed listener (calls {@link #parseInput}), click/action/focus listeners.
     *
     * @param editText one of the three RGB inputs
     */
    private void setupIntColorEditText(CustomEditText editText) {
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE); //DONE
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
                // A non-null tag marks a change made by setColor. Empty text is skipped, so
                // clearing a field parses nothing.
                if (editText.getTag() != null || charSequence.toString().length() == 0) {
                    return;
                }
                parseInput(editText);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnClickListener(this);
        editText.setOnEditorActionListener(this);
        editText.setOnFocusChangeListener(this);
    }

    private boolean keyboardShown = false;

    /**
     * Hides the soft keyboard and optionally parses the focused field value.
     *
     * @param parseInput {@code true} = parse and apply text before hiding the keyboard
     */
    public void hideKeyboard(boolean parseInput) {
        CustomEditText text = getFocusedEditText();
        // The focused field is parsed before the keyboard is hidden.
        if (text != null && parseInput) {
            parseInput(text);
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && text != null) {
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

            keyboardShown = false;
            if (preview != null) {
                preview.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams)blueInput.getLayoutParams()).setMarginEnd(0);
            }

            // Focus goes to the panel itself. The input then loses focus, and onFocusChange parses
            // it again.
            this.requestFocus();
        }
    }

    /** Applies the hex input 50 ms after a paste. */
    @Override
    public void onPaste() {
        // The 50 ms delay lets the pasted text land first. The hex watcher skips full
        // replacements, so a paste is applied through this path.
        postDelayed(() -> applyHexInput(), 50);
    }

    /**
     * Returns the {@link CustomEditText} that currently has focus, or
     * {@code null} if none of the four inputs is focused.
     */
    public CustomEditText getFocusedEditText() {
        CustomEditText text = null;
        if (hexInput.isFocused()) {
            text = hexInput;
        } else if (redInput.isFocused()) {
            text = redInput;
        } else if (greenInput.isFocused()) {
            text = greenInput;
        } else if (blueInput.isFocused()) {
            text = blueInput;
        }

        return text;
    }

    /**
     * Clicking an input sets the soft input mode and posts a request to show
     * the keyboard for it.
     */
    @Override
    public void onClick(View v) {
        if (!(v instanceof CustomEditText)) {
            return;
        }

        // Posting defers showing the keyboard until after the click has been handled.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        post(() -> showKeyboard(v));
    }

    @Override
    public void onEditTextBackPressed() {
        // With no keyboard shown, back goes straight to the activity. Otherwise the first back
        // press hides the keyboard, parses the focused field and is also forwarded to the activity
        // if it implements the listener.
        if (!keyboardShown) {
            activity.onBackPressed();
        } else {
            hideKeyboard(true);
            if (activity instanceof CustomEditText.OnBackPressedListener) {
                ((CustomEditText.OnBackPressedListener) activity).onEditTextBackPressed();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            parseInput(v);
            keyboardShown = false;
            if (preview != null) {
                preview.setVisibility(View.GONE);
                ((ViewGroup.MarginLayoutParams)blueInput.getLayoutParams()).setMarginEnd(0);
            }
        }
        // Returning false lets the default DONE handling run as well.
        return false;
    }

    /**
     * Gaining focus -> show keyboard; losing focus -> parse the field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus parses any TextView. Gaining focus only matters for CustomEditText.
        if (!hasFocus) {
            if (v instanceof TextView) {
                parseInput((TextView) v);
            }

            return;
        }

        if (!(v instanceof CustomEditText)) {
            return;
        }

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        post(() -> showKeyboardForFocus(v));
    }


    /**
     * Sets the displayed colour: updates the preview swatch, all four inputs,
     * and moves the cursor to the end of the focused field.
     *
     * @param color colour to display
     */
    public void setColor(int color) {
        this.color = color;

        if (preview != null) {
            Drawable nd = new ColorDrawable(color);
            preview.setImageDrawable(nd);
        }

        // Alpha is dropped from the hex text. For example, 0xFF12AB34 becomes "12AB34".
        String hexColor = String.format("%06X", (0xFFFFFF & color));
        // The hex field has no tag. Its watcher re-enters parseInput only when the field held
        // exactly 5 characters beforehand.
        hexInput.setText(hexColor);
        // This tag makes the channel watcher ignore the setText, so code updates don't re-parse.
        redInput.setTag("change from code");
        redInput.setText(String.valueOf(Color.red(color)));
        redInput.setTag(null);
        greenInput.setTag("change from code");
        greenInput.setText(String.valueOf(Color.green(color)));
        greenInput.setTag(null);
        blueInput.setTag("change from code");
        blueInput.setText(String.valueOf(Color.blue(color)));
        blueInput.setTag(null);

        EditText editText = getFocusedEditText();
        if (editText != null) {
            // setText puts the cursor back at the start, so it is moved to the end of the focused
            // field.
            editText.setSelection(editText.getText().length());
        }
    }
}
