/*
 * Holds one shared lazy-list item lambda that adds a fixed 12 dp blank gap, created once on the
 * object.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 评论面板的静态 Composable 槽位。
 */
internal object ComposableSingletonsCommentSheetKt {
    /**
     * The LazyItemScope receiver means this runs only as a lazy list item, where it takes space
     * and draws nothing.
     */
    val CommentSheetSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }
}
