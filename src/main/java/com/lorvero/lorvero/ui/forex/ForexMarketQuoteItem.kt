/*
 * Draws one forex quote row for a lazy list item, looked up by index in items, followed by a 1 dp
 * spacer that separates consecutive rows.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ForexMarketQuoteItem(private val items: List<FXQuote>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val quote = items[index]
        QuoteRow(
            q = quote,
        )
        Spacer(Modifier.height(1.dp))
    }
}
