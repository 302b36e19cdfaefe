/*
 * A stateless singleton function object, usable wherever a view predicate is expected.
 */
package com.ixlevia.photostudio.visual.components

import android.view.View

// Accepts every view.
internal object AllViewsFilter : (View) -> Boolean {
    /**
     * The argument is never inspected.
     */
    override fun invoke(view: View): Boolean = true
}
