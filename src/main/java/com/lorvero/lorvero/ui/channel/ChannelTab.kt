package com.lorvero.lorvero.ui.channel

/**
 * A tab. A static tab just configures the query through [params]. A per-tab
 * override lets one feed mix formats: [card] renders that tab's posts one way,
 * and [filters] replaces the shared filter set with this tab's own. They're null
 * on a plain static tab.
 *
 * [key] namespaces the tab's stream so its state can't collide with another
 * feed's tab of the same label; when null the label is used.
 */
data class ChannelTab(
    val label: String,
    val params: Map<String, String> = emptyMap(),
    val key: String? = null,
    // Per-tab overrides; null falls back to the channel.
    val card: CardStyle? = null,
    val filters: List<FilterKind>? = null,
)
