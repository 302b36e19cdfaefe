/*
 * Holds the editable state of a text list: its columns, rotation angle and pivot point, integer
 * case and list-type codes, three drawing flags, an identifier and an optional animation. The
 * state can be written to an Android Parcel and rebuilt from one. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must change together. copy
 * gives each column its own copy, while equals and hashCode cover every field.
 */
package com.ixlevia.posters.data.cookie

import android.os.Parcel
import android.os.Parcelable
import com.ixlevia.photostudio.data.cookies.Copyable
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import java.util.UUID

class TextListCookie(
    var columnCookies: List<TextListColumnCookie>,
    var angle: Float,
    var pivotX: Double,
    var pivotY: Double,
    var caseState: Int,
    var listType: Int,
    var drawUnderline: Boolean,
    var drawBorder: Boolean,
    var drawDots: Boolean,
    var uuid: UUID,
    private var _animation: Animation? = null,
): AnimatedStyle, Parcelable, Copyable {
    override var animation: Animation?
        get() = _animation
        set(value) { _animation = value }

    /**
     * Throws NoSuchElementException when there are no columns or the first column has no text
     * cookies, because first() is called on both lists.
     */
    val firstText: BaseTextCookie get() = columnCookies.first().textCookies.first()

    /**
     * A null column list read from the parcel becomes an empty list. Each boolean is stored as a
     * byte, so only 1 reads back as true.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(TextListColumnCookie.CREATOR) ?: emptyList(), parcel.readFloat(), parcel.readDouble(), parcel.readDouble(), parcel.readInt(), parcel.readInt(), parcel.readByte() == 1.toByte(), parcel.readByte() == 1.toByte(), parcel.readByte() == 1.toByte(), parcel.readSerializable() as UUID,parcel.readParcelable(Animation::class.java.classLoader)) {}

    /**
     * Each column is copied through its own copy(). The uuid and the same Animation instance are
     * passed to the new object unchanged.
     */
    override fun copy() = TextListCookie(columnCookies.map { it.copy() }, angle, pivotX, pivotY, caseState, listType, drawUnderline, drawBorder, drawDots, uuid, _animation)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(columnCookies)
        parcel.writeFloat(angle)
        parcel.writeDouble(pivotX)
        parcel.writeDouble(pivotY)
        parcel.writeInt(caseState)
        parcel.writeInt(listType)
        parcel.writeByte(if (drawUnderline) 1 else 0)
        parcel.writeByte(if (drawBorder) 1 else 0)
        parcel.writeByte(if (drawDots) 1 else 0)
        parcel.writeSerializable(uuid)
        // The animation may be null; writeParcelable writes a null marker that readParcelable
        // turns back into null.
        parcel.writeParcelable(_animation, flags)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextListCookie) return false
        if (columnCookies != other.columnCookies) return false
        // compareTo is used instead of == so that NaN equals NaN and 0.0 differs from -0.0. This
        // matches the boxed hashCode values used below.
        if (angle.compareTo(other.angle) != 0) return false
        if (pivotX.compareTo(other.pivotX) != 0) return false
        if (pivotY.compareTo(other.pivotY) != 0) return false
        if (caseState != other.caseState) return false
        if (listType != other.listType) return false
        if (drawUnderline != other.drawUnderline) return false
        if (drawBorder != other.drawBorder) return false
        if (drawDots != other.drawDots) return false
        if (uuid != other.uuid) return false
        if (_animation != other._animation) return false
        return true
    }

    /**
     * Combines every field that equals compares, with the usual multiplier of 31, so equal cookies
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = columnCookies.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + pivotX.hashCode()
        result = 31 * result + pivotY.hashCode()
        result = 31 * result + caseState
        result = 31 * result + listType
        result = 31 * result + drawUnderline.hashCode()
        result = 31 * result + drawBorder.hashCode()
        result = 31 * result + drawDots.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + (_animation?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TextListCookie(columnCookies=$columnCookies, angle=$angle, pivotX=$pivotX, pivotY=$pivotY, caseState=$caseState, listType=$listType, drawUnderline=$drawUnderline, drawBorder=$drawBorder, drawDots=$drawDots, uuid=$uuid, animation=$_animation)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TextListCookie> {
            override fun createFromParcel(parcel: Parcel) = TextListCookie(parcel)

            override fun newArray(size: Int): Array<TextListCookie?> = arrayOfNulls(size)
        }
    }
}
