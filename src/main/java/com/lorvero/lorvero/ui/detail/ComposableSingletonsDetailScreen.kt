package com.lorvero.lorvero.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared `@Composable` lambdas used by the detail screen.
 *
 * - [backIcon]: Back navigation [Icons.AutoMirrored.Filled.ArrowBack].
 * - [shareIcon]: Share action [Icons.Filled.Share].
 * - [moreIcon]: More actions [Icons.Filled.MoreHoriz].
 * - [chatButtonContent]: "在线聊" (Online chat) button content.
 * - [recommendHeader]: [LazyItemScope] "为你推荐" (For you) recommendation section header.
 */
object ComposableSingletonsDetailScreen {
    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts, so back keeps pointing
     * toward the start edge.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = Color.Black,
            )
        }

    /**
     * This is sized to 18dp, below the 24dp Material icon default, unlike backIcon and moreIcon.
     */
    internal val shareIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = "分享",
                modifier = Modifier.size(18.dp),
                tint = Color.Black,
            )
        }

    /**
     * This is left at the default icon size, unlike shareIcon.
     */
    internal val moreIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = "更多",
                tint = Color.Black,
            )
        }

    /**
     * The LazyItemScope receiver means this can only be used as a lazy list item. The spacer
     * leaves an 8dp gap above the white header band.
     */
    internal val recommendHeader: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(8.dp))
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White) {
                Text(
                    "为你推荐",
                    modifier = Modifier.padding(start = 14.dp, top = 14.dp, bottom = 4.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

    /**
     * contentDescription is null because the adjacent text already labels the button, so
     * accessibility services skip the icon.
     */
    internal val chatButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Filled.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(4.dp))
            Text("在线聊", fontSize = 16.sp)
        }
}
