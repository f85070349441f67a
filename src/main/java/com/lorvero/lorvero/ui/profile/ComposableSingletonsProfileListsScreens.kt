package com.lorvero.lorvero.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

// Shared icons, dialog texts and buttons for the profile list screens.
internal object `ComposableSingletons$ProfileListsScreensKt` {
  /**
   * AutoMirrored flips the arrow in right-to-left layouts, so back still points toward the leading
   * edge.
   */
  internal val `lambda$1576924382`:
    @Composable
    (() -> Unit) =
    {
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          modifier = Modifier.size(22.dp),
          contentDescription = "返回")
    }

  internal val `lambda$-1363088281`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "退出登录？", fontSize = 16.sp)
    }

  internal val `lambda$519838368`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "退出")
    }

  /**
   * A gray cancel next to a red confirm keeps the destructive choice visually distinct. The cancel
   * text is repeated in separate vals for each dialog.
   */
  internal val `lambda$-1249633246`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }

  internal val `lambda$1578931358`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "翻译聊天存储", fontSize = 16.sp)
    }

  internal val `lambda$-968386407`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "关闭")
    }

  /**
   * This dialog uses a 15sp title and a 13sp message, one step smaller than the 16sp and 14sp of
   * the logout dialog.
   */
  internal val `lambda$-362347229`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "清空本机的聊天图片和语音?", fontSize = 15.sp)
    }

  internal val `lambda$1567883620`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "云端记录不受影响,查看历史时会重新下载", fontSize = 13.sp)
    }

  internal val `lambda$487297756`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "清空")
    }

  internal val `lambda$52792158`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = Color.Gray, text = "取消")
    }
}
