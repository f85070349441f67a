package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLearnHomeScreenKt {
    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-1424761977`: @Composable () -> Unit = @Composable {
        // The black tint is explicit, so unlike the other back arrows this one ignores the
        // container's content color.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = Color.Black,
        )
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-813254563`: @Composable () -> Unit = @Composable {
        // Search and Tune are icon-only, so their contentDescription strings are the only labels
        // accessibility services can announce.
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "搜索学习内容",
            modifier = Modifier.size(20.dp),
            tint = Color.Black,
        )
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-589238956`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = "发音判定标准",
            modifier = Modifier.size(20.dp),
            tint = Color.Black,
        )
    }

    /**
     * Each spacer is a whole lazy item, so it counts toward the list's item indices. The 10dp and
     * 14dp gaps are fixed and do not come from the item contents.
     */
    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-1754193274`: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(10.dp))
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-1755645663`: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(14.dp))
    }

}
