package com.lorvero.lorvero.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These contents are stored lambdas with a RowScope receiver, so they can be passed straight into
 * Row-based button content slots.
 */
object NotifyPermissionSheetKt {
    /** 确认按钮的内容 */
    val enableButtonContent: @Composable RowScope.() -> Unit = {
        Text("开启通知", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /** 稍后按钮的内容 */
    val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text("以后再说", color = Color.Gray, fontSize = 14.sp)
    }
}
