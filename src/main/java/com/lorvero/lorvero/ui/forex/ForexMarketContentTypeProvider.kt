/*
 * Maps a lazy list index to a content type by applying contentType to that quote.
 */
package com.lorvero.lorvero.ui.forex

class ForexMarketContentTypeProvider(private val contentType: (FXQuote) -> Any?, private val items: List<FXQuote>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
