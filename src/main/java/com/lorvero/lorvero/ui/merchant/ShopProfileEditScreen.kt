package com.lorvero.lorvero.ui.merchant

import androidx.compose.ui.graphics.Color

/**
 * Packed ARGB; the leading FF keeps both colors fully opaque.
 */
private val MerchAccent = Color(0xFFE05A25)

private val PageBg = Color(0xFFF5F5F5)
