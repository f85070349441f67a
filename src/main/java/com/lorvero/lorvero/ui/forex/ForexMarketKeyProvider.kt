/*
 * Maps a lazy list index to the key computed for that quote.
 */
package com.lorvero.lorvero.ui.forex

class ForexMarketKeyProvider(private val key: (FXQuote) -> Any, private val items: List<FXQuote>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
