/*
 * Lets a user join a merchant team with two taps on one button: the first looks up the invite for
 * the entered code, and the second joins. Which step a tap performs depends on whether info is
 * set. Editing the code clears info and sends the user back to the lookup step. A successful join
 * stores the shop name, after which the form is replaced by a confirmation line.
 */
package com.lorvero.lorvero.ui.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.publish.FormInput
import kotlinx.coroutines.launch

/** Join a merchant's team with an invite code: look the invite up, then join. */
@Composable
fun TeamJoinScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val info = remember { mutableStateOf<TeamInviteInfo?>(null) }
    val joining = remember { mutableStateOf(false) }
    // Name returned by teamJoin; a non-null value switches the screen to the joined state.
    val joinedShop = remember { mutableStateOf<String?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    FullScreenPage(title = "加入商家团队", onBack = onBack, background = Color(0xFFF5F5F5)) {
        Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val joined = joinedShop.value
            // Once joined, return@Column ends the column early, so the input, button and error
            // text are not drawn.
            if (joined != null) {
                Text("已加入「$joined」", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                return@Column
            }
            // Clearing info here stops a lookup result from being confirmed for a different code.
            FormInput(code.value, { code.value = it; info.value = null }, placeholder = "输入邀请码")
            info.value?.let { i ->
                Text("「${i.merchantName}」邀请你加入" + (i.position?.let { "，职位：$it" } ?: ""), fontSize = 14.sp)
            }
            // Label by state: a join in flight wins, then "查看邀请" until a lookup succeeds,
            // otherwise "确认加入".
            Text(
                when { joining.value -> "加入中…"; info.value == null -> "查看邀请"; else -> "确认加入" },
                color = Color.White, fontSize = 15.sp,
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xFFE05A25)).clickable {
                    // Blank codes and taps during a join are ignored.
                    if (joining.value || code.value.isBlank()) return@clickable
                    errorText.value = null
                    if (info.value == null) {
                        scope.launch {
                            // A missing token ends the lookup silently, with no error shown.
                            val token = Graph.auth.validAccessToken() ?: return@launch
                            // Trimmed so surrounding whitespace doesn't change the code sent.
                            runCatching { MerchantShopApi.teamInviteInfo(code.value.trim(), token) }
                                .onSuccess { info.value = it }
                                .onFailure { errorText.value = it.message }
                        }
                    } else {
                        // Set before launching so a quick second tap hits the guard above.
                        joining.value = true
                        scope.launch { joinTeam(joining, code, joinedShop, errorText) }
                    }
                }.padding(horizontal = 20.dp, vertical = 9.dp),
            )
            errorText.value?.let { Text(it, color = Color(0xFFE05A25), fontSize = 13.sp) }
        }
    }
}

private suspend fun joinTeam(
    joining: MutableState<Boolean>, code: MutableState<String>,
    joinedShop: MutableState<String?>, errorText: MutableState<String?>,
) {
    // Clear the flag on this early return too, or joining stays true.
    val access = Graph.auth.validAccessToken() ?: run { joining.value = false; return }
    // The code is trimmed, matching the invite lookup.
    runCatching { MerchantShopApi.teamJoin(code.value.trim(), access) }
        .onSuccess { joinedShop.value = it }
        .onFailure { errorText.value = it.message ?: "加入失败，请重试" }
    // Reached after success or failure, since runCatching catches whatever teamJoin throws.
    joining.value = false
}
