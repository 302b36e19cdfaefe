/*
 * Turns a held touch on a view into repeated shift calls whose step grows the longer the touch
 * lasts. On ACTION_DOWN, a coroutine on a private single-thread dispatcher queues the touch's
 * direction every key-repeat delay until lastAction becomes ACTION_UP or ACTION_CANCEL. A polling
 * flow, started on first touch and launched in the given scope, takes the newest queued direction
 * each period, works out a step from the hold time and passes both to the Shifter. The volatile
 * lastAction and lastActionTime are the only state linking the two loops.
 */
package com.ixlevia.posters.ui.listener.shift

import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewConfiguration
import com.ixlevia.posters.utils.shift.ShiftDirection
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger
import app.edit.shift.Shifter

class ShiftTouchProcessor(
    private val scope: CoroutineScope, private val shiftCallback: Shifter
) {
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    @Volatile
    private var lastAction: Int? = null
    @Volatile
    private var lastActionTime: Long? = null

    init {
        // The dispatcher's thread is released only when the scope's Job completes; a scope without
        // a Job leaves it open.
        scope.coroutineContext[Job]?.invokeOnCompletion { dispatcher.close() }
    }
    private val keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay().toLong()
    private val pendingDirections = ConcurrentLinkedDeque<ShiftDirection>()
    /**
     * Lazy, so the polling flow is launched the first time onTouch reads isActive on ACTION_DOWN.
     */
    private val shiftEvents: Job by lazy { createShiftEvents() }

    private fun createEventsFlow(period: Duration, initialDelay: Duration = Duration.ZERO) = flow {
        delay(initialDelay)
        while (currentCoroutineContext().isActive) {
            Logger.tag(TAG).log("eventsFlow lastAction: $lastAction")
            if (pendingDirections.isNotEmpty()) {
                // Takes the most recently queued direction; older entries wait for later passes or
                // the clear below.
                val shiftDirection = pendingDirections.removeLast()
                emit(shiftDirection)
            }
            // Once released, leftover directions are dropped so no shifts keep firing after the
            // finger lifts.
            if (lastAction == ACTION_UP || lastAction == ACTION_CANCEL) {
                pendingDirections.clear()
            }
            delay(period)
        }
    }

    private fun createShiftEvents() = createEventsFlow(keyRepeatDelay.milliseconds)
        .map { direction ->
            // The shift step grows exponentially with the whole seconds the touch has been held
            val shiftValue = lastActionTime?.let { time ->
                val diff = System.currentTimeMillis() - time
                // Example: held 2500 ms gives toSeconds 2 and a step of exp(2), about 7.39; under
                // one second gives exp(0) = 1, and a null time after release gives 1.
                exp(
                    TimeUnit.MILLISECONDS.toSeconds(
                        diff
                    ).toDouble()
                ).toFloat()
            } ?: 1f
            direction to shiftValue
        }
        .onEach { (direction, value) ->
            Logger.tag(TAG).log("ShiftEvent")
            shiftCallback.shift(direction, value)
        }.launchIn(scope)

    fun onTouch(v: View, event: MotionEvent, shiftDirection: ShiftDirection): Boolean {
        val action = event.actionMasked
        var handle = false
        when (action) {
            ACTION_DOWN -> {
                lastActionTime = System.currentTimeMillis()
                lastAction = action
                // The event is consumed and the repeat loop started only while the polling job is
                // active.
                handle = shiftEvents.isActive
                if (handle) {
                    scope.launch(dispatcher) {
                        while (isActive) {
                            when (lastAction) {
                                ACTION_UP -> break
                                ACTION_CANCEL -> break
                                else -> {
                                    pendingDirections.addLast(shiftDirection)
                                    delay(keyRepeatDelay)
                                }
                            }
                        }
                    }
                }
            }

            ACTION_UP, ACTION_CANCEL -> {
                lastActionTime = null
                // Release is always consumed; clearing the time makes later steps fall back to 1.
                handle = true
            }
        }
        // Every action, moves included, is recorded, but the repeat loop stops only on ACTION_UP
        // or ACTION_CANCEL.
        lastAction = action
        return handle
    }

    private companion object {
        const val TAG = "ShiftTouchListener"
    }

}
