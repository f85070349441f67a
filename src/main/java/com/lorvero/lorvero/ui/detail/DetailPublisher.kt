/*
 * Author info for a detail page, with merchant and certification flags.
 */
package com.lorvero.lorvero.ui.detail

data class DetailPublisher(
    val userId: Int,
    val name: String,
    val avatarUrl: String?,
    val isMerchant: Boolean,
    val isCertified: Boolean,
)
