/*
 * Provides a full-screen compose dialog for a circle post, which can hold text, up to nine photos
 * or one video, a visibility choice and a location. All draft state lives in remembered variables
 * inside CirclePublishScreen. The two media pickers write into that state. PublishImageGrid and
 * PublishVideoSection only read it and report taps back through callbacks. A picked video is
 * copied into the cache directory on the IO dispatcher, its first frame is read as a thumbnail,
 * and the state is then updated on the main thread. publish() turns the state into a
 * CirclePublishManager.Draft and closes the screen, but city visibility first requires a location
 * that has a cidade.
 */
package com.lorvero.lorvero.ui.circle

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.publish.PublishAsBar
import com.lorvero.lorvero.ui.theme.lorveroRed
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 发布动态：宫格选图/选视频、可见范围，同城可见需先选所在位置。 */
@Composable
fun CirclePublishScreen(onDismiss: () -> Unit) {
    // The context is used for toasts, for the cache directory that receives copied videos, and for
    // the content resolver that opens picked URIs.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var description by remember { mutableStateOf("") }
    var pickedUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // A non-null videoFile means a video is attached. It enables publishing, hides the photo grid
    // and selects the thumbnail view in PublishVideoSection.
    var videoFile by remember { mutableStateOf<File?>(null) }
    var videoPath by remember { mutableStateOf<String?>(null) }
    var videoThumb by remember { mutableStateOf<Bitmap?>(null) }
    // This flag is true from the moment a video is picked until the copy finishes or fails. While
    // it is set, publishing is disabled and the loading overlay is drawn.
    var isVideoLoading by remember { mutableStateOf(false) }
    // The value must always be one of the keys in visibilityOptions, because the label lookup in
    // the visibility row uses first{} and throws when nothing matches.
    var visibility by remember { mutableStateOf("public") }
    var showVisibilityDialog by remember { mutableStateOf(false) }
    // Only a location with a non-null cidade satisfies the city-visibility rule. A location with
    // only a display text can still be attached to any other visibility.
    var location by remember { mutableStateOf<LocationResult?>(null) }
    var showMapPicker by remember { mutableStateOf(false) }

    // 照片宫格：多选，最多 9 张（多次选择叠加去重）。
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(9),
    ) { uris -> if (uris.isNotEmpty()) pickedUris = (pickedUris + uris).distinct().take(9) }

    // 视频：单选，复制到缓存后读帧生成缩略图
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts, so the overlay and the disabled publish
            // button appear in the same frame as the picker result.
            isVideoLoading = true
            scope.launch(Dispatchers.IO) {
                // The timestamp gives each pick its own cache file. The name always ends in .mp4
                // whatever the source container is.
                val tmp = File(context.cacheDir, "publish_${System.currentTimeMillis()}.mp4")
                try {
                    // The stream is copied in full, and use closes both the input and output
                    // streams even when copyTo throws.
                    context.contentResolver.openInputStream(uri)?.use { inp ->
                        FileOutputStream(tmp).use { out -> inp.copyTo(out) }
                    }
                } catch (_: Exception) {
                    // On a copy failure, the loading flag is cleared on the main thread and the
                    // coroutine ends, so the previously attached video or photos stay unchanged.
                    withContext(Dispatchers.Main) { isVideoLoading = false }
                    return@launch
                }
                // runCatching turns any failure in frame extraction into a null thumbnail.
                // PublishVideoSection then shows a plain black box with the play badge.
                val thumb = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(tmp.absolutePath)
                        retriever.getFrameAtTime(0)
                    } finally {
                        // The retriever is released in finally, so its resources are freed even
                        // when setDataSource or getFrameAtTime throws.
                        retriever.release()
                    }
                }.getOrNull()
                // All state writes happen together on the main thread, so composition never sees a
                // file without its matching thumbnail.
                withContext(Dispatchers.Main) {
                    videoFile = tmp; videoPath = tmp.absolutePath; videoThumb = thumb
                    // Attaching a video drops any photos. Because videoFile is now non-null, the
                    // grid is not rendered, which keeps the two media kinds exclusive.
                    pickedUris = emptyList() // 视频与照片互斥
                    isVideoLoading = false
                }
            }
        }
    }

    // For example, text "   " with no media trims to empty and gives false. One photo with blank
    // text gives true. Any draft gives false while a video is still loading.
    val canPublish = !isVideoLoading && (description.trim().isNotEmpty() || pickedUris.isNotEmpty() || videoFile != null)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Declared inside the dialog content, this function reads the current state values at the
        // moment of the tap. It either redirects to the map picker or hands off the draft and
        // closes.
        fun publish() {
            // 可见=同城需要所在位置
            if (visibility == "city" && location?.cidade == null) {
                // This case happens when city was chosen and a location without a cidade was
                // picked afterwards. The map picker reopens instead of publishing, and the draft
                // is kept.
                Toast.makeText(context, "同城可见需要先选择所在位置", Toast.LENGTH_SHORT).show()
                showMapPicker = true
                return
            }
            // Only one media kind is ever non-empty here. The location fields are all null when no
            // location was chosen.
            CirclePublishManager.publish(
                context, CirclePublishManager.Draft(
                    content = description.trim(),
                    imageUris = pickedUris,
                    videoFile = videoFile,
                    // The picker above always copies to .mp4 and keeps no type; the manager sends video/mp4.
                    videoMime = null,
                    videoThumb = videoThumb,
                    visibility = visibility,
                    location = location?.display,
                    estado = location?.estado,
                    cidade = location?.cidade,
                ),
            )
            // The screen closes as soon as the publish call returns. No result from the manager is
            // observed in this composable.
            onDismiss()
        }
        // The Box lets the loading overlay be drawn centered on top of the whole form.
        Box(Modifier.fillMaxSize().background(Color.White)) {
            // Because the dialog disables decorFitsSystemWindows, these paddings keep the content
            // clear of the status bar, the navigation bar and the keyboard.
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // 顶栏：取消 / 发动态 / 发表
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("取消", color = Color.Black, fontSize = 15.sp) }
                // Two equal-weight spacers keep the title centered between the cancel and publish
                // buttons.
                Spacer(Modifier.weight(1f))
                Text("发动态", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { publish() }, enabled = canPublish) {
                    // The label color follows the same canPublish value that enables the button.
                    Text("发表", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = if (canPublish) lorveroRed else Color.Gray)
                }
            }

            // weight(1f) gives the scrollable form all the height left below the top bar.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                // operator 发布切换
                val me by Graph.auth.user.collectAsState()
                if (me?.is_operator == true) PublishAsBar(Modifier.padding(bottom = 6.dp))

                // 描述输入框
                TextField(
                    value = description, onValueChange = { description = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("这一刻的想法…", color = Color.Gray, fontSize = 15.sp) },
                    minLines = 4,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    ),
                )

                // 照片宫格或视频区（二选一，互斥：有视频就不显示照片宫格）
                if (videoFile == null) {
                    // The grid appears whenever no video is attached, including when nothing is
                    // attached at all.
                    PublishImageGrid(
                        uris = pickedUris,
                        onAdd = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        onRemove = { pickedUris = pickedUris - it },
                    )
                }
                // The video section appears only when there are no photos. With no media both
                // sections show, and with either kind only that kind's section shows.
                if (pickedUris.isEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    // Its onRemove deletes the cached copy from disk before clearing the state, so
                    // a removed video leaves no file behind.
                    PublishVideoSection(
                        videoThumb = videoThumb,
                        hasVideo = videoFile != null,
                        onPick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                        onRemove = { videoFile?.delete(); videoFile = null; videoPath = null; videoThumb = null },
                    )
                }

                Spacer(Modifier.height(16.dp))
                HorizontalDivider(color = Color(0xFFF0F0F0))

                // 所在位置
                Row(
                    Modifier.fillMaxWidth().clickable { showMapPicker = true }.padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping anywhere on this row opens the map picker, whether or not a location
                    // is already set.
                    Icon(Icons.Filled.Place, null, Modifier.size(18.dp), lorveroRed)
                    Spacer(Modifier.width(8.dp))
                    Text(location?.display ?: "所在位置", color = if (location == null) Color.Gray else Color.Black, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    if (location != null) {
                        // Clearing the location also moves city visibility back to public, so a
                        // draft cannot be left in city mode with no location.
                        Icon(Icons.Filled.Close, "清除位置", Modifier.size(18.dp).clickable { location = null; if (visibility == "city") visibility = "public" }, tint = Color(0xFFBBBBBB))
                    }
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))

                // 可见范围
                Row(
                    Modifier.fillMaxWidth().clickable { showVisibilityDialog = true }.padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Visibility, null, Modifier.size(18.dp), lorveroRed)
                    Spacer(Modifier.width(8.dp))
                    Text("谁可以看", fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    // The label shown is looked up from visibilityOptions using the current key.
                    Text(visibilityOptions.first { it.first == visibility }.second, color = Color.Gray, fontSize = 14.sp)
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
            }
            }
            // 视频加载中浮层
            if (isVideoLoading) {
                // Placed after the Column inside the same Box, this overlay is drawn above the
                // form. It does not block taps.
                Column(
                    Modifier.align(Alignment.Center).size(130.dp).clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.72f)),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(12.dp))
                    Text("视频加载中…", color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }

    // 地图选位对话框
    if (showMapPicker) {
        // Each selection replaces the whole location. The picker stays open until it calls
        // onDismiss, which is the only way showMapPicker is cleared.
        MapLocationPicker(onSelect = { location = it }, onDismiss = { showMapPicker = false })
    }

    // 可见范围选择（同城可见需先选位置）
    if (showVisibilityDialog) {
        // This chooser opens as a second dialog on top of the publish dialog while
        // showVisibilityDialog is true.
        Dialog(onDismissRequest = { showVisibilityDialog = false }) {
            Column(Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(vertical = 8.dp)) {
                Text("谁可以看", Modifier.padding(horizontal = 20.dp, vertical = 10.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                for ((key, label) in visibilityOptions) {
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // Choosing city without a cidade closes the chooser, shows a toast and
                            // opens the map. Visibility stays unchanged, so the user must reopen
                            // the chooser after picking a place.
                            if (key == "city" && location?.cidade == null) {
                                showVisibilityDialog = false
                                Toast.makeText(context, "同城可见需要先选择所在位置", Toast.LENGTH_SHORT).show()
                                showMapPicker = true
                            } else {
                                visibility = key
                                showVisibilityDialog = false
                            }
                        }.padding(horizontal = 20.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button repeats the row's logic, so tapping the button itself
                        // behaves the same as tapping the row.
                        RadioButton(selected = visibility == key, onClick = {
                            if (key == "city" && location?.cidade == null) {
                                showVisibilityDialog = false
                                Toast.makeText(context, "同城可见需要先选择所在位置", Toast.LENGTH_SHORT).show()
                                showMapPicker = true
                            } else {
                                visibility = key
                                showVisibilityDialog = false
                            }
                        })
                        Text(label, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/**
 * Each pair maps the key stored in state and sent in the draft to its on-screen label. The list
 * order is the display order in the chooser.
 */
private val visibilityOptions = listOf("public" to "全部可见", "city" to "同城可见", "private" to "仅自己可见")

/** 宫格选图：每行 3 格，未满 9 张时末尾追加"+"格，最多 9 张。 */
@Composable
private fun PublishImageGrid(uris: List<Uri>, onAdd: () -> Unit, onRemove: (Uri) -> Unit) {
    // With 4 URIs there are 5 cells, chunked into rows of 3 and 2. With 9 URIs no add cell is
    // appended, giving three full rows.
    val cells: List<Uri?> = if (uris.size < 9) uris + listOf(null) else uris
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every cell has weight 1 and the short last row is padded with spacers, so all tiles
        // share the same width.
        cells.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { uri ->
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(4.dp))) {
                        if (uri == null) {
                            // The null cell is the add tile, and tapping it asks the parent to
                            // launch the photo picker.
                            Box(Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).clickable { onAdd() }, contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Add, "添加图片", Modifier.size(30.dp), tint = Color(0xFFBBBBBB))
                            }
                        } else {
                            // Crop scaling fills the square tile whatever the photo's aspect
                            // ratio.
                            AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // The remove badge passes this cell's URI up, and the parent subtracts
                            // it from the list.
                            Box(
                                Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                                    .clickable { onRemove(uri) },
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Filled.Close, "移除", Modifier.size(13.dp), tint = Color.White) }
                        }
                    }
                }
                // 行不满 3 时补空位保持对齐
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 视频区（二选一）：未选 → "选择视频"按钮；已选 → 16:9 缩略图 + 播放标，可移除。 */
@Composable
private fun PublishVideoSection(videoThumb: Bitmap?, hasVideo: Boolean, onPick: () -> Unit, onRemove: () -> Unit) {
    // The choice between the two views depends only on hasVideo. An attached video can still have
    // a null thumbnail.
    if (!hasVideo) {
        Row(
            Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFF5F5F5))
                .clickable { onPick() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Videocam, null, Modifier.size(18.dp), tint = Color(0xFF888888))
            Spacer(Modifier.width(6.dp))
            Text("选择视频", color = Color(0xFF888888), fontSize = 13.sp)
        }
    } else {
        // The preview is 60% of the available width at a 16:9 ratio, and the black background
        // shows when there is no thumbnail.
        Box(Modifier.fillMaxWidth(0.6f).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(Color.Black)) {
            if (videoThumb != null) {
                Image(bitmap = videoThumb.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The play badge has no click handler and only marks the preview as a video.
            Box(Modifier.align(Alignment.Center).size(40.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
            }
            // The remove button calls the parent's onRemove, which deletes the cached file and
            // clears the video state.
            Box(
                Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape).clickable { onRemove() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Close, "移除视频", Modifier.size(14.dp), tint = Color.White) }
        }
    }
}
