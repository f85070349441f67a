/*
 * Draws one forex alert row per lazy-list index: the item is cast to FXAlert, given toggle and
 * delete actions that share the alerts state and coroutine scope, and followed by an 8 dp gap.
 */
package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Renders one alert row of the lazy list, followed by a small spacer.
internal class ItemContentLambda(
  private val items: List<Any?>,
  private val coroutineScope: CoroutineScope,
  private val alerts: MutableState<List<FXAlert>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // A non-FXAlert item here throws ClassCastException.
    val alert = items[index] as FXAlert
    // Remembered per scope and alert, so actions are recreated only when either changes.
    val toggleActive = remember(coroutineScope, alert) { ForexAlertToggleAction(coroutineScope, alert, alerts) }
    val delete = remember(coroutineScope, alert) { ForexAlertDeleteAction(coroutineScope, alert, alerts) }
    AlertRow(
      alert = alert,
      onToggleActive = toggleActive,
      onDelete = delete,
    )
    Spacer(Modifier.height(8.dp))
  }
}
