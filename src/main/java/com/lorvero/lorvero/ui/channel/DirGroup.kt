/*
 * A titled group of DirItem entries, with an optional group-level query string that may be null.
 */
package com.lorvero.lorvero.ui.channel

internal data class DirGroup(
    val title: String,
    val groupQuery: String?,
    val items: List<DirItem>,
)
