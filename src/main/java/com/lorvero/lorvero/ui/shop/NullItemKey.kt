/*
 * Key function that ignores its argument and always returns null.
 */
package com.lorvero.lorvero.ui.shop

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
