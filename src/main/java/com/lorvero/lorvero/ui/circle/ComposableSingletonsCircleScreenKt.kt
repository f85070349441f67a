package com.lorvero.lorvero.ui.circle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.LorveroRed

/**
 * 圈子页纯静态 Composable 槽位。
 */
internal object ComposableSingletonsCircleScreenKt {
    /**
     * Each slot is one lambda instance held by the object, so callers reuse the same reference
     * across recompositions.
     */
    val CircleTitle: @Composable () -> Unit = {
        Text("侨友圈", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Tint is fixed black, not taken from the theme's content color.
     */
    val PublishIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.PhotoCamera,
            contentDescription = "发布",
            modifier = Modifier.size(20.dp),
            tint = Color.Black
        )
    }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 button
     * content; these cannot be passed where a plain () -> Unit is expected.
     */
    val RetryText: @Composable RowScope.() -> Unit = {
        Text("重试", color = LorveroRed, fontSize = 13.sp)
    }

    val AbandonText: @Composable RowScope.() -> Unit = {
        Text("放弃", color = Color.Gray, fontSize = 13.sp)
    }

    val DeleteText: @Composable RowScope.() -> Unit = {
        Text("删除", color = LorveroRed)
    }

    val CancelDeleteText: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color.Gray)
    }

    val DeletePostQuestion: @Composable () -> Unit = {
        Text("删除该动态？", fontSize = 16.sp)
    }

    val BlockText: @Composable RowScope.() -> Unit = {
        Text("拉黑", color = LorveroRed)
    }

    val CancelBlockText: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color.Gray)
    }

    val BlockUserQuestion: @Composable () -> Unit = {
        Text("拉黑该用户？", fontSize = 16.sp)
    }

    val BlockDescription: @Composable () -> Unit = {
        Text("拉黑后将不再看到对方的动态与内容，双方互相取消关注。", fontSize = 14.sp)
    }

    val ReportPostText: @Composable () -> Unit = {
        Text("举报该动态")
    }

    val BlockUserLabel: @Composable () -> Unit = {
        Text("拉黑该用户", color = LorveroRed)
    }
}
