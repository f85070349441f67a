/*
 * A no-argument callback that, when run, makes the captured category count's id the active
 * category id.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableIntState

internal class SelectCategoryAction(
    private val count: ShopCategoryCount,
    private val activeCategoryId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        activeCategoryId.intValue = count.id
    }
}
