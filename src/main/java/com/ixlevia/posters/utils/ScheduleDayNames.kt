package com.ixlevia.posters.utils

import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * Day names of a SCHEDULE text list, one row each, in the device locale and starting with the
 * locale's first day of the week.
 */
object ScheduleDayNames {

    fun dayNames(): List<String> {
        val names = DateFormatSymbols.getInstance().weekdays
        val firstDay = Calendar.getInstance().firstDayOfWeek
        // weekdays is indexed by Calendar.SUNDAY (1) .. Calendar.SATURDAY (7).
        return (0 until 7).map { names[(firstDay - 1 + it) % 7 + 1] }
    }
}
