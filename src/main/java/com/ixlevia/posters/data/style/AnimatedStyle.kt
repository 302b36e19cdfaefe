/*
 * Declares a style type with a mutable, nullable Animation property.
 */
package com.ixlevia.posters.data.style

import com.ixlevia.posters.ui.animation.Animation

interface AnimatedStyle : StyleBase {

    var animation: Animation?

}
