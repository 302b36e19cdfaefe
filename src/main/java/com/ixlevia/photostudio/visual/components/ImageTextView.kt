/*
 * Combines an image and a text child, inflated from a layout into this FrameLayout, into one view
 * configured by styled attributes. The init block reads the attributes and applies them to the
 * image and then to the text. It recycles the TypedArray only after both children are set up,
 * because both read from it. After that, the public setters pass calls straight to the two
 * children. savedMaxLines holds the last explicit line limit so that setSingleLine(false) can
 * restore it.
 */
package com.ixlevia.photostudio.visual.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ixlevia.posters.R

class ImageTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.imageTextViewStyle,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val _imageView: AppCompatImageView
    private val _textView: AppCompatTextView

    /**
     * The line limit that setSingleLine(false) restores. It is captured once in init and then
     * updated only by setMaxLines.
     */
    private var savedMaxLines: Int = 0

    init {
        inflate(context, R.layout.imageTextViewLayout, this)

        val array = context.obtainStyledAttributes(attrs,
            R.styleable.imageTextView, defStyleAttr, 0
        )

        val text = array.getString(R.styleable.imageTextView_imageTextViewText)
        val imageResId = array.getResourceId(R.styleable.imageTextView_imageTextViewImage, 0)
        // When the attribute is absent, R.style.defaultTextAppearance is used instead.
        val textAppearanceResId = array.getResourceId(R.styleable.imageTextView_imageTextViewTextAppearance, R.style.defaultTextAppearance)

        _imageView = (findViewById(R.id.image) as AppCompatImageView).apply {
            // A resource id of 0 means the attribute was absent, so the image from the layout
            // stays in place.
            if (imageResId != 0) {
                setImageResource(imageResId)
            }
            if (array.hasValue(R.styleable.imageTextView_imageTextViewImageTint)) {
               imageTintList = array.getColorStateList(R.styleable.imageTextView_imageTextViewImageTint)
            }
            rotation = array.getFloat(R.styleable.imageTextView_imageTextViewImageRotation, 0f)
        }
        _imageView.imageTintList = array.getColorStateList(R.styleable.imageTextView_imageTextViewImageTint)

        _textView = (findViewById(R.id.text) as AppCompatTextView).apply {
            visibility = if (array.getBoolean(R.styleable.imageTextView_imageTextViewTextVisible, true)) View.VISIBLE else View.GONE
            // The value is only applied when the attribute is present, so an absent attribute
            // keeps the text view's current all-caps setting.
            if (array.hasValue(R.styleable.imageTextView_imageTextViewTextAllCaps)) {
                isAllCaps = array.getBoolean(R.styleable.imageTextView_imageTextViewTextAllCaps, false)
            }
            if (text != null) {
                setText(text)
            }

            setTextAppearance(textAppearanceResId)
            // Read after the text view has been configured, so the saved limit starts from the
            // layout and appearance values.
            savedMaxLines = maxLines
        }

        // Must come after the last read from array; reading a recycled TypedArray is not allowed.
        array.recycle()
    }

    /**
     * Passes the enabled state down to both children, so their own state-based colors and tints
     * follow the container.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        _textView.isEnabled = enabled
        _imageView.isEnabled = enabled
    }

    val textView: AppCompatTextView
        get() = _textView

    val imageView: AppCompatImageView
        get() = _imageView

    fun setImageDrawable(drawable: Drawable?) {
        _imageView.setImageDrawable(drawable)
    }

    fun setImageResource(@DrawableRes resId: Int) {
        _imageView.setImageResource(resId)
    }

    fun setText(text: String?) {
        _textView.text = text
    }

    fun setText(@StringRes resId: Int) {
        _textView.setText(resId)
    }

    /**
     * Updates savedMaxLines as well as the text view, so a later setSingleLine(false) returns to
     * this value instead of the init value.
     */
    fun setMaxLines(maxLines: Int) {
        _textView.maxLines = maxLines
        savedMaxLines = maxLines
    }

    /**
     * Example: setMaxLines(3), then setSingleLine(true) gives 1 line, and setSingleLine(false)
     * gives 3 lines again.
     */
    fun setSingleLine(singleLine: Boolean) {
        _textView.maxLines = if (singleLine) 1 else savedMaxLines
    }
}
