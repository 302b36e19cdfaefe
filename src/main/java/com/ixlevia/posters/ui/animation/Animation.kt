/*
 * Holds one layer's animation settings: a main effect type, optional start and end transition
 * types with their durations, an order, and the delay before the next animation. Zero durations
 * and a zero delay are filled in lazily from the effect or from remote config. equals, hashCode,
 * parceling and JSON all read through those getters, so they see the resolved values. Enum values
 * are stored by ordinal in both parcels and JSON.
 */
package com.ixlevia.posters.ui.animation

import android.os.Parcel
import android.os.Parcelable
import app.context.StudioLib
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixlevia.posters.utils.KParcelable
import com.ixlevia.posters.utils.ParcelableUtils
import java.io.Serializable
import java.lang.reflect.Type

open class Animation(
    var type: AnimationType = AnimationType.NONE,
    duration: Int = 0,
    var order: Int = -1,
    nextAnimationDelay: Int = 0
) : KParcelable, Serializable {

    /**
     * A zero is replaced on first read by effect.getDuration() and kept, so an effect reporting
     * 800 makes every later read return 800. If the effect also reports 0, the lookup repeats on
     * each read.
     */
    var duration = duration
        get() {
            if (field == 0) {
                field = effect.getDuration()
            }
            return field
        }
        private set

    /**
     * A zero is replaced on first read by twice the remote config value BETWEEN_LAYERS_DURATION
     * (300 gives 600) and kept. The setter is public, so assigning 0 makes the next read fetch it
     * again.
     */
    var nextAnimationDelay = nextAnimationDelay
        get() {
            if (field == 0) {
                field = StudioLib.getRemoteConfig().getInt("BETWEEN_LAYERS_DURATION") * 2
            }
            return field
        }

    /**
     * Only parceled; equals, hashCode, the copy constructor and JSON all ignore it.
     */
    var step = 0

    var startAnimationType = AnimationType.NONE
    var endAnimationType = AnimationType.NONE

    /**
     * Unlike duration, this fallback is not stored: while the field is 0, each read returns the
     * current transition effect's duration, so changing startAnimationType changes it too.
     */
    var startDuration = 0
        get() = if (field == 0) startAnimationType.effect.getDuration() else field
    var endDuration = 0
        get() = if (field == 0) endAnimationType.effect.getDuration() else field

    var progress = 1f
        set(value) {
            previousProgress = field
            field = value
        }

    var previousProgress = 1f
        private set

    /**
     * Progress up to and including 0.5 belongs to the start transition, so 0.5 picks
     * startAnimationType and 0.51 picks endAnimationType.
     */
    val currentAnimationType: AnimationType
        get() = if (progress <= 0.5f) startAnimationType else endAnimationType

    val effect: AnimationEffect
        get() = type.effect

    /**
     * A NONE type still counts as having an effect when either transition is set.
     */
    fun hasEffect(): Boolean {
        return type != AnimationType.NONE || hasTransition()
    }

    fun hasTransition(): Boolean {
        return startAnimationType != AnimationType.NONE || endAnimationType != AnimationType.NONE
    }

    /**
     * Kotlin evaluates the arguments left to right, so the four ints are read in writeToParcel's
     * order; readFromParcel, possibly overridden, then reads the rest.
     */
    constructor(src: Parcel): this(AnimationType.values()[src.readInt()], src.readInt(), src.readInt(), src.readInt()) {
        readFromParcel(src)
    }

    /**
     * Copies through the getters, so durations and delay arrive already resolved; step and
     * progress keep their defaults.
     */
    constructor(animation: Animation): this(animation.type, animation.duration, animation.order, animation.nextAnimationDelay) {
        startAnimationType = animation.startAnimationType
        endAnimationType = animation.endAnimationType
        startDuration = animation.startDuration
        endDuration = animation.endDuration
    }

    override fun describeContents() = ParcelableUtils.getContentsFlags(this)

    /**
     * Compares resolved values but not step or progress, and the javaClass check keeps an
     * Animation unequal to any subclass instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Animation

        if (type != other.type) return false
        if (duration != other.duration) return false
        if (order != other.order) return false
        if (nextAnimationDelay != other.nextAnimationDelay) return false
        if (startAnimationType != other.startAnimationType) return false
        if (endAnimationType != other.endAnimationType) return false
        if (startDuration != other.startDuration) return false
        if (endDuration != other.endDuration) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + duration
        result = 31 * result + order
        result = 31 * result + nextAnimationDelay
        result = 31 * result + startAnimationType.hashCode()
        result = 31 * result + endAnimationType.hashCode()
        result = 31 * result + startDuration
        result = 31 * result + endDuration
        return result
    }

    /**
     * Must mirror writeToParcel after its first four ints; an ordinal outside AnimationType
     * throws.
     */
    protected open fun readFromParcel(src: Parcel) {
        step = src.readInt()
        progress = src.readFloat()
        startAnimationType = AnimationType.values()[src.readInt()]
        endAnimationType = AnimationType.values()[src.readInt()]
        startDuration = src.readInt()
        endDuration = src.readInt()
    }

    /**
     * The getters resolve zero values here, so the parcel holds effect durations and the
     * configured delay.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type.ordinal)
        dest.writeInt(duration)
        dest.writeInt(order)
        dest.writeInt(nextAnimationDelay)
        dest.writeInt(step)
        dest.writeFloat(progress)
        dest.writeInt(startAnimationType.ordinal)
        dest.writeInt(endAnimationType.ordinal)
        dest.writeInt(startDuration)
        dest.writeInt(endDuration)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Animation> = object : Parcelable.Creator<Animation> {
            override fun createFromParcel(source: Parcel) = Animation(source)

            override fun newArray(size: Int): Array<Animation?> = arrayOfNulls(size)
        }

        /**
         * Missing keys fall back to 0, or -1 for order, and type index 0 is NONE; step and
         * progress are neither written nor read.
         */
        class SD : JsonSerializer<Animation>, JsonDeserializer<Animation> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Animation {
                val jsonObject = json.asJsonObject
                val animation = Animation(
                    AnimationType.values()[jsonObject["type"]?.asInt ?: 0],
                    jsonObject["duration"]?.asInt ?: 0,
                    jsonObject["order"]?.asInt ?: -1,
                    jsonObject["nextAnimationDelay"]?.asInt ?: 0
                )
                animation.startAnimationType =
                    AnimationType.values()[jsonObject["startAnimationType"]?.asInt ?: 0]
                animation.endAnimationType =
                    AnimationType.values()[jsonObject["endAnimationType"]?.asInt ?: 0]
                animation.startDuration = jsonObject["startDuration"]?.asInt ?: 0
                animation.endDuration = jsonObject["endDuration"]?.asInt ?: 0
                return animation
            }

            override fun serialize(src: Animation, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                return JsonObject().apply {
                    addProperty("type", src.type.ordinal)
                    addProperty("duration", src.duration)
                    addProperty("order", src.order)
                    addProperty("nextAnimationDelay", src.nextAnimationDelay)
                    addProperty("startAnimationType", src.startAnimationType.ordinal)
                    addProperty("endAnimationType", src.endAnimationType.ordinal)
                    addProperty("startDuration", src.startDuration)
                    addProperty("endDuration", src.endDuration)
                }
            }
        }
    }

    enum class AnimationPart {
        START,
        END
    }
}
