package com.ixlevia.photostudio.utils.extensions

import android.view.View
import com.ixlevia.photostudio.visual.components.slider.EnhancedSlider
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Returns a flow of slider values whose changes originate from user input.
 *
 * An [EnhancedSlider.OnSliderValueListener] is added to the slider; it sends the new value into the
 * flow only if the change was made by the user. The listener is removed when the flow is closed.
 */
internal fun EnhancedSlider.getValuesFlowFromUser(): Flow<Float> = callbackFlow {
    // trySend because the listener callback cannot suspend. A value that does not fit the flow's
    // buffer is dropped.
    val onSliderValueListener = EnhancedSlider.OnSliderValueListener { _, value, fromUser ->
        if (fromUser) trySend(value)
    }
    addOnSliderValueListener(onSliderValueListener)
    // This keeps the producer open until collection stops, then removes the listener so the slider
    // does not hold on to it.
    awaitClose { removeOnSliderValueListener(onSliderValueListener) }
}

/**
 * Returns a flow of slider values whose changes do NOT originate from user input.
 *
 * An [EnhancedSlider.OnSliderValueListener] is added to the slider; it sends the new value into the
 * flow only if 'fromUser' is false. The listener is removed when the flow is closed.
 */
internal fun EnhancedSlider.getValuesNotFromUserFlow(): Flow<Float> = callbackFlow {
    val onSliderValueListener = EnhancedSlider.OnSliderValueListener { _, value, fromUser ->
        if (!fromUser) trySend(value)
    }
    addOnSliderValueListener(onSliderValueListener)
    awaitClose { removeOnSliderValueListener(onSliderValueListener) }
}

/**
 * Returns a flow that emits the slider's value when the user stops touching the slider.
 *
 * The touch listener is attached only while the slider is attached to a window. All listeners
 * are removed when the flow is closed.
 */
internal fun EnhancedSlider.getValuesOnStopTrackingTouch(): Flow<Float> = callbackFlow {
    /**
     * Sends the slider's value to [producer] when the touch interaction ends.
     *
     * @param producer The `ProducerScope` from the `callbackFlow` builder, used to send values to the flow.
     */
    class SliderTouchListener(
        private val producer: ProducerScope<Float>
    ) : EnhancedSlider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: EnhancedSlider) {
            // Do nothing when touch starts.
        }

        override fun onStopTrackingTouch(slider: EnhancedSlider) {
            // The value is read when the touch ends, so it is the final value of that gesture.
            producer.trySend(slider.value)
        }
    }

    fun addTouchListener(slider: EnhancedSlider, listener: SliderTouchListener) {
        slider.addOnSliderTouchListener(listener)
    }

    fun removeTouchListener(slider: EnhancedSlider, listener: SliderTouchListener) {
        slider.removeOnSliderTouchListener(listener)
    }

    /**
     * Adds the [listener] to the [slider] when it is attached to a window and removes it
     * when it is detached.
     *
     * @param slider The [EnhancedSlider] instance to attach the touch listener to.
     * @param listener The [SliderTouchListener] to be added and removed.
     */
    class AttachStateListener(
        private val slider: EnhancedSlider,
        private val listener: SliderTouchListener
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            addTouchListener(slider = slider, listener = listener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            removeTouchListener(slider = slider, listener = listener)
        }
    }

    val listener = SliderTouchListener(this)
    val attachListener = AttachStateListener(this@getValuesOnStopTrackingTouch, listener)
    // The attach listener is registered before the attached check, so a later re-attach re-adds
    // the touch listener.
    addOnAttachStateChangeListener(attachListener)
    // If the slider is already attached, no attach callback comes for the current attachment, so
    // the touch listener is added here.
    if (isAttachedToWindow) {
        addTouchListener(this@getValuesOnStopTrackingTouch, listener)
    }
    // Both listeners are removed so that a later attach cannot re-add the touch listener after
    // collection has stopped.
    awaitClose {
        removeOnSliderTouchListener(listener)
        removeOnAttachStateChangeListener(attachListener)
    }
}
