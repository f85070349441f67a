/*
 * A no-argument callback that writes its captured product into the shared deleting state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableState

internal class SetDeletingAction(
    private val item: ShopProductCard,
    private val deleting: MutableState<ShopProductCard?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = item
    }
}
