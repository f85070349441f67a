package com.lorvero.lorvero.ui.shop

/**
 * Binds one product card to the open callback so a click passes only that card's id.
 */
private class ProductOpenAction(
    private val onOpenProduct: (Int) -> Unit,
    private val product: ShopProductCard,
) : () -> Unit {
    override fun invoke() {
        onOpenProduct(product.id)
    }
}
