/*
 * A key function that returns null for every item it is given.
 */
package com.lorvero.lorvero.ui.forex

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
