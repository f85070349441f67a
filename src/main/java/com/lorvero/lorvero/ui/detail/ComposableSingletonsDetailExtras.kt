package com.lorvero.lorvero.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Shared `@Composable` lambdas used by the report dialog.
 *
 * - [closeIcon]: White [Icons.Filled.Close] icon.
 * - [cancelButtonText]: Gray "取消" (Cancel) label for a text button.
 * - [submitButtonText]: "提交举报" (Submit report) label for a button.
 * - [noteLabel]: "补充说明（选填）" (Additional notes, optional) label.
 * - [reportTitle]: "举报该内容" (Report this content) title.
 */
object ComposableSingletonsDetailExtras {
    /**
     * These are kept as object properties, so each lambda is built once and the same instance is
     * passed on every recomposition.
     */
    internal val closeIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "关闭",
                tint = Color.White,
            )
        }

    /**
     * The RowScope receiver means this only fits Row-based content slots, such as a button's.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        {
            Text("取消", color = Color.Gray)
        }

    /**
     * This has the same RowScope restriction as cancelButtonText.
     */
    internal val submitButtonText: @Composable RowScope.() -> Unit =
        {
            Text("提交举报")
        }

    internal val noteLabel: @Composable () -> Unit =
        {
            Text("补充说明（选填）", fontSize = 13.sp)
        }

    internal val reportTitle: @Composable () -> Unit =
        {
            Text("举报该内容")
        }
}
