/*
 * Delegates startup loading to load, passing the threshold and item-list state holders straight
 * through.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 启动时加载缺陷色带阈值和缺陷升级项。 */
internal suspend fun loadDefectsOnStart(
    threshold: MutableIntState,
    items: MutableState<List<LearnDefectItem>>,
) {
    load(threshold, items)
}
