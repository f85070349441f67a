/*
 * Pairs a display label with its query string; neither may be null.
 */
package com.lorvero.lorvero.ui.channel

internal data class DirItem(
    val label: String,
    val query: String,
)
