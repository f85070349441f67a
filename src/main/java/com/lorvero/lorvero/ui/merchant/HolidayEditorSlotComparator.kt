/*
 * Sorts slot lists by passing each list's first element, a string, through BusinessHours.minutes
 * and comparing results.
 */
package com.lorvero.lorvero.ui.merchant

import kotlin.comparisons.compareValues

class HolidayEditorSlotComparator<T> : Comparator<Any?> {
    /**
     * A null, a non-list, an empty list or a non-String first element throws.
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
