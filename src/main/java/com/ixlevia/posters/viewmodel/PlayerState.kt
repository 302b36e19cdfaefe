/*
 * Carries a player's play-when-ready flag and playback position through a Parcel, writing the flag
 * as an int and then the position as a long.
 */
package com.ixlevia.posters.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class PlayerState(val playWhenReady: Boolean = true, val playbackPosition: Long = 0L) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (playWhenReady) 1 else 0)
        dest.writeLong(playbackPosition)
    }

    companion object CREATOR : Parcelable.Creator<PlayerState> {
        override fun createFromParcel(parcel: Parcel): PlayerState {
            // Reads in the same order that writeToParcel writes; any nonzero int becomes true.
            return PlayerState(
                parcel.readInt() != 0 ,
                parcel.readLong()
            )

        }

        override fun newArray(size: Int): Array<PlayerState?> {
            return arrayOfNulls(size)
        }
    }
}
