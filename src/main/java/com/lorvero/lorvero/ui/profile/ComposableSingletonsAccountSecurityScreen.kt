package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

// Shared dialog texts and buttons for the account security screen.
internal object `ComposableSingletons$AccountSecurityScreenKt` {
  /**
   * Each lambda lives in a val of an object, so it is built once and the same instance is passed
   * on every recomposition. Labels for confirming actions use lorveroRed.
   */
  internal val `lambda$792908941`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "重新登录")
    }

  /**
   * Dialog titles here use 16sp and messages 14sp, so a title always stays larger than its
   * message.
   */
  internal val `lambda$1264194644`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "密码修改成功", fontSize = 16.sp)
    }

  internal val `lambda$370259733`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "所有设备已退出登录，请使用新密码重新登录。", fontSize = 14.sp)
    }

  internal val `lambda$1473104101`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "移除")
    }

  /**
   * Cancel labels are gray so they read weaker than the red action beside them. Each dialog gets
   * its own val with the same text.
   */
  internal val `lambda$1492645223`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  internal val `lambda$159123309`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "移除后，账号在该设备将被登出。", fontSize = 14.sp)
    }

  internal val `lambda$1755834164`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "删除")
    }

  internal val `lambda$-380049038`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  internal val `lambda$-2108288371`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "确认永久删除账户？", fontSize = 16.sp)
    }

  internal val `lambda$-1028746324`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "该操作不可恢复。", fontSize = 14.sp)
    }

  internal val `lambda$1305459204`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "账户已删除", fontSize = 16.sp)
    }

  internal val `lambda$-636719261`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "感谢你使用侨聚通。", fontSize = 14.sp)
    }

  internal val `lambda$-419495701`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "好的")
    }
}
