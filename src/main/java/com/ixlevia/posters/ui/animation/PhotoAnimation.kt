/*
 * Extends Animation with a list of photo strings that travels with it through parcels and JSON.
 * The parcel holds the base fields first and the list last, and the Parcel constructor plus
 * readFromParcel read them back in that order. The JSON form keeps only the four constructor
 * values and the list.
 */
package com.ixlevia.posters.ui.animation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PhotoAnimation(
    type: AnimationType = AnimationType.NONE,
    duration: Int = 0,
    order: Int = -1,
    nextAnimationDelay: Int = 0,
    val animationPhotos: MutableList<String> = mutableListOf()
) : Animation(type, duration, order, nextAnimationDelay) {

    /**
     * Reads the same four leading ints as the base Parcel constructor; the overridden
     * readFromParcel then reads the base fields and finally the list.
     */
    constructor(src: Parcel) : this(AnimationType.values()[src.readInt()], src.readInt(), src.readInt(), src.readInt()) {
        readFromParcel(src)
    }

    /**
     * Takes only the four constructor values, already resolved by the getters, so transition types
     * and their durations are not copied, unlike in Animation's copy constructor. Photos are
     * copied into this instance's own list only when the source is a PhotoAnimation.
     */
    constructor(animation : Animation) : this(
        animation.type,
        animation.duration,
        animation.order,
        animation.nextAnimationDelay
    ) {
        if (animation is PhotoAnimation) {
            animationPhotos.clear()
            animationPhotos.addAll(animation.animationPhotos)
        }
    }

    /**
     * super must run first because the list follows the base fields in the parcel.
     */
    override fun readFromParcel(src: Parcel) {
        super.readFromParcel(src)
        src.readStringList(animationPhotos)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringList(animationPhotos)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoAnimation> = object : Parcelable.Creator<PhotoAnimation> {
            override fun createFromParcel(source: Parcel) = PhotoAnimation(source)

            override fun newArray(size: Int): Array<PhotoAnimation?> = arrayOfNulls(size)
        }

        /**
         * An empty list is skipped on write, and a missing key becomes an empty list on read, so
         * both round-trip to empty. The TypeToken supplies the generic element type.
         */
        class SD : JsonSerializer<PhotoAnimation>, JsonDeserializer<PhotoAnimation> {

            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PhotoAnimation {
                val jsonObject = json.asJsonObject
                val animationPhotos: MutableList<String> = if (jsonObject.has("animationPhotos")) {
                    context.deserialize(jsonObject["animationPhotos"], object : TypeToken<MutableList<String>>() {}.type)
                } else {
                    mutableListOf()
                }
                return PhotoAnimation(
                    AnimationType.values()[jsonObject["type"]?.asInt ?: 0],
                    jsonObject["duration"]?.asInt ?: 0,
                    jsonObject["order"]?.asInt ?: -1,
                    jsonObject["nextAnimationDelay"]?.asInt ?: 0,
                    animationPhotos
                )
            }

            /**
             * Transition types and durations are not written, so after a JSON round trip they come
             * back as NONE and 0.
             */
            override fun serialize(src: PhotoAnimation, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                return JsonObject().apply {
                    addProperty("type", src.type.ordinal)
                    addProperty("duration", src.duration)
                    addProperty("order", src.order)
                    addProperty("nextAnimationDelay", src.nextAnimationDelay)
                    if (src.animationPhotos.isNotEmpty()) {
                        add("animationPhotos", context.serialize(src.animationPhotos))
                    }
                }
            }
        }
    }
}
