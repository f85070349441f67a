package com.lorvero.lorvero.ui.learn

/**
 * combo is nullable, so a row may have items without a combo.
 */
internal data class PhonicsChartRow(
    val label: String,
    val items: List<LearnItem>,
    val combo: LearnItem?,
)
