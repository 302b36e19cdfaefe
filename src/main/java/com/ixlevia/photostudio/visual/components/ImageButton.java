/*
 * Compound button made of an icon and a title that are inflated into this layout and configured
 * from the imageButton styleable attributes at construction. Both constructors route through
 * initFromAttributes, and the two-argument one passes 0 as the default style. After construction,
 * the setters change the icon or text directly.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixlevia.photostudio.utils.CommonUtils;

import com.ixlevia.posters.R;

public class ImageButton extends ConstraintLayout {
    private ImageView iconView;
    private TextView titleView;

    public ImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs, 0);
    }

    private void initFromAttributes(AttributeSet attrs, int defStyleAttr) {
        // Inflating into this view attaches the layout's views as children, so findViewById finds
        // the icon and title right away.
        View.inflate(getContext(), R.layout.imageButton, this);
        iconView = this.findViewById(R.id.icon);
        titleView = this.findViewById(R.id.title);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.imageButton, defStyleAttr, 0);
        if (typedArray != null) {
            int textResId = typedArray.getResourceId(R.styleable.imageButton_imageButtonText, 0);
            // A resource id of 0 means the attribute is absent, so the title keeps the text from
            // its layout.
            if (textResId > 0) {
                titleView.setText(textResId);
            }

            int ellipsizeId = typedArray.getInt(R.styleable.imageButton_imageButtonEllipsize, -1);
            // The attribute is used as an index into TextUtils.TruncateAt.values(); -1 means unset
            // and keeps the default.
            if (ellipsizeId > -1) {
                titleView.setEllipsize(TextUtils.TruncateAt.values()[ellipsizeId]);
            }

            // Without the attribute, the theme's text colour is used; the title defaults to one
            // line.
            titleView.setTextColor(typedArray.getColor(R.styleable.imageButton_imageButtonTextColor, CommonUtils.getThemeColor(getContext(), R.attr.textColor)));

            titleView.setLines(typedArray.getInteger(R.styleable.imageButton_imageButtonLines, 1));

            int imageResId = typedArray.getResourceId(R.styleable.imageButton_imageButtonImage, 0);
            if (imageResId > 0) {
                iconView.setImageResource(imageResId);
            }

            // Both margins are written into the title's existing layout params, and a missing
            // attribute gives 0.
            LayoutParams params = (LayoutParams) titleView.getLayoutParams();
            params.topMargin = typedArray.getDimensionPixelSize(R.styleable.imageButton_imageButtonTextMarginTop, 0);

            params = (LayoutParams) titleView.getLayoutParams();
            params.bottomMargin = typedArray.getDimensionPixelSize(R.styleable.imageButton_imageButtonTextMarginBottom, 0);

            // Recycled once all values are read; the array must not be used afterwards.
            typedArray.recycle();
        }
    }

    public void setImageResource(int imageResId) {
        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), imageResId));
    }

    public void setText(int text) {
        titleView.setText(text);
    }

    public void setText(@NonNull String text) {
        titleView.setText(text);
    }


    public ImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs, defStyleAttr);
    }
}
