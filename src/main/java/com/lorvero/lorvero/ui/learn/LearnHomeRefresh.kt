package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sets the refreshing flag, re-runs the load, then clears the flag. */
internal suspend fun refreshLearnHome(
    refreshing: MutableState<Boolean>,
    errorText: MutableState<String>,
    scope: CoroutineScope,
    defectCount: MutableState<Int>,
    resp: MutableState<LearnHomeResp?>,
) {
    // The flag stays up for the whole load and is cleared only once loadLearnHome returns.
    refreshing.value = true
    loadLearnHome(errorText, scope, defectCount, resp)
    refreshing.value = false
}
