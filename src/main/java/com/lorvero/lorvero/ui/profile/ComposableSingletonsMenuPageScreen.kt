package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared close icon for the menu page screen.
internal object `ComposableSingletons$MenuPageScreenKt` {
  /**
   * The 20dp size overrides the default icon size. The content description is what accessibility
   * services announce.
   */
  internal val `lambda$1404841521`:
    @Composable
    (() -> Unit) =
    {
        Icon(
          imageVector = Icons.Filled.Close,
          modifier = Modifier.size(20.dp),
          contentDescription = "关闭")
    }
}
