package com.lorvero.lorvero.ui.forex

// Default content type for the alert list items: none.
object ForexAlertItemsDefault : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it fits anywhere an (Any?) -> Any? is expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
