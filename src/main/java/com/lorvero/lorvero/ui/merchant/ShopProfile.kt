/*
 * Holds a merchant shop's editable profile data: contact channels, address parts, an optional logo
 * URL, coordinates and hours, plus category and certification fields.
 */
package com.lorvero.lorvero.ui.merchant

/**
 * Every field has a default, so ShopProfile() builds an empty profile; industryType and
 * isCertified are val, so changing them needs copy() rather than assignment.
 */
data class ShopProfile(
    var companyName: String = "",
    var description: String = "",
    var contactName: String = "",
    var contactPhone: String = "",
    var contactWhatsapp: String = "",
    var contactWechat: String = "",
    var contactEmail: String = "",
    var address: String = "",
    var cep: String = "",
    var city: String = "",
    var bairro: String = "",
    var state: String = "",
    var logoUrl: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var hours: BusinessHours? = null,
    val industryType: String = "general",
    var categoryId: Int = 0,
    var categoryLabel: String? = null,
    val isCertified: Boolean = false
)
