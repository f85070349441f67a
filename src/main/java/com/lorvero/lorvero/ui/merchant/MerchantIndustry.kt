package com.lorvero.lorvero.ui.merchant

/** Industry or business-type option of the merchant form: key sent to the server, label shown. */
data class MerchantIndustry(
    val key: String,
    val label: String
)
