/*
 * Holds the state of one poster text element: container geometry, size, font, colours, shape
 * background and border, shadow, page size, identity, animation and timing interval. The shared
 * text, colour, angle, alignment and spacing values go to BaseTextCookie. The Parcel constructor
 * and writeToParcel mirror each other value by value, so CREATOR can rebuild an instance from a
 * parcel, and copy builds a new instance through the main constructor. equals and hashCode cover
 * the same fields, and both leave out uuid and textRatio.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.clipstudio.data.Interval
import com.ixlevia.photostudio.data.cookies.Copyable
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import java.util.UUID

/**
 * Parcelable state of a text element: its position, style, shadow and animation.
 */
open class TextCookie : BaseTextCookie, AnimatedStyle, Copyable {

    /**
     * Only text, textColor, textColorAlpha, angle, alignment, letterSpacing and lineSpacing are
     * handed to the superclass, and every other argument, fontId included, is assigned in the body
     * below. The defaulted trailing arguments let callers omit width fixing, ratio, line index,
     * animation, interval and the two list flags. When omitted, maxLineWidthIndex starts at -1
     * rather than 0.
     */
    constructor(
        text: String,
        textLeft: Double,
        textTop: Double,
        textWidth: Double,
        textHeight: Double,
        angle: Float,
        textSize: Double,
        fontId: Int,
        linesCount: Int,
        lineSpacing: Float,
        letterSpacing: Float,
        /**
         * The colour of the text.
         */
        textColor: Int,
        /**
         * The opacity of the text.
         */
        textColorAlpha: Int,
        /**
         * The alignment of the text.
         */
        alignment: Int,
        shapeType: Int,
        backgroundColor: Int,
        backgroundColorAlpha: Int,
        borderColor: Int,
        borderColorAlpha: Int,
        borderSize: Float,
        shadowRadius: Int,
        shadowAlpha: Int,
        shadowColor: Int,
        shadowAngle: Float,
        shadowDistance: Float,
        pageWidth: Int,
        pageHeight: Int,
        uuid: UUID,
        isTextWidthFixed: Boolean = false,
        textRatio: Float = 0f,
        maxLineWidthIndex: Int = -1,
        animation: Animation? = null,
        interval: Interval? = null,
        isTextForList: Boolean = false,
        isTextCellSelected: Boolean = false
    ) : super(text, textColor, textColorAlpha, angle, alignment, letterSpacing, lineSpacing) {
        this.textLeft = textLeft
        this.textTop = textTop
        this.textWidth = textWidth
        this.textHeight = textHeight
        this.textSize = textSize
        this.fontId = fontId
        this.linesCount = linesCount
        this.shapeType = shapeType
        this.backgroundColor = backgroundColor
        this.backgroundColorAlpha = backgroundColorAlpha
        this.borderColor = borderColor
        this.borderColorAlpha = borderColorAlpha
        this.borderSize = borderSize
        this.shadowRadius = shadowRadius
        this.shadowAlpha = shadowAlpha
        this.shadowColor = shadowColor
        this.shadowAngle = shadowAngle
        this.shadowDistance = shadowDistance
        this.pageWidth = pageWidth
        this.pageHeight = pageHeight
        this.uuid = uuid
        this.isTextWidthFixed = isTextWidthFixed
        this.textRatio = textRatio
        this.maxLineWidthIndex = maxLineWidthIndex
        this.animation = animation
        this.interval = interval
        this.isTextForList = isTextForList
        this.isTextCellSelected = isTextCellSelected
    }

    /**
     * The left side of the text container.
     */
    val textLeft: Double

    /**
     * The top side of the text container.
     */
    val textTop: Double

    /**
     * The width of the text container.
     */
    val textWidth: Double

    /**
     * The height of the text container.
     */
    val textHeight: Double

    /**
     * The size of the text.
     */
    val textSize: Double

    val linesCount: Int

    /**
     * Mutable and part of equals and hashCode, so changing it on an instance already stored in a
     * hash-based collection leaves it filed under its old hash.
     */
    var shapeType: Int

    val backgroundColor: Int
    val backgroundColorAlpha: Int
    val borderColor: Int
    val borderColorAlpha: Int
    val borderSize: Float
    val shadowRadius: Int
    val shadowAlpha: Int
    val shadowColor: Int
    val shadowAngle: Float
    val shadowDistance: Float

    val pageWidth: Int
    val pageHeight: Int

    /**
     * Mutable identity that equals and hashCode ignore, so two cookies with different uuids but
     * identical content compare equal. copy carries the same uuid over to the new instance.
     */
    var uuid: UUID

    /**
     * Mutable like shapeType and also part of equality; it travels through the parcel as a single
     * byte.
     */
    var isTextWidthFixed: Boolean

    /**
     * Written to and read from the parcel and kept by copy, but not compared by equals or folded
     * into hashCode.
     */
    val textRatio: Float

    /**
     * Private and set only through the constructor; -1 is its value when callers omit it. It takes
     * part in equality and is parcelled as an int.
     */
    private val maxLineWidthIndex: Int

    /**
     * Implements AnimatedStyle's animation and is final, so subclasses of this open class cannot
     * override it. Null is allowed, and writeParcelable and readParcelable carry a null through
     * the parcel as null.
     */
    final override var animation: Animation?

    var interval: Interval?

    val isTextForList: Boolean

    val isTextCellSelected: Boolean

    // Reads the values in the order written by writeToParcel.
    constructor(src: Parcel) : this(
        text = src.readString()!!,
        textLeft = src.readDouble(),
        textTop = src.readDouble(),
        textWidth = src.readDouble(),
        textHeight = src.readDouble(),
        angle = src.readFloat(),
        textSize = src.readDouble(),
        fontId = src.readInt(),
        linesCount = src.readInt(),
        lineSpacing = src.readFloat(),
        letterSpacing = src.readFloat(),
        textColor = src.readInt(),
        textColorAlpha = src.readInt(),
        alignment = src.readInt(),
        shapeType = src.readInt(),
        backgroundColor = src.readInt(),
        backgroundColorAlpha = src.readInt(),
        borderColor = src.readInt(),
        borderColorAlpha = src.readInt(),
        borderSize = src.readFloat(),
        shadowRadius = src.readInt(),
        shadowAlpha = src.readInt(),
        shadowColor = src.readInt(),
        shadowAngle = src.readFloat(),
        shadowDistance = src.readFloat(),
        pageWidth = src.readInt(),
        pageHeight = src.readInt(),
        uuid = src.readSerializable() as UUID,
        isTextWidthFixed = src.readByte().toInt() == 1,
        textRatio = src.readFloat(),
        maxLineWidthIndex = src.readInt(),
        animation = src.readParcelable(Animation::class.java.classLoader),
        interval = src.readParcelable(Interval::class.java.classLoader),
        isTextForList = src.readByte().toInt() == 1,
        isTextCellSelected = src.readByte().toInt() == 1
    )

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals a plain
     * TextCookie even when every value matches. Text colour is compared through colorIndex, and
     * uuid and textRatio are not compared at all.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The javaClass check above guarantees this cast succeeds.
        other as TextCookie

        if (textLeft != other.textLeft) return false
        if (textTop != other.textTop) return false
        if (textWidth != other.textWidth) return false
        if (textHeight != other.textHeight) return false
        if (angle != other.angle) return false
        if (textSize != other.textSize) return false
        if (fontId != other.fontId) return false
        if (linesCount != other.linesCount) return false
        if (lineSpacing != other.lineSpacing) return false
        if (letterSpacing != other.letterSpacing) return false
        // The colour compared here is colorIndex. copy and the parcel round trip both feed
        // colorIndex back in through the textColor constructor argument.
        if (colorIndex != other.colorIndex) return false
        if (textColorAlpha != other.textColorAlpha) return false
        if (alignment != other.alignment) return false
        if (shapeType != other.shapeType) return false
        if (backgroundColor != other.backgroundColor) return false
        if (backgroundColorAlpha != other.backgroundColorAlpha) return false
        if (borderColor != other.borderColor) return false
        if (borderColorAlpha != other.borderColorAlpha) return false
        if (borderSize != other.borderSize) return false
        if (shadowRadius != other.shadowRadius) return false
        if (shadowAlpha != other.shadowAlpha) return false
        if (shadowColor != other.shadowColor) return false
        if (shadowAngle != other.shadowAngle) return false
        if (shadowDistance != other.shadowDistance) return false
        if (pageWidth != other.pageWidth) return false
        if (pageHeight != other.pageHeight) return false
        if (isTextWidthFixed != other.isTextWidthFixed) return false
        if (maxLineWidthIndex != other.maxLineWidthIndex) return false
        // Kotlin's != on these nullable references treats two nulls as equal and otherwise calls
        // Animation.equals; interval below works the same way.
        if (animation != other.animation) return false
        if (text != other.text) return false
        if (interval != other.interval) return false
        if (isTextForList != other.isTextForList) return false
        if (isTextCellSelected != other.isTextCellSelected) return false

        return true
    }

    /**
     * Folds the same fields equals compares, in the same order, using the multiply-by-31 step, and
     * Int overflow simply wraps. Leaving uuid and textRatio out here as well keeps the rule that
     * equal cookies produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = textLeft.hashCode()
        result = 31 * result + textTop.hashCode()
        result = 31 * result + textWidth.hashCode()
        result = 31 * result + textHeight.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + textSize.hashCode()
        // Int fields are added directly, since an Int's hash is the value itself.
        result = 31 * result + fontId
        result = 31 * result + linesCount
        result = 31 * result + lineSpacing.hashCode()
        result = 31 * result + letterSpacing.hashCode()
        result = 31 * result + colorIndex
        result = 31 * result + textColorAlpha
        result = 31 * result + alignment
        result = 31 * result + shapeType
        result = 31 * result + backgroundColor
        result = 31 * result + backgroundColorAlpha
        result = 31 * result + borderColor
        result = 31 * result + borderColorAlpha
        result = 31 * result + borderSize.hashCode()
        result = 31 * result + shadowRadius
        result = 31 * result + shadowAlpha
        result = 31 * result + shadowColor
        result = 31 * result + shadowAngle.hashCode()
        result = 31 * result + shadowDistance.hashCode()
        result = 31 * result + pageWidth
        result = 31 * result + pageHeight
        result = 31 * result + isTextWidthFixed.hashCode()
        result = 31 * result + maxLineWidthIndex
        // A null animation, and likewise a null interval below, contributes 0.
        result = 31 * result + (animation?.hashCode() ?: 0)
        result = 31 * result + text.hashCode()
        result = 31 * result + (interval?.hashCode() ?: 0)
        result = 31 * result + isTextForList.hashCode()
        result = 31 * result + isTextCellSelected.hashCode()
        return result
    }

    /**
     * Returns a copy of this object.
     */
    override fun copy(): TextCookie {
        // Passes colorIndex into the textColor position and hands over the same uuid, Animation
        // and Interval references. The copy therefore shares those objects with the original
        // rather than holding its own.
        return TextCookie(
            text, textLeft, textTop, textWidth, textHeight, angle,
            textSize, fontId, linesCount, lineSpacing, letterSpacing,
            colorIndex, textColorAlpha, alignment, shapeType,
            backgroundColor, backgroundColorAlpha, borderColor,
            borderColorAlpha, borderSize, shadowRadius, shadowAlpha,
            shadowColor, shadowAngle, shadowDistance, pageWidth,
            pageHeight, uuid, isTextWidthFixed, textRatio, maxLineWidthIndex,
            animation, interval, isTextForList, isTextCellSelected
        )
    }

    /**
     * The write order here is the read order of the Parcel constructor. Adding, removing or
     * reordering a value on one side without the other shifts every later read onto the wrong
     * field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeDouble(textLeft)
        dest.writeDouble(textTop)
        dest.writeDouble(textWidth)
        dest.writeDouble(textHeight)
        dest.writeFloat(angle)
        dest.writeDouble(textSize)
        dest.writeInt(fontId)
        dest.writeInt(linesCount)
        dest.writeFloat(lineSpacing)
        dest.writeFloat(letterSpacing)
        dest.writeInt(colorIndex)
        dest.writeInt(textColorAlpha)
        dest.writeInt(alignment)
        dest.writeInt(shapeType)
        dest.writeInt(backgroundColor)
        dest.writeInt(backgroundColorAlpha)
        dest.writeInt(borderColor)
        dest.writeInt(borderColorAlpha)
        dest.writeFloat(borderSize)
        dest.writeInt(shadowRadius)
        dest.writeInt(shadowAlpha)
        dest.writeInt(shadowColor)
        dest.writeFloat(shadowAngle)
        dest.writeFloat(shadowDistance)
        dest.writeInt(pageWidth)
        dest.writeInt(pageHeight)
        // Stored with Java serialization; the reading constructor casts the result straight back
        // to UUID.
        dest.writeSerializable(uuid)
        // Booleans go out as 1 or 0, and the reader treats only 1 as true.
        dest.writeByte(if (isTextWidthFixed) 1 else 0)
        dest.writeFloat(textRatio)
        dest.writeInt(maxLineWidthIndex)
        // flags is passed on so the nested parcelables see the same write flags.
        dest.writeParcelable(animation, flags)
        dest.writeParcelable(interval, flags)
        dest.writeByte(if (isTextForList) 1 else 0)
        dest.writeByte(if (isTextCellSelected) 1 else 0)
    }

    companion object {
        @JvmField
        var CREATOR: Parcelable.Creator<TextCookie> = object : Parcelable.Creator<TextCookie> {
            // Delegates to the Parcel constructor, which reads every value in writeToParcel's
            // order.
            override fun createFromParcel(source: Parcel) = TextCookie(source)

            // Returns an array of the requested size filled with nulls.
            override fun newArray(size: Int) = arrayOfNulls<TextCookie>(size)
        }
    }
}
