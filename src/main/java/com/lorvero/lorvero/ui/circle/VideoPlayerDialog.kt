/*
 * Shows a full-screen dialog that plays one video from a URL and closes on a close button, a back
 * or outside dismiss request, or a downward swipe. The ExoPlayer is built and starts playing when
 * the composable first composes, and it is released when the composable leaves composition. A
 * gesture handler reads pointer events in the Initial pass, before the PlayerView underneath sees
 * them, and turns mostly vertical drags into a pixel offset held in dragY. That offset moves and
 * shrinks the video and fades the black backdrop. On release, the dialog either dismisses or
 * animates the offset back to zero.
 */
package com.lorvero.lorvero.ui.circle

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lorvero.lorvero.R
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun VideoPlayerDialog(
    url: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Built once and kept across recompositions, so playback is not restarted when the dialog
    // recomposes.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // The Unit key makes this run once, so the player is released only when the dialog leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose { player.release() }
    }

    // свайп ВНИЗ закрывает диалог
    val scope = rememberCoroutineScope()
    // The downward offset in pixels, kept at zero or above by the clamp in the drag handler.
    val dragY = remember { Animatable(0f) }
    val dismissThreshold = with(LocalDensity.current) { 110.dp.toPx() }
    // Used to fade the backdrop. With a 330 px threshold (110 dp at density 3), a drag of 330 px
    // gives about 0.33, so the backdrop alpha is about 0.67. The 0.65 cap keeps the alpha at 0.35
    // or higher.
    val progress = (dragY.value / (dismissThreshold * 3f)).coerceIn(0f, 0.65f)

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 1f - progress))
                .pointerInput(Unit) {
                    val touchSlop = viewConfiguration.touchSlop
                    awaitEachGesture {
                        // The Initial pass with requireUnconsumed = false lets this handler see
                        // every touch, even ones the player's controls would take.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        var totalX = 0f
                        var totalY = 0f
                        var dragging = false
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val active = event.changes.any { it.pressed }
                            // The gesture ends only when every pointer is lifted.
                            if (!active) break
                            val pan = event.calculatePan()
                            totalX += pan.x
                            totalY += pan.y
                            // перетаскивание начинается, только если жест в основном вертикальный
                            if (!dragging && abs(totalY) > touchSlop && abs(totalY) > abs(totalX)) {
                                dragging = true
                            }
                            if (dragging) {
                                // snapTo suspends, so it runs in a coroutine. Dragging back up
                                // lowers the offset, but it never goes above the starting
                                // position.
                                scope.launch { dragY.snapTo((dragY.value + pan.y).coerceAtLeast(0f)) }
                                // Consuming the events keeps the PlayerView from treating the drag
                                // as a tap that toggles its controller.
                                event.changes.forEach { it.consume() }
                            }
                        }
                        // Taps and mostly horizontal gestures never set dragging, so they pass
                        // through with no effect here.
                        if (dragging) {
                            if (dragY.value > dismissThreshold) onDismiss()
                            else scope.launch { dragY.animateTo(0f) }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // The PlayerView shares the remembered player, because the factory runs
                        // only once.
                        this.player = player
                        useController = true
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationY = dragY.value
                        // Shrinks the video as it moves down. A 330 px drag with a 330 px
                        // threshold gives 1 - 330/1650 = 0.8. The scale reaches its floor of 0.5
                        // at 2.5 times the threshold.
                        val s = (1f - (dragY.value / (dismissThreshold * 5f))).coerceIn(0.5f, 1f)
                        scaleX = s
                        scaleY = s
                    },
            )

            // круглый крестик в правом верхнем углу
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(8.dp)
                    .align(Alignment.TopEnd)
                    .size(38.dp)
                    .background(Color.White.copy(alpha = 0.2f), CircleShape),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = "Закрыть",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
