package com.lorvero.lorvero.ui.forex

/**
 * A key function that ignores its item and always returns null.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
