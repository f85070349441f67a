/*
 * A no-argument callback that, when run, writes its captured product into the shared restoring
 * state.
 */
package com.lorvero.lorvero.ui.shop

import androidx.compose.runtime.MutableState

internal class SetRestoringAction(
    private val item: ShopProductCard,
    private val restoring: MutableState<ShopProductCard?>
) : () -> Unit {
    override fun invoke() {
        restoring.value = item
    }
}
