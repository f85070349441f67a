package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The RowScope receiver matches a button's content slot, so these values can be passed directly as
 * button content and stay one shared instance.
 */
internal val realtimeContinueButtonContent: @Composable RowScope.() -> Unit = { Text("继续上次") }

internal val realtimeRestartButtonContent: @Composable RowScope.() -> Unit = { Text("重新开始") }

/**
 * White at 0.8 alpha only reads on a dark surface behind the button.
 */
internal val realtimeBackButtonContent: @Composable RowScope.() -> Unit = { Text("返回", color = Color.White.copy(alpha = 0.8f)) }

internal val realtimeResumeDialogText: @Composable () -> Unit = { Text("上次的AI一对一复习没聊完,要接着上次继续,还是重新开始?") }

internal val realtimeResumeDialogTitle: @Composable () -> Unit = { Text("继续上次的复习？") }
