package com.lorvero.lorvero.ui.circle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvero.lorvero.ui.common.EmptyHint
import com.lorvero.lorvero.ui.theme.lorveroRed

/**
 * Top-level values, so every caller shares one lambda instance instead of building a new one on
 * each recomposition.
 */
internal val backIcon = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal val moreIcon = @Composable {
    Icon(
        imageVector = Icons.Filled.MoreHoriz,
        contentDescription = "更多",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal val reportUserText = @Composable { Text("举报该用户") }

internal val deletePostTitle = @Composable { Text(text = "删除该动态？", fontSize = 16.sp) }

/**
 * The RowScope receiver lets this be passed directly as a button's content slot; the receiver
 * itself is unused.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit = { Text(text = "删除", color = lorveroRed) }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "取消", color = Color.Gray) }

/**
 * The LazyItemScope receiver lets these be handed straight to a lazy list item's content; the
 * receiver is unused.
 */
internal val noActivityHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("还没有动态") }

internal val noPostsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("还没有发布") }

internal val noProductsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("暂无商品") }

internal val noNewsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("暂无资讯") }

internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(30.dp)) }
