/*
 * Accepts any argument and always returns null, ignoring the argument.
 */
package com.lorvero.lorvero.ui.shop

internal val ShopCategoryItemsNoKey: (Any) -> Nothing? = { _ ->
    null
}
