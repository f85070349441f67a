/*
 * Provides stateless Compose building blocks for the learn screens: a linear progress bar, answer
 * option cards, a raised press button, an outlined secondary button, a slow-play pill, an animated
 * waveform, a white card container and a circular ring. None of them hold app data. Values, state
 * and click callbacks come from the caller. The only state kept inside is UI state: press tracking
 * in the raised button and animation clocks in the bar and waveform. Colours come from LearnColor
 * plus fixed grey literals. Option cards choose their colours from the LearnOptionState passed in.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.SlowMotionVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 进度条（细条，已完成段品牌色）。 */
@Composable
fun LearnProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // The target is clamped to 0..1 before animating, so 1.3 animates to a full bar and -0.2 to an
    // empty one. A new value animates from the current width instead of jumping.
    val p by animateFloatAsState(progress.coerceIn(0f, 1f), label = "progress")
    Box(
        modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFFE5E5E5)),
    ) {
        // The filled segment takes fraction p of the track's width, e.g. p = 0.25 fills a quarter.
        // Its own clip keeps its right end rounded while it grows.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(p)
                .clip(RoundedCornerShape(3.dp))
                .background(LearnColor.brand),
        )
    }
}

/**
 * The card only reads this value to pick colours and never changes it itself.
 */
enum class LearnOptionState { IDLE, SELECTED, CORRECT, WRONG }

/**
 * 选项卡：文字主 + 可选小字副标 + 可选图标。
 * 选中描边品牌色；正确描边/字 good；错误描边/字 brand。
 */
@Composable
fun LearnOptionCard(
    text: String,
    subtitle: String? = null,
    state: LearnOptionState = LearnOptionState.IDLE,
    big: Boolean = false,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // WRONG shares the brand border with SELECTED. The two differ by background alpha (0.08 vs
    // 0.06) and by fg, which is brand only for WRONG.
    val border = when (state) {
        LearnOptionState.IDLE -> Color(0xFFD9D9D9)
        LearnOptionState.SELECTED -> LearnColor.brand
        LearnOptionState.CORRECT -> LearnColor.good
        LearnOptionState.WRONG -> LearnColor.brand
    }
    val bg = when (state) {
        LearnOptionState.IDLE -> Color.White
        LearnOptionState.SELECTED -> LearnColor.brand.copy(alpha = 0.06f)
        LearnOptionState.CORRECT -> LearnColor.good.copy(alpha = 0.10f)
        LearnOptionState.WRONG -> LearnColor.brand.copy(alpha = 0.08f)
    }
    // IDLE and SELECTED share the default text colour, so selection shows only in border and
    // background.
    val fg = when (state) {
        LearnOptionState.CORRECT -> LearnColor.good
        LearnOptionState.WRONG -> LearnColor.brand
        else -> Color(0xFF1A1A1A)
    }
    // Clip comes before background, border and clickable, so all three follow the 14 dp corners.
    // big adds 4 dp of vertical padding (14 vs 10).
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .border(1.8.dp, border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = if (big) 14.dp else 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When an icon is given, text and subtitle are not drawn at all. The icon alone is the
        // content, tinted with fg so it still shows the state.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = fg,
                modifier = Modifier.size(if (big) 30.dp else 24.dp),
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = text,
                    color = fg,
                    fontSize = if (big) 24.sp else 16.sp,
                    fontWeight = if (big) FontWeight.Black else FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
                // Null and empty subtitles both skip the spacer and the subtitle line.
                if (!subtitle.isNullOrEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = subtitle,
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** 3D 按压主按钮（下边缘加深制造按压感）。 */
@Composable
fun Learn3DButton(
    text: String,
    bg: Color,
    depth: Color,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The remembered source is shared with the clickable below, so pressed follows the touch.
    // remember keeps the same source across recompositions, so the press state is not lost.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Disabled buttons swap both layers to fixed greys and ignore bg and depth.
    val color = if (enabled) bg else Color(0xFFDDDDDD)
    val depthC = if (enabled) depth else Color(0xFFC4C4C4)
    // Offset does not change layout size, so the 4 dp bottom padding reserves room for the shadow
    // drawn below the face.
    Box(modifier.padding(bottom = 4.dp)) {
        // 下沉阴影层
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .offset(y = if (pressed) 3.dp else 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(depthC),
        )
        // At rest, a 4 dp strip of the depth colour shows below the face. When pressed, the face
        // drops 3 dp and the shadow rises to 3 dp, so the face fully covers the shadow.
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .offset(y = if (pressed) 3.dp else 0.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(color)
                .clickable(
                    interactionSource = src,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The label is white in both enabled and disabled states.
            Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 描边次按钮。 */
@Composable
fun LearnSoftButton(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color = LearnColor.brand,
    height: Dp = 52.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Disabling only greys the text; the border and background stay the same. Clickable comes
    // after clip so the ripple is rounded.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .border(1.5.dp, Color(0xFFD9D9D9), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) tint else Color(0xFFBBBBBB),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * 慢速播放胶囊按钮：扬声器图标 + 慢速播放图标。
 */
@Composable
fun LearnSlowPlayButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) means 50 percent corners, so the row is a full pill at any height.
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(LearnColor.brand.copy(alpha = 0.09f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 扬声器图标
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
            tint = LearnColor.brand,
            modifier = Modifier.size(15.dp),
        )
        Spacer(Modifier.width(6.dp))
        // 慢速播放图标
        Icon(
            imageVector = Icons.Filled.SlowMotionVideo,
            contentDescription = "慢速播放",
            tint = LearnColor.brand,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = "",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 波形条（随振幅跳动）。 */
@Composable
fun LearnWaveform(level: Float, modifier: Modifier = Modifier, barCount: Int = 7) {
    // One infinite transition drives every bar; each loop pass registers its own child animation
    // on it.
    val transition = rememberInfiniteTransition(label = "wave")
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        for (i in 0 until barCount) {
            // Each bar's sweep is 70 ms longer than the previous one, e.g. bar 0 takes 600 ms and
            // bar 6 takes 1020 ms, so the bars drift out of step. Reverse makes phase run 0 to 1
            // and back.
            val phase by transition.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(600 + i * 70, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "bar$i",
            )
            // Height is 6 plus 22 × level scaled by a phase factor between 0.4 and 1, then clamped
            // to 4..28 dp. With level 0.5 and phase 1 this gives 6 + 11 = 17 dp. Level 0 holds
            // every bar at 6 dp. Any level above 1 can reach the 28 dp cap.
            val h = (6f + 22f * level * (0.4f + 0.6f * phase)).coerceIn(4f, 28f)
            Box(
                Modifier
                    .width(3.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(Color.White),
            )
            // Spacers go only between bars, so n bars take 3n + 3(n − 1) = 6n − 3 dp of width,
            // e.g. 39 dp for the default 7.
            if (i != barCount - 1) Spacer(Modifier.width(3.dp))
        }
    }
}

/** 白色圆角卡片，内边距由调用方给出。 */
@Composable
fun LearnCard(padding: PaddingValues, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after background, so it insets the content inside the white area instead of
    // shrinking the card.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(padding),
        content = content,
    )
}

/** 环形进度：底环 [trackColor]，已完成段 [color]，中间放 [content]。 */
@Composable
fun LearnRing(progress: Float, size: Dp, trackColor: Color, color: Color, content: @Composable () -> Unit) {
    // The value is clamped like the bar's, but the sweep is not animated, so changes jump.
    val p = progress.coerceIn(0f, 1f)
    Box(
        Modifier
            .size(size)
            .drawBehind {
                // drawBehind works in pixels, so the 3 dp stroke width is converted here.
                val sw = 3.dp.toPx()
                // A stroke is centred on its path. The arc box is therefore inset by half a stroke
                // and shrunk by a full stroke on each axis, which keeps the ring's outer edge
                // inside the box. For a 40 dp box the path runs from 1.5 to 38.5 dp.
                val inset = sw / 2f
                val arcSize = androidx.compose.ui.geometry.Size(this.size.width - sw, this.size.height - sw)
                val topLeft = androidx.compose.ui.geometry.Offset(inset, inset)
                // The full track circle is drawn first so the progress arc paints over it.
                drawArc(trackColor, 0f, 360f, false, topLeft, arcSize, style = Stroke(sw))
                // Starting at −90° puts the start at the top. The sweep runs clockwise by 360 × p,
                // e.g. p = 0.25 ends at the right side. Only this arc has round caps.
                drawArc(color, -90f, 360f * p, false, topLeft, arcSize, style = Stroke(sw, cap = StrokeCap.Round))
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}
