/*
 * Exposes ScrollBarsBinding's bind as a callable object that maps a root View to its binding.
 */
package com.ixlevia.posters.ui.fragment

import android.view.View
import app.binding.ScrollBarsBinding as FragmentFillBinding
internal object FillBinding : (View) -> FragmentFillBinding by FragmentFillBinding::bind
