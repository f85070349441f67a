package com.lorvero.lorvero.ui.invite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Shared, stateless composable content used by the invite screens. */
object ComposableSingletonsInviteFeature {
    /**
     * The content description gives screen readers the back label, and the tint stays black
     * whatever the theme.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.Black)
    }

    /**
     * Example code shown centred in the empty code field.
     */
    val codePlaceholder: @Composable () -> Unit = {
        Text("如 Q1G", textAlign = TextAlign.Center)
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot.
     */
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确认", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    val noInviteCodeLabel: @Composable RowScope.() -> Unit = {
        Text("没有邀请码", color = Color.Gray, fontSize = 14.sp)
    }
}
