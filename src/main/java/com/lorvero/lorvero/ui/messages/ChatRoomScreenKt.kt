package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvero.lorvero.ui.theme.LorveroRed

/** Extracted Compose @Composable lambdas from ChatRoomScreen.kt. */
internal object `ComposableSingletons$ChatRoomScreenKt` {
    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1273288037`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "更多",
            modifier = Modifier.size(22.dp),
            tint = Color.Black,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_76935913`: @Composable () -> Unit = {
        Text(
            text = "拉黑该用户",
            color = LorveroRed,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$824993272`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(6.dp))
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1791640465`: @Composable RowScope.() -> Unit = {
        Text("拉黑", color = LorveroRed)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$367443629`: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color.Gray)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_1360795704`: @Composable () -> Unit = {
        Text(
            text = "拉黑该用户？",
            fontSize = 16.sp,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_281253657`: @Composable () -> Unit = {
        Text(
            text = "拉黑后双方无法互发消息，也不再看到对方的内容。",
            fontSize = 14.sp,
        )
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$736220148`: @Composable () -> Unit = {
        Text("复制", fontSize = 14.sp)
    }

    /** extracted function content from ChatRoomScreen.kt */
    internal val `lambda$_156306019`: @Composable () -> Unit = {
        Text("撤回", color = LorveroRed, fontSize = 14.sp)
    }
}
