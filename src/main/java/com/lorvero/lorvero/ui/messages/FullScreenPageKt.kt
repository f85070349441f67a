package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Extracted Compose @Composable lambdas from FullScreenPage.kt. */
internal object `ComposableSingletons$FullScreenPageKt` {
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
