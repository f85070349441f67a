/*
 * Supplies a stored composable lambda that draws a white filled close icon with an accessibility
 * label.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val closeIcon = @Composable {
    // Screen readers announce the contentDescription text, and the tint replaces the icon's
    // default color with white.
    Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)
}
