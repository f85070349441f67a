package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class ShopCategoryItemContent(
    private val items: List<ShopCategoryCount>,
    private val activeCategoryId: MutableIntState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Index lookup throws if items is shorter than the count the list was given.
        val count = items[index]
        // Name and count joined by one space, e.g. a count of 12 gives "<nameZh> 12".
        val countLabel = "${count.nameZh} ${count.count}"
        // The remembered action is rebuilt only when count changes. Chips share the single
        // activeCategoryId, so only the chip whose id matches it is shown selected.
        CategoryChip(
            text = countLabel,
            selected = activeCategoryId.intValue == count.id,
            onClick = remember(count) { SelectCategoryAction(count, activeCategoryId) },
        )
    }
}
