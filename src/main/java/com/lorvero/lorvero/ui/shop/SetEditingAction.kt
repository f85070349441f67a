/*
 * A no-argument callback that writes its captured product into the shared editing state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableState

internal class SetEditingAction(
    private val item: ShopProductCard,
    private val editing: MutableState<ShopProductCard?>
) : () -> Unit {
    override fun invoke() {
        editing.value = item
    }
}
