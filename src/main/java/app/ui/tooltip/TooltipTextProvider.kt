package app.ui.tooltip

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.TooltipCompat
import app.resources.ResourceIdsTwo
import app.resources.ViewIds

/**
 * Holds the context for the provider's lifetime; an application context avoids keeping a screen
 * alive.
 */
abstract class TooltipTextProvider(private val applicationContext: Context) {

    /**
     * Throws IllegalArgumentException if the ID has no mapping in getTooltipText.
     */
    fun setTooltip(view: View, @IdRes tooltipId: Int) {
        TooltipCompat.setTooltipText(view, getTooltipText(tooltipId))
    }

    /**
     * The string is looked up on each call, so it follows the current resource configuration.
     */
    protected fun resolveString(@StringRes resourceId: Int): String = applicationContext.getString(resourceId)

    /**
     * Open so subclasses can handle extra IDs and delegate the rest to this mapping.
     */
    open fun getTooltipText(@IdRes tooltipId: Int): String {
        return when (tooltipId) {
            ViewIds.idLowerM0 -> resolveString(ResourceIdsTwo.twoIdK5)
            ViewIds.idLowerN0 -> resolveString(ResourceIdsTwo.twoIdL5)
            ViewIds.idLowerL0 -> resolveString(ResourceIdsTwo.twoIdLowerS5)
            ViewIds.idLowerB0 -> resolveString(ResourceIdsTwo.twoIdLowerY3)
            ViewIds.idUpperA -> resolveString(ResourceIdsTwo.twoIdLowerQ)
            ViewIds.idUpperN -> resolveString(ResourceIdsTwo.twoIdLowerF)
            // Shares its text with idLowerZ.
            ViewIds.idLowerY -> resolveString(ResourceIdsTwo.twoIdLowerB)
            ViewIds.idUpperJ -> resolveString(ResourceIdsTwo.twoIdLowerZ3)
            ViewIds.idUpperI -> resolveString(ResourceIdsTwo.twoIdLowerA0)
            ViewIds.idUpperD -> resolveString(ResourceIdsTwo.twoIdO)
            ViewIds.idUpperZ -> resolveString(ResourceIdsTwo.twoIdV)
            ViewIds.idUpperX -> resolveString(ResourceIdsTwo.twoIdLowerI3)
            ViewIds.idLowerB3 -> resolveString(ResourceIdsTwo.twoIdLowerN1)
            ViewIds.idLowerC3 -> resolveString(ResourceIdsTwo.twoIdLowerO1)
            ViewIds.idLowerM3 -> resolveString(ResourceIdsTwo.twoIdN3)
            ViewIds.idLowerL3 -> resolveString(ResourceIdsTwo.twoIdM3)
            // Shares its text with idUpperL5.
            ViewIds.idUpperR4 -> resolveString(ResourceIdsTwo.twoIdG3)
            ViewIds.idUpperC3 -> resolveString(ResourceIdsTwo.twoIdJ5)
            ViewIds.idLowerU3 -> resolveString(ResourceIdsTwo.twoIdLowerZ4)
            ViewIds.idUpperF -> resolveString(ResourceIdsTwo.twoIdZ)
            ViewIds.idUpperA3 -> resolveString(ResourceIdsTwo.twoIdU)
            ViewIds.idUpperB -> resolveString(ResourceIdsTwo.twoIdLowerT)
            ViewIds.idLowerI0 -> resolveString(ResourceIdsTwo.twoIdE4)
            ViewIds.idLowerE0 -> resolveString(ResourceIdsTwo.twoIdU3)
            ViewIds.idUpperQ -> resolveString(ResourceIdsTwo.twoIdLowerD3)
            ViewIds.idUpperP -> resolveString(ResourceIdsTwo.twoIdLowerM1)
            ViewIds.idUpperH -> resolveString(ResourceIdsTwo.twoIdLowerE0)
            ViewIds.idUpperE1 -> resolveString(ResourceIdsTwo.twoIdLowerH0)
            ViewIds.idUpperT -> resolveString(ResourceIdsTwo.twoIdLowerV2)
            ViewIds.idUpperG -> resolveString(ResourceIdsTwo.twoIdLowerC0)
            ViewIds.idUpperV1 -> resolveString(ResourceIdsTwo.twoIdLowerQ1)
            ViewIds.idLowerK0 -> resolveString(ResourceIdsTwo.twoIdLowerR3)
            ViewIds.idLowerB6 -> resolveString(ResourceIdsTwo.twoIdLowerX5)
            ViewIds.idUpperW -> resolveString(ResourceIdsTwo.twoIdLowerJ5)
            ViewIds.idLowerJ0 -> resolveString(ResourceIdsTwo.twoIdN4)
            ViewIds.idLowerH0 -> resolveString(ResourceIdsTwo.twoIdD4)
            ViewIds.idLowerD0 -> resolveString(ResourceIdsTwo.twoIdP3)
            ViewIds.idUpperU -> resolveString(ResourceIdsTwo.twoIdLowerO0)
            ViewIds.idLowerF0 -> resolveString(ResourceIdsTwo.twoIdV3)
            ViewIds.idUpperM -> resolveString(ResourceIdsTwo.twoIdLowerF1)
            ViewIds.idUpperC -> resolveString(ResourceIdsTwo.twoIdM)
            ViewIds.idUpperR -> resolveString(ResourceIdsTwo.twoIdLowerN2)
            ViewIds.idUpperS -> resolveString(ResourceIdsTwo.twoIdLowerS2)
            ViewIds.idLowerG0 -> resolveString(ResourceIdsTwo.twoIdY3)
            ViewIds.idUpperO -> resolveString(ResourceIdsTwo.twoIdLowerL1)
            ViewIds.idUpperV -> resolveString(ResourceIdsTwo.twoIdB2)
            ViewIds.idUpperY -> resolveString(ResourceIdsTwo.twoIdG2)
            ViewIds.idLowerC1 -> resolveString(ResourceIdsTwo.twoIdLowerM5)
            ViewIds.idLowerB1 -> resolveString(ResourceIdsTwo.twoIdLowerL5)
            ViewIds.idLowerA1 -> resolveString(ResourceIdsTwo.twoIdLowerK5)
            ViewIds.idUpperW2 -> resolveString(ResourceIdsTwo.twoIdLowerN5)
            ViewIds.idUpperK -> resolveString(ResourceIdsTwo.twoIdLowerI5)
            // Same string as idLowerY.
            ViewIds.idLowerZ -> resolveString(ResourceIdsTwo.twoIdLowerB)
            ViewIds.idLowerG -> resolveString(ResourceIdsTwo.twoIdLowerN0)
            ViewIds.idLowerA -> resolveString(ResourceIdsTwo.twoIdF2)
            // Same string as idUpperR4.
            ViewIds.idUpperL5 -> resolveString(ResourceIdsTwo.twoIdG3)
            else -> throw IllegalArgumentException("Provided ID not handled by TooltipProvider!")
        }
    }
}
