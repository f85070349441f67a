/*
 * Orders BusinessHours.Holiday entries by comparing their from values.
 */
package com.lorvero.lorvero.ui.merchant

import kotlin.comparisons.compareValues

class BusinessHoursEditorHolidayComparator<T> : Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?,
    ): Int = compareValues((a as BusinessHours.Holiday).from, (b as BusinessHours.Holiday).from)
}
