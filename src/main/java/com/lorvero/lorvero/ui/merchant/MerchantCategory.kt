/*
 * Pairs a numeric category id with a label; equality compares both.
 */
package com.lorvero.lorvero.ui.merchant

data class MerchantCategory(
    val id: Int,
    val label: String
)
