/*
 * Renders a settings page where the user chooses one LearnStrictness level from a list of cards
 * and saves it. The selection lives in local Compose state, seeded from the raw `current` value.
 * The save button is active only when the pick's raw value differs from `current` and no save is
 * running. Saving gets an access token from Graph.auth and calls LearnService.strictnessSet in a
 * coroutine. It then either calls onSaved or shows the failure message. A new `current` passed in
 * by the caller reseeds the selection through the remember key.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * 发音判定标准设置页：选择档位后保存到服务端。
 */
@Composable
fun LearnStrictnessScreen(
    current: String,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    // Keyed on `current`, so the saved value that arrives after the first composition is selected.
    var picked by remember(current) { mutableStateOf(LearnStrictness.from(current)) }
    // True for the length of one save request; it disables the save button and swaps its label,
    // and both the success and failure branches reset it.
    var saving by remember { mutableStateOf(false) }
    // Holds the last failure message; while it is null or empty no error line is drawn.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LearnColor.page)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The back button is pinned to the start and the title is centred on its own within the
        // same 48dp box, so the title stays centred whatever the button's width.
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                // A null content description means accessibility services read nothing for this
                // icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            Text(
                "发音判定标准",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Column(Modifier.padding(20.dp)) {
            Text(
                "这道杠决定跟读读到多准才算「过关」——会同步影响练习里的达标判定和发音缺陷提醒。",
                fontSize = 14.sp,
                color = Color(0xFF999999)
            )
            Spacer(Modifier.height(20.dp))

            // Draws one card per enum entry, in declaration order. Tapping a card only changes
            // local state; nothing is sent until save.
            LearnStrictness.entries.forEach { level ->
                val selected = picked == level
                // Modifier order matters here. The bottom padding comes before clip, so the 10dp
                // gap between cards is neither white nor tappable. Clip comes before background,
                // so the fill is rounded. The inner padding comes after clickable, so the whole
                // card face is the tap target.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .border(
                            1.5.dp,
                            if (selected) LearnColor.brand else Color.Transparent,
                            RoundedCornerShape(12.dp)
                        )
                        .clickable { picked = level }
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // The selected row shows a filled brand-coloured dot; other rows draw an empty
                    // grey ring of the same 18dp size, so the labels line up either way.
                    if (selected) {
                        Icon(
                            Icons.Filled.Circle,
                            null,
                            modifier = Modifier.size(18.dp),
                            tint = LearnColor.brand
                        )
                    } else {
                        Box(
                            Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .border(1.5.dp, Color(0xFFCCCCCC), CircleShape)
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            level.label,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF1A1A1A)
                        )
                        Text(level.hint, fontSize = 12.sp, color = Color(0xFF999999))
                    }
                }
            }

            // isNullOrEmpty covers both the initial null and an exception whose message was empty.
            if (!errorText.isNullOrEmpty()) {
                Text(
                    errorText ?: "",
                    color = LearnColor.brand,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }

            Spacer(Modifier.height(10.dp))
            // If the user taps another level and then taps the original one again, picked.raw
            // equals `current` once more and the button goes back to disabled. It is also disabled
            // while a request is in flight, which blocks a second concurrent save.
            val canSave = picked.raw != current && !saving
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canSave) LearnColor.brand else Color(0xFFDDDDDD))
                    .clickable(enabled = canSave) {
                        // Set before the coroutine starts, so the next recomposition already shows
                        // the button disabled.
                        saving = true
                        scope.launch {
                            // runCatching sends both the missing-token case and any exception
                            // thrown by the request into the onFailure branch.
                            runCatching {
                                // A null token becomes an exception whose message asks the user to
                                // log in, and that message is shown as the error text.
                                val tk = Graph.auth.validAccessToken() ?: throw Exception("请先登录")
                                // On success onSaved is called with no argument. On failure the
                                // exception message becomes errorText, or a generic save-failed
                                // text when the message is null.
                                LearnService.strictnessSet(picked, tk)
                            }.onSuccess { saving = false; onSaved() }
                                .onFailure { saving = false; errorText = it.message ?: "保存失败" }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // While saving is true the label switches to an in-progress text.
                Text(
                    if (saving) "保存中…" else "保存",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
