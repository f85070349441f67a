/*
 * Pairs a tab's displayed title with its vector icon.
 */
package com.lorvero.lorvero.ui.tabs

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabSpec(val title: String, val icon: ImageVector)
