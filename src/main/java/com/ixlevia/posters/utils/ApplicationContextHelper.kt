/*
 * A TooltipTextProvider subclass constructed from the given application Context.
 */
package com.ixlevia.posters.utils

import android.content.Context
import app.ui.tooltip.TooltipTextProvider

class ApplicationContextHelper(applicationContext: Context) : TooltipTextProvider(applicationContext)
