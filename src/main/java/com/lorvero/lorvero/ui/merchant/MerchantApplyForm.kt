/*
 * Holds editable merchant application values, starting from blank text, a general industry and a
 * retail business type.
 */
package com.lorvero.lorvero.ui.merchant

/**
 * categoryId, lat and lng stay null until set; subcategoryIds, being a Set, drops duplicate ids.
 */
data class MerchantApplyForm(
    var companyName: String = "",
    var industryType: String = "general",
    var businessType: String = "retail",
    var categoryId: Int? = null,
    var subcategoryIds: Set<Int> = emptySet(),
    var contactName: String = "",
    var contactPhone: String = "",
    var contactWhatsapp: String = "",
    var contactWechat: String = "",
    var description: String = "",
    var address: String = "",
    var state: String = "",
    var city: String = "",
    var bairro: String = "",
    var cep: String = "",
    var lat: Double? = null,
    var lng: Double? = null
)
