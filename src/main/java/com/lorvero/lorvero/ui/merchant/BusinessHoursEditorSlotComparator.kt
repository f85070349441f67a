/*
 * Orders slot lists by the value BusinessHours.minutes gives for each list's first element, a
 * string.
 */
package com.lorvero.lorvero.ui.merchant

import kotlin.comparisons.compareValues

class BusinessHoursEditorSlotComparator<T> : Comparator<Any?> {
    /**
     * Empty lists, nulls or non-String first elements throw rather than compare.
     */
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int =
        compareValues(
            BusinessHours.minutes((a as List<*>)[0] as String),
            BusinessHours.minutes((b as List<*>)[0] as String),
        )
}
