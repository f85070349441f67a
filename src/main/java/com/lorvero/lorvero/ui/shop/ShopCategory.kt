package com.lorvero.lorvero.ui.shop

/** Shop category; its label is the Chinese name. */
data class ShopCategory(val id: Int, val nameZh: String, val namePt: String?, val productCount: Int) {
    /**
     * A getter, not a stored field: it always equals nameZh, and namePt is never used.
     */
    val label: String get() = nameZh
}
