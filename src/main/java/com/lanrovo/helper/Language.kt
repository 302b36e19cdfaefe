/*
 * A Parcelable wrapper around one language code string. Equality, hashing and toString all depend
 * only on that code. Instances are made only from a Parcel through CREATOR, which matches
 * writeToParcel's single written string.
 */
package com.lanrovo.helper

import android.os.Parcel
import android.os.Parcelable
import java.util.Arrays

class Language protected constructor(`in`: Parcel) : Parcelable {
    private val code: String

    init {
        // Throws a NullPointerException if the parcel holds a null string at this position.
        code = `in`.readString()!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val language = other as Language
        return code == language.code
    }

    override fun hashCode(): Int {
        // A one-element array hashes to 31 + code.hashCode(), which depends only on code and so
        // agrees with equals.
        return Arrays.hashCode(arrayOf<Any?>(code))
    }

    override fun toString(): String {
        return code
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Language> {
        override fun createFromParcel(`in`: Parcel): Language {
            return Language(`in`)
        }

        override fun newArray(size: Int): Array<Language?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Creator = Creator()
    }
}
