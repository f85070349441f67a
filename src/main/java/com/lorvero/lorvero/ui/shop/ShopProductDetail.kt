/*
 * Holds one product's detail data and derives the negotiable-price flag and pack label from its
 * raw fields.
 */
package com.lorvero.lorvero.ui.shop

/** 商品详情数据 */
data class ShopProductDetail(
    val id: Int,
    val nameZh: String,
    val namePt: String?,
    val images: List<String>,
    val price: Double,
    val priceMode: String,         // "contact" 表示面议
    val originalPrice: Double?,
    val modelNo: String?,
    val packQty: Int,
    val packUnit: String?,
    val packOuter: String?,
    val brand: String?,
    val description: String?,
    val stockStatus: String?,
    val saleCount: Int,
    val skus: List<ShopSku>,
    val isFavorited: Boolean,
) {
    /**
     * True only when priceMode equals "contact" exactly.
     */
    val isContactPrice: Boolean get() = priceMode == "contact"
    /**
     * All three pack fields are required; e.g. 6, "pack", "box" yields "6pack / BOX", otherwise
     * null.
     */
    val packText: String? get() = if (packQty > 0 && !packUnit.isNullOrEmpty() && !packOuter.isNullOrEmpty())
        "${packQty}${packUnit} / ${packOuter.uppercase()}" else null
}
