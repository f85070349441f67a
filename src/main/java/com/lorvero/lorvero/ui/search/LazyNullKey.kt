/*
 * Returns null for any argument; the argument is never read.
 */
package com.lorvero.lorvero.ui.search

internal object LazyNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
