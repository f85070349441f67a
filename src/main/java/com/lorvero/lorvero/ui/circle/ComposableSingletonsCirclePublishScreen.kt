/*
 * Two stored composable lambdas draw gray text for a publish screen: a cancel label that needs a
 * row as receiver, and a hint line.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/* Lambdas for CirclePublishScreen. */
internal val cancelText: @Composable RowScope.() -> Unit =
    { Text("取消", color = Color.Gray, fontSize = 15.sp) }

/**
 * Has no RowScope receiver, so any plain composable slot can take it.
 */
internal val hintText: @Composable () -> Unit = {
    Text("这一刻的想法…（#话题# 自动识别）", color = Color.Gray, fontSize = 16.sp)
}
