/*
 * Shows a custom-layout toast with a text or string-resource message, cancelling the previous one
 * first so a new call replaces it. The resource-based entry points resolve the string and delegate
 * to showMessage or showAnchoredMessage, which inflate the layout, set gravity, duration and view,
 * remember the toast in toastRef and show it. For bottom gravity the toast is lifted above a
 * reference view: the Activity's save button, or a caller-supplied anchor view.
 */
package com.ixlevia.photostudio.visual.components

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.context.StudioLib
import com.ixlevia.posters.R
import java.lang.ref.WeakReference

object AppToast {
    /**
     * Each show method maps this to Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    enum class Duration { SHORT, LONG }

    // Слабая ссылка на последний показанный тост, чтобы отменить его перед показом нового
    private var toastRef: WeakReference<Any>? = null

    /**
     * Cancels only while the weak referent is still alive and is a Toast; the reference is cleared
     * in every case, so a second call does nothing.
     */
    private fun cancelCurrent() {
        when (val ref = toastRef?.get()) {
            is Toast -> ref.cancel()
        }
        toastRef = null
    }

    /**
     * Показ по ресурсу ID и явной позиции
     */
    @JvmStatic
    @SuppressLint("InflateParams")
    fun showFromResource(
        context: Context,
        messageResId: Int,
        gravity: Int,
        duration: Duration
    ) {
        // The string is resolved with the caller's context, so it uses that context's locale and
        // resources before the shared display logic runs.
        val message = context.getString(messageResId)
        showMessage(context, message, gravity, duration)
    }

    /**
     * Показ по ресурсу ID внизу экрана, над кнопкой сохранения, если она видна.
     */
    @JvmStatic
    @SuppressLint("InflateParams")
    fun showAtBottomFromResource(
        context: Context,
        messageResId: Int,
        duration: Duration = Duration.LONG
    ) {
        // Gravity is fixed to BOTTOM; the lift above the save button is computed inside
        // showMessage.
        val message = context.getString(messageResId)
        showMessage(context, message, Gravity.BOTTOM, duration)
    }

    /**
     * Показ с переданным текстом и позицией
     */
    @JvmStatic
    @SuppressLint("InflateParams")
    fun showMessage(
        context: Context,
        message: String,
        gravity: Int = Gravity.BOTTOM,
        duration: Duration = Duration.LONG
    ) {
        // Must run before the new toast is stored, otherwise the new one would be cancelled
        // instead of the old one.
        cancelCurrent()
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.lib_custom_toast, null)
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.text = message
        val toast = Toast(context)
        when {
            // Matches only the exact Gravity.BOTTOM value on an Activity context; combined flags,
            // other gravities or non-Activity contexts get a zero offset.
            gravity == Gravity.BOTTOM && (context is Activity) -> {
                // Поднять над кнопкой сохранения, если она видима
                val saveBtn = context.findViewById<View>(R.id.button_save)
                val yOffset = if (saveBtn == null) {
                    context.resources.getDimensionPixelSize(R.dimen.toast_bottom_margin)
                } else {
                    val r = Rect()
                    saveBtn.getGlobalVisibleRect(r)
                    // An empty visible rect means the button is off screen or hidden, so only the
                    // margin applies.
                    if (r.isEmpty)
                        context.resources.getDimensionPixelSize(R.dimen.toast_bottom_margin)
                    else {
                        // Example: screen height 2000 px and button top at 1700 px give below =
                        // 300; with a 48 px margin the toast sits 348 px above the bottom edge.
                        val below = context.resources.displayMetrics.heightPixels - r.top
                        below + context.resources.getDimensionPixelSize(R.dimen.toast_bottom_margin)
                    }
                }
                toast.setGravity(gravity, 0, yOffset)
            }
            else -> toast.setGravity(gravity, 0, 0)
        }
        toast.view = layout
        toast.duration = when (duration) {
            Duration.SHORT -> Toast.LENGTH_SHORT
            Duration.LONG -> Toast.LENGTH_LONG
        }
        // Сохраняем Toast в WeakReference
        toastRef = WeakReference(toast)
        toast.show()
    }

    /**
     * Показ, привязанный к якорному View (без Activity)
     */
    @JvmStatic
    @SuppressLint("InflateParams")
    fun showAnchoredFromResource(
        anchorView: View?,
        messageResId: Int,
        gravity: Int = Gravity.BOTTOM,
        duration: Duration = Duration.LONG
    ) {
        // With a null anchor the string comes from the StudioLib app context instead of a view's
        // context.
        val context = anchorView?.context ?: StudioLib.getAppContext()
        val message = context.getString(messageResId)
        showAnchoredMessage(anchorView, message, gravity, duration)
    }

    @JvmStatic
    @SuppressLint("InflateParams")
    fun showAnchoredMessage(
        anchorView: View?,
        message: String,
        gravity: Int = Gravity.BOTTOM,
        duration: Duration = Duration.LONG
    ) {
        cancelCurrent()
        // Resolved the same way as in showAnchoredFromResource, so the inflated layout and the
        // message share one context.
        val context = anchorView?.context ?: StudioLib.getAppContext()
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.lib_custom_toast, null)
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.text = message
        val toast = Toast(context)
        // Only exact Gravity.BOTTOM gets an offset; any other value is placed with zero offsets.
        when (gravity) {
            Gravity.BOTTOM -> {
                val yOffset = if (anchorView == null) {
                    context.resources.getDimensionPixelSize(R.dimen.toast_bottom_margin)
                } else {
                    val r = Rect()
                    anchorView.getGlobalVisibleRect(r)
                    // The rect's top edge is used, so the toast ends up above the whole visible
                    // part of the anchor.
                    val anchorBottom = r.top
                    // Distance from the anchor's visible top to the screen bottom, plus the
                    // margin. An empty rect means the anchor is not visible, so only the margin applies.
                    val below = if (r.isEmpty) 0 else context.resources.displayMetrics.heightPixels - anchorBottom
                    below + context.resources.getDimensionPixelSize(R.dimen.toast_bottom_margin)
                }
                toast.setGravity(gravity, 0, yOffset)
            }
            else -> toast.setGravity(gravity, 0, 0)
        }
        toast.view = layout
        toast.duration = when (duration) {
            Duration.SHORT -> Toast.LENGTH_SHORT
            Duration.LONG -> Toast.LENGTH_LONG
        }
        // Kept so the next show call can cancel this toast without holding it strongly.
        toastRef = WeakReference(toast)
        toast.show()
    }
}
