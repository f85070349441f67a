package com.lorvero.lorvero.ui.channel

/**
 * Declarative description of one channel.
 */
data class ChannelConfig(
    /** Server list key (e.g. "jobs", "rent"). */
    val listKey: String,
    /** User-facing channel title. */
    val title: String,
    /** Pill tabs in display order. */
    val tabs: List<ChannelTab>,
    /** Filter buttons in display order. */
    val filters: List<FilterKind>,
    /** Which card layout to use per row. */
    val cardStyle: CardStyle,
)
