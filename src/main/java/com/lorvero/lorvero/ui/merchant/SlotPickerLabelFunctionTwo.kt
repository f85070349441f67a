/*
 * Wraps label in a singleton (Int) -> String that passes the slot straight through.
 */
package com.lorvero.lorvero.ui.merchant

internal object SlotPickerLabelFunctionTwo : (Int) -> String {
    override fun invoke(slot: Int): String {
        return label(slot)
    }
}
