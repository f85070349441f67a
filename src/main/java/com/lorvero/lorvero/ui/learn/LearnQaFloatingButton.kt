/*
 * Draws a round floating button over the whole screen; a tap opens a question-answer chat sheet
 * for the given item, or calls onNeedLogin when no user is signed in. The button's centre comes
 * from one of two sources: an Animatable holds the resting centre, and a nullable drag state
 * overrides it during a gesture. A pointer loop adds up finger movement, treats a short total as a
 * tap, and otherwise springs the button to the nearer side edge. The sheet's visibility flag sits
 * outside the container and is cleared only by the sheet's dismiss callback.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch
import kotlin.math.hypot

// 可拖拽 FAB，初始位于右下角，松手后吸附到左右边缘；点击展开 AI 解惑。
// 未登录时点击调用 onNeedLogin()。
@Composable
fun LearnQaFloatingButton(
    item: LearnItem? = null,
    onNeedLogin: () -> Unit,
) {
    var isSheetVisible by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current

    // BoxWithConstraints supplies maxWidth and maxHeight, so every position below is measured
    // against the full container.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val buttonSize = 52.dp
        val buttonPadding = 16.dp
        val bottomPadding = 120.dp
        val verticalEdgePadding = 60.dp
        val tapThreshold = 8.dp

        // Sizes are turned into pixels because the offset modifier and pointer deltas both work in
        // pixels.
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        val buttonSizePx = with(density) { buttonSize.toPx() }
        val buttonPaddingPx = with(density) { buttonPadding.toPx() }
        val bottomPaddingPx = with(density) { bottomPadding.toPx() }
        val verticalEdgePaddingPx = with(density) { verticalEdgePadding.toPx() }
        val tapThresholdPx = with(density) { tapThreshold.toPx() }

        // 按钮中心点的初始位置
        val initialOffset = remember(containerWidthPx, containerHeightPx) {
            // For example, at density 1 in a 400 by 800 container, the centre starts at x = 400 -
            // 16 - 26 = 358 and y = 800 - 120 - 26 = 654.
            Offset(
                x = containerWidthPx - buttonPaddingPx - buttonSizePx / 2f,
                y = containerHeightPx - bottomPaddingPx - buttonSizePx / 2f,
            )
        }
        // The Animatable is remembered without keys, so initialOffset only seeds it; a later
        // change in container size does not move the button.
        val animatableOffset = remember { Animatable(initialOffset, Offset.VectorConverter) }
        // 拖拽过程中的实时位置，非拖拽时为 null
        var dragOffsetState by remember { mutableStateOf<Offset?>(null) }

        Box(
            modifier = Modifier
                .size(buttonSize)
                .offset {
                    // While a drag is live, its position wins so the button follows the finger
                    // with no animation; half the button size is subtracted to turn the centre
                    // into a top-left corner.
                    val offset = dragOffsetState ?: animatableOffset.value
                    IntOffset(
                        x = (offset.x - buttonSizePx / 2f).toInt(),
                        y = (offset.y - buttonSizePx / 2f).toInt(),
                    )
                }
                .shadow(elevation = 8.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(LearnColor.brand)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // This is the resting centre at press time; each drag position is this
                        // value plus the summed deltas.
                        val startTopLeft = animatableOffset.value
                        var accDx = 0f; var accDy = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            // The loop ends when the pressed pointer disappears from the event or
                            // is lifted.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            val delta = change.positionChange()
                            accDx += delta.x
                            accDy += delta.y
                            dragOffsetState = Offset(startTopLeft.x + accDx, startTopLeft.y + accDy)
                            change.consume()
                        }
                        // Only the net displacement is checked, so dragging away and back counts
                        // as a tap. For example, a net move of 3 by 4 px gives 5 px, which is
                        // under 8dp (16 px at density 2).
                        if (hypot(accDx, accDy) < tapThresholdPx) {
                            dragOffsetState = null
                            if (Graph.auth.user.value == null) onNeedLogin() else isSheetVisible = true
                        } else {
                            val finalX = startTopLeft.x + accDx
                            val finalY = startTopLeft.y + accDy
                            val rawTarget = Offset(finalX, finalY)
                            // Keeps the centre at least half a button plus 60dp away from the top
                            // and bottom edges.
                            val clampedY = finalY.coerceIn(
                                buttonSizePx / 2f + verticalEdgePaddingPx,
                                containerHeightPx - buttonSizePx / 2f - verticalEdgePaddingPx,
                            )
                            // The side is chosen by the container midpoint; with a width of 1080
                            // px, finalX = 500 is below 540, so the button goes left.
                            val snappedX = if (finalX < containerWidthPx / 2f)
                                buttonSizePx / 2f + buttonPaddingPx
                            else
                                containerWidthPx - buttonSizePx / 2f - buttonPaddingPx
                            coroutineScope.launch {
                                // The Animatable jumps to the drop point before the drag state is
                                // cleared; in the other order, the button would flash back to its
                                // old rest position for a frame.
                                animatableOffset.snapTo(rawTarget)
                                dragOffsetState = null
                                animatableOffset.animateTo(
                                    Offset(snappedX, clampedY),
                                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
                                )
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon takes 42% of the button, about 21.8dp.
            Icon(
                imageVector = Icons.Filled.AutoAwesome,
                contentDescription = "AI解惑",
                modifier = Modifier.size(buttonSize * 0.42f),
                tint = Color.White,
            )
        }
    }

    // The sheet is placed outside the constrained box, so the button's offsets do not affect its
    // layout.
    if (isSheetVisible) {
        LearnQaChatSheet(
            currentItem = item,
            onDismiss = {
                isSheetVisible = false
            },
        )
    }
}
