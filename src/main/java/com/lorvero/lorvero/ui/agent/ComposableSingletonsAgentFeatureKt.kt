package com.lorvero.lorvero.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** AgentFeature 中复用的无状态 Composable 片段 */
object ComposableSingletonsAgentFeatureKt {
    /**
     * Held as vals so each lambda is created once and the same instance is reused by every caller;
     * none captures state, so sharing is harmless.
     */
    internal val lambda_707339941: @Composable () -> Unit = @Composable {
        // The "返回" string is the content description read by accessibility services, not visible
        // text.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.Black)
    }
    /**
     * A full-width, 14dp-tall white strip for use as a LazyColumn item.
     */
    internal val lambda_1480698817: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(
            Modifier
                .fillMaxWidth()
                .height(14.dp)
                .background(Color.White)
                .clip(
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        bottomStart = 14.dp, bottomEnd = 14.dp
                    )
                )
        )
    }
    internal val lambda_1459173543: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(24.dp))
    }
    internal val lambda_1417712256: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有待结算的佣金")
    }
    /**
     * Footer note for the commission list; the 10dp spacer plus 6dp vertical padding separate it
     * from the last row.
     */
    internal val lambda_1649950402: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(10.dp))
        Text(
            "佣金由平台结算打包,打款后可在「已收款」查看转账凭证。",
            color = Color(0xFFBBBBBB),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
        )
    }
    internal val lambda_1229760602: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有邀请的用户,去「邀请有奖」分享你的邀请码")
    }
    /**
     * The 12dp spacer pushes this empty state down, unlike the other empty states, which start
     * flush.
     */
    internal val lambda_1681410027: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(12.dp))
        MoneyEmpty("还没有名下的AA级代理")
    }
    internal val lambda_247652061: @Composable LazyItemScope.() -> Unit = @Composable {
        MoneyEmpty("还没有绑定的商家账号")
    }
}
