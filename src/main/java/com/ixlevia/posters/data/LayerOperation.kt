/*
 * Describes single edits to a list of layers (selecting, moving, removing, cloning) as values that
 * can be passed through an Android Parcel. Each case writes its fields in a fixed order, and its
 * companion CREATOR reads them back in that same order, so the two must change together. The
 * sealed hierarchy lets a when over LayerOperation cover every case without an else branch.
 */
package com.ixlevia.posters.data

import android.os.Parcel
import android.os.Parcelable

sealed class LayerOperation : Parcelable {
    data class Select(
        val position: Int,
        val layerUUID: String
    ) : LayerOperation() {

        /**
         * The order here (position, then UUID) must match the reads in createFromParcel below.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(position)
            dest.writeString(layerUUID)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Android looks
         * up when unparceling.
         */
        companion object CREATOR : Parcelable.Creator<Select> {
            override fun createFromParcel(parcel: Parcel): Select {
                // readString()!! throws if the parcel holds a null string where the UUID was
                // written.
                return Select(parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Select?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class ChangePosition(
        val oldPosition: Int,
        val newPosition: Int
    ) : LayerOperation() {

        /**
         * The old position goes first, then the new one; swapping them on only one side would
         * reverse the move.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(oldPosition)
            dest.writeInt(newPosition)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ChangePosition> {
            override fun createFromParcel(parcel: Parcel): ChangePosition {
                return ChangePosition(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<ChangePosition?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Remove(
        val position: Int,
        val layerUUID: String
    ) : LayerOperation() {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(position)
            dest.writeString(layerUUID)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Remove> {
            override fun createFromParcel(parcel: Parcel): Remove {
                return Remove(parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Remove?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Clone(
        val position: Int,
        val layerUUID: String,
        val clonedLayerUUID: String,
    ) : LayerOperation() {

        /**
         * Three fields in order: position, layerUUID, clonedLayerUUID; createFromParcel reads the
         * two strings in this same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(position)
            dest.writeString(layerUUID)
            dest.writeString(clonedLayerUUID)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Clone> {
            override fun createFromParcel(parcel: Parcel): Clone {
                return Clone(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Clone?> {
                return arrayOfNulls(size)
            }
        }
    }
}
