/*
 * Key function that ignores its item and always returns null.
 */
package com.lorvero.lorvero.ui.learn

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
