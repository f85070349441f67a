package com.lorvero.lorvero.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed

/** Shared composable lambdas used by the search screen. */
object ComposableSingletonsSearchScreenKt {
    // Back arrow icon
    internal val `lambda$686294556`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(22.dp)
        )
    }

    // "Info" section header with a no-op click handler
    internal val `lambda$_355099721`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("\u4fe1\u606f", false, remember { {} })
    }

    // Bottom spacing of the list
    internal val `lambda$19664643`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(30.dp))
    }

    // "Grant permission" button label
    internal val `lambda$_2058080053`: @Composable RowScope.() -> Unit = {
        Text("\u6388\u4e88\u6743\u9650", color = lorveroRed, fontSize = 14.sp)
    }

    // Close icon
    internal val `lambda$_1396589450`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "\u5173\u95ed",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }

    // "Grant permission" button label in yellow
    internal val `lambda$_863250833`: @Composable RowScope.() -> Unit = {
        Text("\u6388\u4e88\u6743\u9650", color = Color(0xFFFFD666), fontSize = 13.sp)
    }
}
