/*
 * Ignores its argument and always returns null, for any input.
 */
package com.lorvero.lorvero.ui.forex

object ForexMarketNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
