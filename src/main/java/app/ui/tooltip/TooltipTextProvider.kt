/*
 * Sets a view's tooltip from a fixed table that maps view ids to string resources, resolved
 * through the context given at construction. setTooltip asks getTooltipText for the text and hands
 * it to TooltipCompat. getTooltipText is open, so a subclass can answer extra ids and defer the
 * rest to this table. Any id missing from the table, or from an override, ends in an
 * IllegalArgumentException.
 */
package app.ui.tooltip

import android.content.Context
import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.TooltipCompat
import app.resources.StringIds
import app.resources.ViewIds

/**
 * Abstract, so only a subclass can be built, though it need not override anything; the context is
 * used only for string lookups.
 */
abstract class TooltipTextProvider(private val applicationContext: Context) {

    /**
     * The text is looked up before TooltipCompat is called, so an unhandled id throws and leaves
     * the view's current tooltip as it was.
     */
    fun setTooltip(view: View, @IdRes tooltipId: Int) {
        TooltipCompat.setTooltipText(view, getTooltipText(tooltipId))
    }

    /**
     * Protected so an override of getTooltipText can resolve its own strings the same way.
     */
    protected fun resolveString(@StringRes resourceId: Int): String = applicationContext.getString(resourceId)

    /**
     * Branches are tested top to bottom and the first equal id wins, so if two ViewIds constants
     * held the same value only the earlier branch would run. Several ids share one string:
     * idLowerY and idLowerZ both give twoIdLowerB, and idUpperR4 and idUpperL5 both give twoIdG3.
     */
    open fun getTooltipText(@IdRes tooltipId: Int): String {
        return when (tooltipId) {
            ViewIds.idLowerM0 -> resolveString(StringIds.twoIdK5)
            ViewIds.idLowerN0 -> resolveString(StringIds.twoIdL5)
            ViewIds.idLowerL0 -> resolveString(StringIds.twoIdLowerS5)
            ViewIds.idLowerB0 -> resolveString(StringIds.twoIdLowerY3)
            ViewIds.idUpperA -> resolveString(StringIds.twoIdLowerQ)
            ViewIds.idUpperN -> resolveString(StringIds.twoIdLowerF)
            ViewIds.idLowerY -> resolveString(StringIds.twoIdLowerB)
            ViewIds.idUpperJ -> resolveString(StringIds.twoIdLowerZ3)
            ViewIds.idUpperI -> resolveString(StringIds.twoIdLowerA0)
            ViewIds.idUpperD -> resolveString(StringIds.twoIdO)
            ViewIds.idUpperZ -> resolveString(StringIds.twoIdV)
            ViewIds.idUpperX -> resolveString(StringIds.twoIdLowerI3)
            ViewIds.idLowerB3 -> resolveString(StringIds.twoIdLowerN1)
            ViewIds.idLowerC3 -> resolveString(StringIds.twoIdLowerO1)
            ViewIds.idLowerM3 -> resolveString(StringIds.twoIdN3)
            ViewIds.idLowerL3 -> resolveString(StringIds.twoIdM3)
            ViewIds.idUpperR4 -> resolveString(StringIds.twoIdG3)
            ViewIds.idUpperC3 -> resolveString(StringIds.twoIdJ5)
            ViewIds.idLowerU3 -> resolveString(StringIds.twoIdLowerZ4)
            ViewIds.idUpperF -> resolveString(StringIds.twoIdZ)
            ViewIds.idUpperA3 -> resolveString(StringIds.twoIdU)
            ViewIds.idUpperB -> resolveString(StringIds.twoIdLowerT)
            ViewIds.idLowerI0 -> resolveString(StringIds.twoIdE4)
            ViewIds.idLowerE0 -> resolveString(StringIds.twoIdU3)
            ViewIds.idUpperQ -> resolveString(StringIds.twoIdLowerD3)
            ViewIds.idUpperP -> resolveString(StringIds.twoIdLowerM1)
            ViewIds.idUpperH -> resolveString(StringIds.twoIdLowerE0)
            ViewIds.idUpperE1 -> resolveString(StringIds.twoIdLowerH0)
            ViewIds.idUpperT -> resolveString(StringIds.twoIdLowerV2)
            ViewIds.idUpperG -> resolveString(StringIds.twoIdLowerC0)
            ViewIds.idUpperV1 -> resolveString(StringIds.twoIdLowerQ1)
            ViewIds.idLowerK0 -> resolveString(StringIds.twoIdLowerR3)
            ViewIds.idLowerB6 -> resolveString(StringIds.twoIdLowerX5)
            ViewIds.idUpperW -> resolveString(StringIds.twoIdLowerJ5)
            ViewIds.idLowerJ0 -> resolveString(StringIds.twoIdN4)
            ViewIds.idLowerH0 -> resolveString(StringIds.twoIdD4)
            ViewIds.idLowerD0 -> resolveString(StringIds.twoIdP3)
            ViewIds.idUpperU -> resolveString(StringIds.twoIdLowerO0)
            ViewIds.idLowerF0 -> resolveString(StringIds.twoIdV3)
            ViewIds.idUpperM -> resolveString(StringIds.twoIdLowerF1)
            ViewIds.idUpperC -> resolveString(StringIds.twoIdM)
            ViewIds.idUpperR -> resolveString(StringIds.twoIdLowerN2)
            ViewIds.idUpperS -> resolveString(StringIds.twoIdLowerS2)
            ViewIds.idLowerG0 -> resolveString(StringIds.twoIdY3)
            ViewIds.idUpperO -> resolveString(StringIds.twoIdLowerL1)
            ViewIds.idUpperV -> resolveString(StringIds.twoIdB2)
            ViewIds.idUpperY -> resolveString(StringIds.twoIdG2)
            ViewIds.idLowerC1 -> resolveString(StringIds.twoIdLowerM5)
            ViewIds.idLowerB1 -> resolveString(StringIds.twoIdLowerL5)
            ViewIds.idLowerA1 -> resolveString(StringIds.twoIdLowerK5)
            ViewIds.idUpperW2 -> resolveString(StringIds.twoIdLowerN5)
            ViewIds.idUpperK -> resolveString(StringIds.twoIdLowerI5)
            ViewIds.idLowerZ -> resolveString(StringIds.twoIdLowerB)
            ViewIds.idLowerG -> resolveString(StringIds.twoIdLowerN0)
            ViewIds.idLowerA -> resolveString(StringIds.twoIdF2)
            // An id matched by no branch throws instead of returning an empty string, so each new
            // id must be added here or handled in an override.
            ViewIds.idUpperL5 -> resolveString(StringIds.twoIdG3)
            else -> throw IllegalArgumentException("Provided ID not handled by TooltipProvider!")
        }
    }
}
