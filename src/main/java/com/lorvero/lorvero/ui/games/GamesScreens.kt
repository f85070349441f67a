/*
 * Builds a games hub and a dice-cup party game in Jetpack Compose. GamesHubScreen shows an entry
 * card that calls onOpenDice. DiceCupScreen keeps all game state in remembered values. A tap on
 * the cup, the roll button and an accelerometer listener all route through attemptRoll, which gets
 * setters for that state. Each roll replaces the points and scatter lists, bumps a tick that
 * starts the cup's wobble animation, and vibrates. When the cup is open, DiceGrid lays out DieFace
 * views, which place their pips with Dot; GamePage supplies the shared header and background for
 * both screens.
 */
package com.lorvero.lorvero.ui.games

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.lorveroRed
import kotlin.math.roundToInt
import kotlin.random.Random

/** 通用游戏页：标题 + 返回。 */
@Composable
private fun GamePage(
    title: String,
    onBack: () -> Unit,
    background: Color,
    titleColor: Color = Color.Black,
    content: @Composable ColumnScope.() -> Unit,
) {
    // statusBarsPadding comes after background, so the colour fills behind the status bar while
    // the header and content start below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .statusBarsPadding(),
    ) {
        // A fixed 48dp bar. The back button is aligned to the start and the title to the centre of
        // the same Box, so the title stays centred whatever the button's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = titleColor,
                )
            }
            Text(
                title,
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = titleColor,
            )
        }
        // content runs in this Column's ColumnScope, so callers can use ColumnScope modifiers such
        // as align(Alignment.CenterHorizontally).
        content()
    }
}

/** 游戏中心列表。 */
@Composable
fun GamesHubScreen(
    onBack: () -> Unit,
    onOpenDice: () -> Unit,
) {
    // The whole card is the only navigation target here; tapping anywhere on it calls onOpenDice.
    GamePage(title = "游戏", onBack = onBack, background = Color(0xFFF5F5F5)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 0.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            // 入口卡片：侨骰子
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable(onClick = onOpenDice)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 96.dp, height = 84.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF2C3F5C), Color(0xFF17202F))),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative preview only: a 5 and a 1 tilted in opposite directions, and the
                    // second nudged down 5dp so the pair looks tossed.
                    Row(verticalAlignment = Alignment.Top) {
                        DieFace(5, size = 34.dp, modifier = Modifier.rotate(-12f))
                        Spacer(Modifier.width(8.dp))
                        DieFace(1, size = 34.dp, modifier = Modifier.rotate(10f).offset(y = 5.dp))
                    }
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets the text column take the space left between the fixed 96dp
                // preview and the trailing arrow.
                Column(Modifier.weight(1f)) {
                    Text("侨骰子", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "聚会骰钟 · 1-10 颗骰子 · 摇一摇",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Color(0xFFCCCCCC),
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Casino,
                    contentDescription = null,
                    tint = lorveroRed,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "更多小游戏筹备中，敬请期待",
                    fontSize = 13.sp,
                    color = Color.Gray,
                )
            }
        }
    }
}

/**
 * 侨骰子：摇手机随机掷 1-10 颗骰子，支持开盖/合盖与锁定。
 *
 * - 点骰钟 = 摇一次；开盖时点骰钟则合盖
 * - 颗数 1-10 可减/加；锁定开启后不能摇
 * - 摇手机：监听加速度计，超阈值触发，带防抖
 */
@Composable
fun DiceCupScreen(onBack: () -> Unit) {
    val context = LocalContext.current

    // 骰子状态
    var rollCount by remember { mutableIntStateOf(5) }
    // Starts with 5 random points to match rollCount's initial 5. values, scatter and rollCount
    // are kept the same length by setCount and attemptRoll, and DiceGrid relies on this.
    var values by remember { mutableStateOf(List(5) { Random.nextInt(1, 7) }) }
    // Each die's scatter seed drives both its offset and its rotation in DiceGrid. Replacing it on
    // every roll makes the layout look freshly thrown.
    var scatter by remember { mutableStateOf(List(5) { Random.nextFloat() }) } // 散点 0..1
    var revealed by remember { mutableStateOf(false) } // false=骰钟合上，true=看到点数
    var locked by remember { mutableStateOf(false) } // 禁止摇一摇
    // Only ever increases. Each change restarts the wobble LaunchedEffect, and 0 means no roll has
    // happened yet.
    var rollTick by remember { mutableIntStateOf(0) } // 摇骰动画计数

    // Gates every way of rolling. Shaking and the roll button only work with the cup closed and
    // unlocked, so a roll never changes points that are currently shown.
    val listening = !revealed && !locked

    // 调整颗数，保留已有点数与散点，新增的随机生成
    fun setCount(requested: Int) {
        // Out-of-range requests are clamped, so "−" at 1 stays at 1 and "＋" at 10 stays at 10. The
        // lists are still rebuilt in that case, but with their values unchanged.
        val c = requested.coerceIn(1, 10)
        rollCount = c
        // Index-wise copy. For example, going from 5 to 6 keeps the first five points and draws
        // one new 1..6 value; going from 5 to 4 drops the last one.
        values = List(c) { values.getOrNull(it) ?: Random.nextInt(1, 7) }
        scatter = List(c) { scatter.getOrNull(it) ?: Random.nextFloat() }
    }

    // 监听摇一摇（加速度计）
    DisposableEffect(listening, rollCount) {
        // The effect is keyed on listening and rollCount, so the listener below captures their
        // current values. When either changes, the old listener is unregistered and a new one is
        // registered, which also resets lastRollAt to 0.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Local to this registration: the debounce only spans events delivered to this listener
        // instance.
        var lastRollAt = 0L
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Early return for events that arrive while rolling is not allowed.
                if (!listening) return
                // Takes the largest of the three axis readings, with 0 for any missing component.
                // A roll fires only when that largest signed value is above 11.7.
                if (maxOf(event.values.getOrNull(0) ?: 0f, event.values.getOrNull(1) ?: 0f, event.values.getOrNull(2) ?: 0f)
                    > 11.7f
                ) {
                    val now = System.currentTimeMillis()
                    // Accepts at most one roll per 550ms, because one physical shake produces many
                    // readings above the threshold in quick succession.
                    if (now - lastRollAt > 550) { // 防抖
                        lastRollAt = now
                        // allowed is true here because the listening check above has already
                        // passed. The setters write into this composable's state, so the UI
                        // recomposes with the new dice.
                        attemptRoll(
                            allowed = true,
                            rollCount = rollCount,
                            setValues = { values = it },
                            setScatter = { scatter = it },
                            tickBump = { rollTick = rollTick + 1 },
                            context = context,
                        )
                    }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // On devices without an accelerometer, getDefaultSensor returns null and nothing is
        // registered, so shaking simply does nothing.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // Unregistering here pairs with every registration, including re-registrations caused by
        // key changes and leaving the screen.
        onDispose { sensorManager.unregisterListener(listener) }
    }

    // 摇骰钟微摆
    val rollAnim = remember { Animatable(0f) }
    // A new rollTick cancels any running wobble and starts it again from the current angle. The
    // rollTick > 0 guard skips the very first composition.
    LaunchedEffect(rollTick) {
        if (rollTick > 0) {
            // The value is a rotation in degrees applied to the cup. It swings between shrinking
            // alternate angles and settles back at 0 after 450ms.
            rollAnim.animateTo(
                0f,
                keyframes {
                    durationMillis = 450
                    (-7f) at 60
                    6f at 150
                    (-4f) at 250
                    3f at 340
                    0f at 450
                },
            )
        }
    }
    val shake = rollAnim.value

    GamePage(
        title = "侨骰子",
        onBack = onBack,
        background = Color(0xFF17202F),
        titleColor = Color.White,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(18.dp))
            Text(
                text = when {
                    // The total comes first, so an open cup shows the sum even when locked. For
                    // example, points 3, 6 and 1 show a total of 10.
                    revealed -> "合计 ${values.sum()} 点"
                    locked -> "已锁定"
                    else -> "点骰钟或摇手机"
                },
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(14.dp))

            // 骰钟
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .aspectRatio(0.85f)
                    .rotate(shake)
                    .clip(RoundedCornerShape(26.dp))
                    .background(
                        Brush.linearGradient(listOf(Color(0xFF2C3F5C), Color(0xFF1B2740))),
                    )
                    .clickable {
                        // An open cup is closed without rolling. On the else path revealed is
                        // false, so allowed reduces to !locked.
                        if (revealed) revealed = false else
                            attemptRoll(
                                allowed = listening,
                                rollCount = rollCount,
                                setValues = { values = it },
                                setScatter = { scatter = it },
                                tickBump = { rollTick++ },
                                context = context,
                            )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While closed, only the count is shown. The rolled points stay hidden until the
                // cup is opened.
                if (revealed) {
                    DiceGrid(values, scatter = scatter)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Filled.Casino,
                            contentDescription = null,
                            tint = Color.White.copy(alpha = 0.85f),
                            modifier = Modifier.size(56.dp),
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "${rollCount} 颗骰子",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 15.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            // 按钮行
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GameButton(
                    label = if (revealed) "合盖" else "开盖",
                    filled = false,
                    onClick = { revealed = !revealed },
                )
                GameButton(
                    label = "摇！",
                    filled = true,
                    enabled = listening,
                    onClick = {
                        attemptRoll(
                            allowed = listening,
                            rollCount = rollCount,
                            setValues = { values = it },
                            setScatter = { scatter = it },
                            tickBump = { rollTick++ },
                            context = context,
                        )
                    },
                )
            }
            Spacer(Modifier.height(22.dp))
            // 步进 + 锁定
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Steppers work in every state, including while the cup is open. A new die then
                // shows at once with a random point.
                StepButton("−") {
                    setCount(rollCount - 1)
                }
                Text(
                    "$rollCount 颗",
                    modifier = Modifier.width(64.dp).wrapContentSize(Alignment.Center),
                    color = Color.White,
                    fontSize = 15.sp,
                )
                StepButton("＋") {
                    setCount(rollCount + 1)
                }
                Spacer(Modifier.width(26.dp))
                Icon(
                    imageVector = if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                    contentDescription = "锁定",
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.1f))
                        .clickable { locked = !locked }
                        .padding(9.dp),
                    tint = if (locked) lorveroRed else Color.White.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/** 短振动一次，失败时忽略 */
private fun vibrate(context: Context) {
    runCatching {
        // From Android 12 (S) the vibrator is taken from VibratorManager; older releases use the
        // deprecated VIBRATOR_SERVICE lookup.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                as VibratorManager
            mgr.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE)
                as Vibrator
        }
        // VibrationEffect is available from Android O. Both branches ask for a 120ms pulse, and
        // the first uses the device's default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    120L,
                    VibrationEffect.DEFAULT_AMPLITUDE,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(120L)
        }
    }
}

/**
 * Shared roll path for the shake, the cup tap and the roll button. Callers pass their own guard as
 * allowed, and nothing is changed or vibrated when it is false.
 */
private fun attemptRoll(
    allowed: Boolean,
    rollCount: Int,
    setValues: (List<Int>) -> Unit,
    setScatter: (List<Float>) -> Unit,
    tickBump: () -> Unit,
    context: Context,
) {
    if (!allowed) return
    // Every die is re-rolled, not just new ones, and both lists are built with rollCount entries
    // so they stay equal in length.
    setValues(List(rollCount) { Random.nextInt(1, 7) })
    setScatter(List(rollCount) { Random.nextFloat() })
    // Bumped after the new values are set, so the wobble animation and the state update belong to
    // the same roll.
    tickBump()
    vibrate(context)
}

/** 骰子阵列（打开骰钟看到） */
@Composable
private fun DiceGrid(
    values: List<Int>,
    scatter: List<Float>,
) {
    // 每行颗数：不超过 4 颗时每行 2 颗，否则每行 3 颗
    val perRow = if (values.size > 4) 3 else 2
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // chunked keeps the order. For example, 5 dice with perRow 3 give a row of 3 and a row of
        // 2, and 10 dice give rows of 3, 3, 3 and 1.
        values.chunked(perRow).forEachIndexed { rowIndex, rowValues ->
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                rowValues.forEachIndexed { idx, v ->
                    val absoluteIndex = rowIndex * perRow + idx
                    // Falls back to 0.5, the midpoint, which gives zero offset and zero rotation
                    // if scatter is ever shorter than values.
                    val seed = scatter.getOrElse(absoluteIndex) { 0.5f }
                    DieFace(
                        value = v, size = 52.dp,
                        modifier = Modifier
                            .offset { IntOffset(((seed - 0.5f) * 16f).roundToInt(), ((0.5f - seed) * 10f).roundToInt()) }
                            .rotate((seed - 0.5f) * 36f),
                    )
                }
            }
        }
    }
}

/** 单颗骰子绘制：1 或 4 为品牌红 */
@Composable
fun DieFace(
    value: Int,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Also used as the pip diameter in Dot. For example, 52dp dice get 10.4dp rounded corners and
    // 10.4dp pips.
    val cornerRadius = size / 5f
    val red = lorveroRed
    val dot = if (value == 1 || value == 4) red else Color(0xFF222222)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pips are placed with the nine Box alignments. Any value outside 1..5, including 0 or 7,
        // falls to the else branch and draws the six-pip face.
        when (value) {
            1 -> Dot(size, cornerRadius, dot, Alignment.Center)
            2 -> {
                Dot(size, cornerRadius, dot, Alignment.TopEnd)
                Dot(size, cornerRadius, dot, Alignment.BottomStart)
            }
            3 -> {
                Dot(size, cornerRadius, dot, Alignment.TopEnd)
                Dot(size, cornerRadius, dot, Alignment.Center)
                Dot(size, cornerRadius, dot, Alignment.BottomStart)
            }
            4 -> {
                Dot(size, cornerRadius, dot, Alignment.TopStart)
                Dot(size, cornerRadius, dot, Alignment.TopEnd)
                Dot(size, cornerRadius, dot, Alignment.BottomStart)
                Dot(size, cornerRadius, dot, Alignment.BottomEnd)
            }
            5 -> {
                Dot(size, cornerRadius, dot, Alignment.TopStart)
                Dot(size, cornerRadius, dot, Alignment.TopEnd)
                Dot(size, cornerRadius, dot, Alignment.Center)
                Dot(size, cornerRadius, dot, Alignment.BottomStart)
                Dot(size, cornerRadius, dot, Alignment.BottomEnd)
            }
            else -> {
                Dot(size, cornerRadius, dot, Alignment.TopStart)
                Dot(size, cornerRadius, dot, Alignment.TopEnd)
                Dot(size, cornerRadius, dot, Alignment.CenterStart)
                Dot(size, cornerRadius, dot, Alignment.CenterEnd)
                Dot(size, cornerRadius, dot, Alignment.BottomStart)
                Dot(size, cornerRadius, dot, Alignment.BottomEnd)
            }
        }
    }
}

/**
 * Declared on BoxScope so it can call align; it only works inside DieFace's Box.
 */
@Composable
private fun BoxScope.Dot(
    size: Dp,
    cornerRadius: Dp,
    color: Color,
    alignment: Alignment,
) {
    // The padding is applied before size, so each pip is inset by size/9 from the face edges it is
    // aligned to. For example, 52dp dice get about 5.8dp of inset.
    Box(
        modifier = Modifier
            .align(alignment)
            .padding(size / 9f)
            .size(cornerRadius)
            .background(color, CircleShape),
    )
}

@Composable
private fun GameButton(label: String, filled: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Order matters: a disabled button always gets the faint background, even if filled is true.
    val bg = when {
        !enabled -> Color.White.copy(alpha = 0.08f)
        filled -> lorveroRed
        else -> Color.White.copy(alpha = 0.14f)
    }
    Box(
        modifier = Modifier
            .width(120.dp)
            .height(44.dp)
            .clip(CircleShape)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (enabled) Color.White else Color.White.copy(alpha = 0.4f),
        )
    }
}

@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    // Fixed 38dp circle, the same size as the lock toggle, so the stepper row lines up.
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 19.sp,
            color = Color.White,
        )
    }
}
