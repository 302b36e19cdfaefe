/*
 * A compound button that inflates two_lines_button into this ConstraintLayout and shows a top and
 * a bottom text. Both texts can come from string resources in the topText and bottomText XML
 * attributes, or from the setters at run time.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixlevia.posters.R;

public class TwoLinesButton extends ConstraintLayout {

    private AppCompatTextView topTextView;
    private AppCompatTextView bottomTextView;

    public TwoLinesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public TwoLinesButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Both constructors run this; inflate attaches the layout to this view so findViewById works
     * right after. A resource id of 0 means the attribute is unset, so the layout's own text
     * stays. The TypedArray is recycled once read.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.two_lines_button, this);
        topTextView = findViewById(R.id.top_text);
        bottomTextView = findViewById(R.id.bottom_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoLinesButton, defStyleAttr, 0);
        int topTextRes = a.getResourceId(R.styleable.TwoLinesButton_topText, 0);
        int bottomTextRes = a.getResourceId(R.styleable.TwoLinesButton_bottomText, 0);
        if (topTextRes != 0) {
            topTextView.setText(topTextRes);
        }

        if (bottomTextRes != 0) {
            bottomTextView.setText(bottomTextRes);
        }

        a.recycle();
    }

    public void setBottomText(String text) {
        bottomTextView.setText(text);
    }

    public void setTopText(String text) {
        topTextView.setText(text);
    }
}
