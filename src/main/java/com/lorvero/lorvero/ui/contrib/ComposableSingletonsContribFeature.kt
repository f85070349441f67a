package com.lorvero.lorvero.ui.contrib

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header item of the contribution list
internal val ContribIntroHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only: the caption beside it carries the meaning, so accessibility services
        // can skip the icon.
        Icon(
            imageVector = Icons.Filled.EmojiEvents,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = ContribGold,
        )
        // Keeps the icon from touching the caption.
        Spacer(Modifier.width(8.dp))
        Text(
            "这里的每一个功能,都来自侨友们的建议",
            color = Color(0xFF888888),
            fontSize = 13.sp,
        )
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * Unlike the header icon, this icon has no text beside it, so it needs its own spoken description.
 */
internal val ContribBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        tint = Color.Black,
    )
}

// Bottom spacing item of the contribution list
internal val ContribListFooter: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(30.dp))
}
