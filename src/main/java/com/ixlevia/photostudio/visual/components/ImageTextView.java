/*
 * A compound view that inflates a layout holding an image view and a text view into this frame,
 * then fills them from XML attributes: the text, an image resource and a text appearance style.
 * After construction, callers can change the image or text through the setters or reach the child
 * views directly.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.ixlevia.posters.R;

public class ImageTextView extends FrameLayout {
    private AppCompatImageView imageView;
    private AppCompatTextView textView;

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Both constructors call this, passing defStyle as the default style attribute for the
     * attribute lookup.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        int src;
        int textStyle;
        String text;

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs,
                    R.styleable.ImageTextView, defStyle, 0);
            text = a.getString(R.styleable.ImageTextView_android_text);
            src = a.getResourceId(R.styleable.ImageTextView_android_src, 0);
            // When the layout gives no textStyle, MainMenuItemTextStyle is used.
            textStyle = a.getResourceId(R.styleable.ImageTextView_textStyle, R.style.MainMenuItemTextStyle);
        } finally {
            // The TypedArray is recycled in the finally block, so it is released even if a read
            // throws.
            if (a != null) {
                a.recycle();
            }
        }
        // Inflation must come before the findViewById calls, because both children only exist once
        // the layout is attached to this frame.
        View.inflate(getContext(), R.layout.image_text_view, this);

        imageView = findViewById(R.id.image_view);
        textView = findViewById(R.id.text_view);

        // When no text attribute is set, the text from the inflated layout stays in place.
        if (text != null) {
            textView.setText(text);
        }

        textView.setTextAppearance(context, textStyle);

        // A resource id of 0 means no src attribute was given, so the image from the layout is
        // left unchanged.
        if (src != 0) {
            imageView.setImageResource(src);
        }
    }

    public AppCompatImageView getImageView() {
        return imageView;
    }

    public AppCompatTextView getTextView() {
        return textView;
    }

    public void setImageResource(int id) {
        imageView.setImageResource(id);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * The int is treated as a string resource id, not as a number to display.
     */
    public void setText(int id) {
        textView.setText(id);
    }
}
