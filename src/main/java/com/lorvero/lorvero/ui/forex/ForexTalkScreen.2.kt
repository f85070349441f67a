package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.ModeComment
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph

// Draws one forex post: the author header with its menu, the text, the image grid,
// the rate tag and the action row.
@Composable
private fun PostCard(
    post: FXPost,
    onOpenUser: () -> Unit,
    onOpenComments: () -> Unit,
    onLike: () -> Unit,
    onDelete: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // The menu's open state is kept per card and resets whenever the card leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }
    // With no signed-in user, isOwn is false, so the menu offers report and block rather than
    // delete.
    val authUser = Graph.auth.user.value
    val isOwn = authUser != null && post.user.id == authUser.id
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        // 作者
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape)
                    .background(Color(0xFFE8E8E8)).clickable(onClick = onOpenUser)
            ) {
                // A null or empty avatar URL leaves the grey circle as a placeholder; the circle
                // still opens the user.
                if (!post.user.avatarUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = post.user.avatarUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Weight takes the remaining width, which keeps the menu button at the right edge.
            Column(Modifier.weight(1f)) {
                Text(post.user.nickname, color = Color(0xFF1A1A1A),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Row {
                    post.user.ip?.let { Text(it, color = Color(0xFFBBBBBB), fontSize = 11.sp) }
                    // The separator depends on the same null check as the IP, so a missing IP
                    // shows only the time, with no stray dot.
                    if (post.user.ip != null) Text(" · ", color = Color(0xFFBBBBBB), fontSize = 11.sp)
                    Text(post.time, color = Color(0xFFBBBBBB), fontSize = 11.sp)
                }
            }
            // Wrapping the button and the menu in one Box anchors the dropdown to the button.
            Box {
                IconButton(
                    onClick = { menuExpanded.value = !menuExpanded.value },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Filled.MoreHoriz, contentDescription = null,
                        tint = Color(0xFF9FA5A7))
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                ) {
                    // Own posts can be deleted; others can be reported or their author blocked
                    if (isOwn) {
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = {
                                menuExpanded.value = false
                                onDelete()
                            },
                        )
                    } else {
                        DropdownMenuItem(
                            text = { Text("举报") },
                            onClick = {
                                menuExpanded.value = false
                                onReport()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("屏蔽") },
                            onClick = {
                                menuExpanded.value = false
                                onBlock()
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // 内容
        Text(post.content, color = Color(0xFF333333), fontSize = 14.sp,
            lineHeight = 20.sp)

        // 图片
        if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // Rows are the image count divided by three, rounded up: 4 images give (4 + 2) / 3 = 2
            // rows and a 180dp grid. The fixed height bounds the lazy grid from the image count
            // alone; the 4dp gaps come out of each row's 90dp.
            val rows = (post.images.size + 2) / 3
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.height((rows * 90).dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(post.images) { url ->
                    AsyncImage(
                        model = url, contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // 汇率标签
        post.rateTag?.let {
            // The spacer sits inside the let block, so a post without a rate tag adds no extra
            // gap.
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(FXColor.brandSoft)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = FXColor.brand,
                fontSize = 11.sp,
            )
        }

        // 操作
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole icon-and-count row is the tap target for comments, not just the icon.
            Row(
                modifier = Modifier.clickable(onClick = onOpenComments),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.ModeComment, contentDescription = null,
                    modifier = Modifier.size(16.dp), tint = Color(0xFFAAAAAA))
                Spacer(Modifier.width(4.dp))
                Text("${post.comments}", color = Color(0xFF999999), fontSize = 12.sp)
            }
            Spacer(Modifier.width(20.dp))
            Row(
                modifier = Modifier.clickable(onClick = onLike),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The liked flag sets the icon shape, its tint and the count colour together, so
                // all three switch at once.
                Icon(
                    if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null, modifier = Modifier.size(16.dp),
                    tint = if (post.liked) FXColor.brand else Color(0xFFAAAAAA),
                )
                Spacer(Modifier.width(4.dp))
                Text("${post.likes}",
                    color = if (post.liked) FXColor.brand else Color(0xFF999999),
                    fontSize = 12.sp)
            }
        }
    }
}
