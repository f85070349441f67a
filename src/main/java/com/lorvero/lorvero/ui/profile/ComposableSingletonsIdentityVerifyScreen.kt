package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

// Shared dialog texts and buttons for the identity verification screen.
internal object `ComposableSingletons$IdentityVerifyScreenKt` {
  /**
   * The RowScope receiver matches button content, which Material3 buttons take as a RowScope
   * lambda. Title and message slots take the plain lambdas.
   */
  internal val `lambda$58587752`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "好的")
    }

  internal val `lambda$-1472885055`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "已提交", fontSize = 16.sp)
    }

  internal val `lambda$1012178656`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "我们会在 1-3 个工作日内完成审核，结果将通过系统消息通知你。", fontSize = 14.sp)
    }
}
