package com.lorvero.lorvero.ui.interpreter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds fixed composable lambdas that capture no state, so one instance of each is reused across
 * recompositions instead of being rebuilt.
 */
internal object `ComposableSingletons$TChatScreenKt` {
    /**
     * Shown as a list item, so it scrolls with the messages; the 60.dp top padding pushes it below
     * the top edge.
     */
    internal val `lambda$-1937843090`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.Companion.fillMaxWidth().padding(top = 60.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read only the text below.
            Icon(
                imageVector = Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.Companion.size(34.dp),
                tint = Color.Companion.LightGray
            )
            // The embedded newlines give three centered lines; TextAlign.Center applies to each
            // line separately.
            Text(
                text = "发中文出葡语,发葡语出中文\n巴西人发来的 WhatsApp 语音,分享给侨聚通就能翻\n图片、截图、账单直接发进来",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
                textAlign = TextAlign.Companion.Center
            )
        }
    }

    /**
     * List item shown while a translation is pending; the 14.dp spinner with a 2.dp stroke is
     * sized to sit beside 12.sp text.
     */
    internal val `lambda$1356068335`: @Composable LazyItemScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Companion.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.Companion.size(14.dp),
                strokeWidth = 2.dp
            )
            Text("翻译中...", color = Color.Companion.Gray, fontSize = 12.sp)
        }
    }

    /**
     * The padding forms a small badge around the label.
     */
    internal val `lambda$-31851124`: @Composable () -> Unit = {
        Text(
            text = "上次",
            modifier = Modifier.Companion.padding(horizontal = 7.dp, vertical = 2.dp),
            color = Brand,
            fontSize = 10.sp,
            fontWeight = FontWeight.Companion.Bold
        )
    }

    internal val `lambda$1152745423`: @Composable () -> Unit = {
        Text("重命名对话")
    }

    internal val `lambda$-695843576`: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    internal val `lambda$-632724342`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$-1396949960`: @Composable () -> Unit = {
        Text("删除这场对话?")
    }

    internal val `lambda$-1132929095`: @Composable () -> Unit = {
        Text("聊天记录将从列表移除")
    }

    internal val `lambda$225482545`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Brand)
    }

    internal val `lambda$753524275`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Pin, edit and delete icons all use 17.dp so menu entries line up.
     */
    internal val `lambda$729050435`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PushPin,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp)
        )
    }

    internal val `lambda$1094942991`: @Composable () -> Unit = {
        Text(text = "重命名", fontSize = 14.sp)
    }

    internal val `lambda$-1569169620`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp)
        )
    }

    internal val `lambda$-2050192018`: @Composable () -> Unit = {
        Text(text = "删除", color = Brand, fontSize = 14.sp)
    }

    /**
     * The Brand tint matches the Brand-colored delete label beside it.
     */
    internal val `lambda$-419337333`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp),
            tint = Brand
        )
    }
}
