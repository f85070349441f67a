/*
 * Shows a full-screen modal page: a dialog stretched edge to edge, a fixed 48 dp header with a
 * back button, a centred one-line title and an optional trailing slot, then a divider and the
 * caller's column content. Both the back button and dialog dismissal call onBack, so the caller
 * decides when the page leaves composition.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

/**
 * 全屏 Dialog 容器。
 */
@Composable
fun FullScreenPage(
    title: String,
    onBack: () -> Unit,
    background: Color = Color.White,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth = false removes the dialog's default width limit so it can fill the
    // screen, and decorFitsSystemWindows = false lets it draw under the system bars. A dismiss
    // request such as a system back press calls onBack, and the page only closes once the caller
    // stops composing it.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The bar paddings come after the background, so the background colour also fills behind
        // the status and navigation bars while the header and content start clear of them.
        Column(
            Modifier
                .fillMaxSize()
                .background(background)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header stays white whatever background is passed, and its children are each
            // placed with align, so they can overlap instead of sharing the width.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("‹")
                }
                Text(
                    title,
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The trailing slot appears at the right edge, inset 8 dp, only when one is given.
                if (trailing != null) {
                    Box(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
                        trailing()
                    }
                }
            }
            HorizontalDivider(color = Color(0xFFEFEFEF))
            content()
        }
    }
}

/** Extracted Compose @Composable lambdas from FullScreenPage.kt. */
internal object ComposableSingletonsFullScreenPage {
    /** extracted function content from FullScreenPage.kt */
    internal val `lambda$597235785`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = Color.Black,
        )
    }
}
