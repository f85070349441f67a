/*
 * Draws one feed entry as a tappable white card with rounded corners. The cover area attaches the
 * player it is given to a PlayerView only when the item has a video with a play URL and a player
 * is passed. Otherwise it shows a cropped image of the video cover or the item image. A badge
 * overlays the cover, and the text block below holds the title, an optional price and a meta line
 * with an optional time.
 */
package com.lorvero.lorvero.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.theme.LorveroRed

/**
 * 信息流卡片：封面（视频卡在拿到共享播放器时就地静音播放）、标题、价格、角标、摘要与时间。
 */
@Composable
fun FeedCard(item: FeedItem, player: ExoPlayer?, onOpenDetail: () -> Unit) {
    // The clickable sits on the whole column, so a tap anywhere on the card opens the detail.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable { onOpenDetail() }
    ) {
        val video = item.video
        Box {
            // All three must hold; if any is missing, the card falls back to the static cover, so
            // no empty video surface is shown.
            if (video != null && player != null && video.playUrl != null) {
                // update reattaches the player on each recomposition, and onRelease detaches it
                // when the view is discarded, so an old view stops holding the shared player.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // No controls are drawn; playback is driven by whoever owns the
                            // player.
                            useController = false
                            // Zoom fills the fixed-ratio box and crops whatever overflows it.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                    },
                    update = { it.player = player },
                    onRelease = { it.player = null },
                    modifier = Modifier.fillMaxWidth().aspectRatio(video.displayRatio),
                )
            } else {
                // The video cover wins over the item image.
                val cover = video?.coverUrl ?: item.imageUrl
                // Plain image cards use ratio 0.75 (width over height), so a 160dp-wide cover is
                // about 213dp tall; video cards keep the video's own ratio.
                AsyncImage(
                    model = cover,
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(video?.displayRatio ?: 0.75f)
                        .background(Color(0xFFF0F0F0)),
                )
            }
            // It is drawn after the cover in the same Box, so it sits over the cover's top-left
            // corner.
            item.badge?.let {
                Text(
                    it, color = Color.White, fontSize = 10.sp,
                    modifier = Modifier
                        .padding(6.dp)
                        .background(LorveroRed, RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        Column(Modifier.padding(8.dp)) {
            Text(item.title, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, color = Color(0xFF1A1A1A))
            item.price?.let {
                Spacer(Modifier.padding(top = 4.dp))
                Text(it, color = LorveroRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weighted meta text takes the leftover width and ellipsizes, leaving the time
                // its full width; a null meta still keeps the row.
                Text(item.meta.orEmpty(), color = Color.Gray, fontSize = 11.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                item.time?.let { Text(it, color = Color.Gray, fontSize = 11.sp) }
            }
        }
    }
}
