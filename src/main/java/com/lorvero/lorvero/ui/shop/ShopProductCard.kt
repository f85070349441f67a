package com.lorvero.lorvero.ui.shop

import java.util.Locale

/** 商品卡片数据 */
data class ShopProductCard(
    val id: Int,
    val nameZh: String,
    val image: String?,
    val price: Double,
    val priceMode: String, // "contact" 表示面议
    val modelNo: String?,
    val packQty: Int,
    val packUnit: String?,
    val packOuter: String?,
    val saleCount: Int,
    val status: String,
    val categoryId: Int,
    val qjtVisible: Boolean,
    val images: List<String> = emptyList(),
    val imageKeys: List<String> = emptyList(),
    val description: String? = null,
    val stockStatus: String? = null,
) {
    /** 格式化价格显示: R$ 68,90 或 面议 */
    val priceText: String get() = if (priceMode == "contact") "面议" else "R$ " + "%,.2f".format(Locale.US, price).replace(",", "@").replace(".", ",").replace("@", ".")

    /** 包装单位文本 (如 6包/箱) */
    val packText: String? get() = if (packQty > 0 && !packUnit.isNullOrEmpty()) "${packQty}${packUnit}${if (!packOuter.isNullOrEmpty()) "/${packOuter}" else ""}" else null
}
