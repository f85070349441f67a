package com.lorvero.lorvero.ui.learn

/**
 * A titled group of PhonicsChartRow entries, visible only within this module.
 */
internal data class PhonicsChartSection(
    val title: String,
    val rows: List<PhonicsChartRow>,
)
