/*
 * Shows the media chosen for a post as a grid of three square cells per row, with an add cell at
 * the end while there is room. Images come from a multi-select photo picker and are appended by
 * URI, skipping URIs already in the list. A picked video is copied into cacheDir on the IO
 * dispatcher and read with MediaMetadataRetriever for a thumbnail, duration and size, then put at
 * the front of the list on the main thread. The caller owns the list: every change goes out
 * through onChange, and the grid only reads entries back. loadingVideo blocks the add cell while a
 * copy runs, and showDialog sends an add tap to one of the two pickers.
 */
package com.lorvero.lorvero.ui.publish

import android.media.MediaMetadataRetriever
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发布媒体网格：3 列 1:1，已选项右上角叠加删除符号。
 *
 *  - 图片：可多选，最多 [maxItems] 个。
 *  - 视频：单选；处理完成后插到列表最前，已满时挤掉最后一项。
 *
 * 视频：选中后复制进应用 cacheDir，抽首帧作缩略图并提取时长/尺寸。
 * 点空位：无视频时弹「图片 / 视频」选择；有视频时直接走图片多选。
 */
@Composable
fun PublishMediaGrid(
    entries: List<PublishMediaEntry>,
    maxItems: Int,
    onChange: (List<PublishMediaEntry>) -> Unit,
) {
    // Captured for contentResolver and cacheDir, which the video coroutine uses off the main
    // thread.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the moment a video is picked until the main-thread step finishes; it shows the
    // spinner and disables the add cell so a second pick cannot start meanwhile.
    var loadingVideo by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // The video result is applied only after slow IO work, so reading through rememberUpdatedState
    // gives the entries current at that moment, not the list captured when the callback was built.
    val currentEntries by rememberUpdatedState(entries)

    // 多选：仅图片
    val imagesLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)
        ) { uris ->
            if (uris.isNotEmpty()) {
                // mapNotNull skips entries with no uri, such as videos, so only image URIs take
                // part in the check; with existing {a, b} and a pick of [b, c], only c is added.
                val existing = entries.mapNotNull { it.uri }.toSet()
                val added = uris.filter { it !in existing }.map { PublishMediaEntry(uri = it) }
                // take keeps the oldest entries, so overflow drops the newest picks: with maxItems
                // 9, 8 present and 3 new, the 11 items are cut to 9 and two new images are lost.
                onChange((entries + added).take(maxItems))
            }
        }

    // 单选：仅视频，取首帧作缩略图并读取时长/尺寸
    val videoLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Set before launching the coroutine so the spinner appears at once.
            loadingVideo = true
            scope.launch(Dispatchers.IO) {
                // With no type reported, mp4 is assumed; only video/quicktime gets a .mov suffix,
                // and every other type is saved as .mp4.
                val mime = context.contentResolver.getType(uri) ?: "video/mp4"
                val ext = if (mime == "video/quicktime") "mov" else "mp4"
                // The millisecond timestamp gives each pick its own cache file name.
                val dst = File(context.cacheDir, "publish_cl_${System.currentTimeMillis()}.$ext")
                // Any failure here, including a null stream hitting !!, a copy error or a
                // retriever error, becomes null and is handled on the main thread below.
                val built =
                    runCatching {
                        context.contentResolver.openInputStream(uri)!!.use { input ->
                            FileOutputStream(dst).use { out -> input.copyTo(out) }
                        }
                        // The retriever reads the local copy by path rather than the content URI.
                        val mmr = MediaMetadataRetriever()
                        try {
                            mmr.setDataSource(dst.path)
                            // Returns a representative frame or null; a null is stored as the
                            // thumb as is.
                            val thumb = mmr.getFrameAtTime()
                            val durMs =
                                mmr
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    ?.toLongOrNull() ?: 0L
                            // Integer division truncates, so 90500 ms becomes 90 s; missing or
                            // non-numeric metadata gives 0.
                            val durSec = (durMs / 1000L).toInt()
                            // Width and height fall back to 0 when the key is absent or not a
                            // number.
                            val vw =
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                    ?.toIntOrNull() ?: 0
                            val vh =
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                    ?.toIntOrNull() ?: 0
                            PublishMediaEntry(
                                isVideo = true,
                                videoFile = dst,
                                videoMime = mime,
                                thumb = thumb,
                                durationSec = durSec,
                                width = vw,
                                height = vh,
                            )
                        } finally {
                            // In finally so the retriever's resources are freed whether extraction
                            // succeeded or threw.
                            mmr.release()
                        }
                    }.getOrNull()
                // Compose state and onChange are updated on the main thread.
                withContext(Dispatchers.Main) {
                    if (built != null) {
                        // When the grid is full the last entry is dropped to make room; with
                        // maxItems 9 and nine images the result is [video, image1 … image8].
                        val base = if (currentEntries.size >= maxItems) currentEntries.dropLast(1) else currentEntries
                        onChange(listOf(built) + base)
                    } else {
                        // On failure the copied file is removed so a partial or unreadable copy
                        // does not stay in the cache.
                        dst.delete()
                    }
                    // Cleared in both branches so the add cell is enabled again.
                    loadingVideo = false
                }
            }
        }

    // The null marks the add cell and is added only below maxItems, so a full grid has no add
    // button; with 4 entries there are 5 cells, in rows of 3 and 2.
    val cells: List<PublishMediaEntry?> = if (entries.size < maxItems) entries + listOf(null) else entries

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // chunked(3) builds the rows; the last row may hold fewer than three cells.
        cells.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { item ->
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A null cell is the add button; every other cell is a chosen item.
                        if (item == null) {
                            // 空位按钮
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .background(Color(0xFFF5F5F5))
                                        .clickable(enabled = !loadingVideo) {
                                            // 已有视频 → 只能继续加图，跳过弹窗
                                            if (entries.any { it.isVideo }) {
                                                // With a video already present the tap goes straight
                                                // to the image picker; otherwise the dialog lets the
                                                // user pick images or a video.
                                                imagesLauncher.launch(
                                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                                )
                                            } else {
                                                showDialog = true
                                            }
                                        },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The spinner takes the add cell's place while a video is being
                                // copied and read.
                                if (loadingVideo) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Icon(
                                        Icons.Filled.Add,
                                        contentDescription = "添加",
                                        modifier = Modifier.size(28.dp),
                                        tint = Color(0xFFBBBBBB),
                                    )
                                }
                            }
                        } else {
                            // A video shows the bitmap taken by the retriever; an image is loaded
                            // by Coil from its URI and cropped to fill the square.
                            AsyncImage(
                                model = if (item.isVideo) item.thumb else item.uri,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            if (item.isVideo) {
                                Icon(
                                    Icons.Filled.PlayCircle,
                                    contentDescription = "视频",
                                    modifier = Modifier.align(Alignment.Center).size(26.dp),
                                    tint = Color.White,
                                )
                                Text(
                                    "视频",
                                    modifier =
                                        Modifier
                                            .align(Alignment.BottomStart)
                                            .padding(4.dp)
                                            .background(Color(0xFFF5222D), RoundedCornerShape(3.dp))
                                            .padding(horizontal = 4.dp, vertical = 1.dp),
                                    color = Color.White,
                                    fontSize = 9.sp,
                                )
                            }
                            // 右上角删除
                            Box(
                                modifier =
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(20.dp)
                                        .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                                        .clickable {
                                            // Only video entries hold a cached copy, so this
                                            // deletes that file; for images videoFile is null and
                                            // nothing is deleted. The minus call removes the first
                                            // entry equal to item.
                                            item.videoFile?.delete()
                                            onChange(entries - item)
                                        },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = "移除",
                                    modifier = Modifier.size(13.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
                // Spacers fill the short last row so each cell keeps a third of the width and
                // stays square.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }

    // The confirm button opens the image picker and the dismiss button opens the video picker;
    // each clears showDialog before launching.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton({
                    showDialog = false
                    imagesLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }) { Text("图片") }
            },
            dismissButton = {
                TextButton({
                    showDialog = false
                    videoLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                    )
                }) { Text("视频") }
            },
            title = { Text("添加素材") },
            text = { Text("视频与图片不能同时添加，视频仅可选择一个（最长 5 分钟）。") },
        )
    }
}
