/*
 * Lookup lists that feed the merchant form's industry, business type and category choices.
 */
package com.lorvero.lorvero.ui.merchant

data class MerchantMeta(
    val industries: List<MerchantIndustry>,
    val businessTypes: List<MerchantIndustry>,
    val categories: List<MerchantCategory>,
    /** 父分类 id → 子分类列表 */
    val subcategories: Map<String, List<MerchantCategory>>,
)
