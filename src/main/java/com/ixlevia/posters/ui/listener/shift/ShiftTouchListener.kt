/*
 * Turns a held touch into repeated shift calls: each ACTION_DOWN starts a producer coroutine that
 * queues one token per key-repeat delay into pendingEvents. A single long-lived collector removes
 * one token per delay and passes the callback a speed scale. Once lastAction becomes ACTION_UP or
 * ACTION_CANCEL, producers stop and queued tokens are dropped. Producer and collector each run on
 * their own single-thread dispatcher, closed when the scope's Job completes.
 */
package com.ixlevia.posters.ui.listener.shift

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.edit.shift.Shifter as ShiftCallback
import com.ixlevia.posters.utils.shift.ShiftDirection
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShiftTouchListener(
    shiftDirection: ShiftDirection,
    private val coroutineScope: CoroutineScope,
    val shiftCallback: ShiftCallback
) : View.OnTouchListener {
    private val flowDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val eventDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    init {
        // Collector and producers are launched in this scope, so they end with its Job before both
        // executor threads are shut down.
        coroutineScope.coroutineContext[Job]?.invokeOnCompletion {
            flowDispatcher.close()
            eventDispatcher.close()
        }
    }

    private var lastActionTime: Long? = null
    /**
     * Read on the producer and collector threads, so writes from the touch thread must be visible
     * there.
     */
    @Volatile
    private var lastAction: Int? = null
    private val keyRepeatDelay = ViewConfiguration.getKeyRepeatDelay().toLong()

    private fun createEventsFlow(period: Duration, initialDelay: Duration = Duration.ZERO): Flow<Unit> = flow {
        delay(initialDelay)
        while (currentCoroutineContext().isActive) {
            timber.log.Timber.tag("ShiftTouchListener").d("eventsFlow lastAction: $lastAction")
            if (pendingEvents.isNotEmpty()) {
                emit(pendingEvents.removeLast())
            }
            // After release, leftover tokens are discarded so shifting stops within about one
            // period instead of draining the backlog.
            if (lastAction == MotionEvent.ACTION_UP || lastAction == MotionEvent.ACTION_CANCEL) {
                pendingEvents.clear()
            }
            delay(period)
        }
    }

    private val pendingEvents = ConcurrentLinkedDeque<Unit>()
    private fun createShiftEvents(shiftDirection: ShiftDirection): Job {
        val eventsFlow =  createEventsFlow(keyRepeatDelay.toDuration(DurationUnit.MILLISECONDS))
        return eventsFlow
            .map {
                // Shift speed grows exponentially with the time the touch is held
                val scale = lastActionTime?.let { last ->
                    val duration = System.currentTimeMillis() - last
                    // toSeconds truncates, so the scale rises once per whole second: 2500 ms held
                    // gives exp(2) ≈ 7.39, and under one second gives 1.
                    exp(TimeUnit.MILLISECONDS.toSeconds(duration).toDouble())
                }?.toFloat() ?: 1f
                scale
            }
            .onEach { scale ->
                timber.log.Timber.tag("ShiftTouchListener").d("ShiftEvent")
                // Runs on flowDispatcher's thread, because the flowOn below moves the generator,
                // map and onEach there.
                shiftCallback.shift(shiftDirection, scale)
            }
            .flowOn(flowDispatcher)
            .launchIn(coroutineScope)
    }

    /**
     * Lazy, so the collector starts at the first press rather than in the constructor; every later
     * press shares it.
     */
    private val shiftEvents by lazy {
        createShiftEvents(shiftDirection)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val currentAction = event.actionMasked

        val shouldConsume = when (currentAction) {
            MotionEvent.ACTION_DOWN -> {
                lastActionTime = System.currentTimeMillis()
                // Set before the producer launches, or it could still see the previous ACTION_UP
                // and stop at once.
                lastAction = currentAction
                // A completed or cancelled collector leaves the press unconsumed and starts no
                // producer.
                val active = shiftEvents.isActive
                if (active) {
                    coroutineScope.launch(eventDispatcher) {
                        while (isActive) {
                            if (lastAction == MotionEvent.ACTION_UP) {
                                break
                            }
                            if (lastAction == MotionEvent.ACTION_CANCEL) {
                                break
                            }
                            pendingEvents.addLast(Unit)
                            delay(keyRepeatDelay)
                        }
                    }
                }
                active
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Any token still emitted afterwards gets scale 1.
                lastActionTime = null
                true
            }
            else -> false
        }

        // ACTION_MOVE also lands here without stopping the producer; only UP or CANCEL end it.
        lastAction = currentAction
        return shouldConsume
    }
}
