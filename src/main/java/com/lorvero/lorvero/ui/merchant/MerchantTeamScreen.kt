/*
 * Renders a merchant's staff management page and drives three server calls through Compose state.
 * Loading is keyed on reloadTick: the effect fetches the team list on first composition and again
 * whenever a successful removal increments the tick. Invite generation and member removal run in
 * coroutines from the screen's scope. Each receives the state holders it must update, so the
 * screen simply redraws from team, code, shareText and errorText. The generating flag is set
 * before launching and cleared only by generateTeamInvite, which stops a second tap from starting
 * a parallel request.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.publish.FormInput
import kotlinx.coroutines.launch

/**
 * Accent used for the invite button, the share link, error text and the remove confirmation.
 */
private val TeamAccent = Color(0xFFE05A25)

/** Staff management: the owner and staff list, invite codes to share, and removing a member. */
@Composable
fun MerchantTeamScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first successful fetch; while it is null the member card is not drawn
    // at all.
    val team = remember { mutableStateOf<TeamList?>(null) }
    // Incrementing this value restarts the LaunchedEffect below and so reloads the list.
    val reloadTick = remember { mutableIntStateOf(0) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val generating = remember { mutableStateOf(false) }
    val position = remember { mutableStateOf("") }
    val code = remember { mutableStateOf<String?>(null) }
    val shareText = remember { mutableStateOf<String?>(null) }
    // Member awaiting confirmation; a non-null value shows the removal dialog.
    val removing = remember { mutableStateOf<TeamMember?>(null) }
    LaunchedEffect(reloadTick.intValue) {
        // Without a valid token the effect ends quietly, leaving team null and showing no error.
        val token = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        runCatching { MerchantShopApi.teamList(token) }
            .onSuccess { team.value = it }
            .onFailure { errorText.value = it.message }
    }
    FullScreenPage(title = "团队成员", onBack = onDismiss, background = Color(0xFFF5F5F5)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            team.value?.let { t ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) {
                    // The count covers staff only, not the owner; e.g. 2 staff with a limit of 5
                    // shows "成员 2/5".
                    Text("成员 ${t.staff.size}/${t.staffLimit}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Passing null as onRemove hides the remove action, so the owner can never be
                    // removed from this screen.
                    MemberRow(t.owner, "店主", null)
                    t.staff.forEach { m -> MemberRow(m, m.position ?: "员工") { removing.value = m } }
                }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("邀请员工", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                FormInput(position.value, { position.value = it }, placeholder = "职位（选填）")
                Text(
                    if (generating.value) "生成中…" else "生成邀请码",
                    color = Color.White, fontSize = 15.sp,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(TeamAccent).clickable {
                        // Ignores taps while a request is in flight; the flag is set synchronously
                        // here, before the coroutine starts.
                        if (generating.value) return@clickable
                        generating.value = true
                        // Clears the previous error so a stale message doesn't sit beside a new
                        // result.
                        errorText.value = null
                        scope.launch { generateTeamInvite(generating, position, code, shareText, errorText) }
                    }.padding(horizontal = 20.dp, vertical = 9.dp),
                )
                code.value?.let { c ->
                    Text("邀请码：$c", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("分享给员工", color = TeamAccent, fontSize = 14.sp, modifier = Modifier.clickable {
                        // Shares the server-supplied text when present, falling back to the bare
                        // code.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText.value ?: c)
                        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from whatever Context
                        // LocalContext supplies.
                        context.startActivity(Intent.createChooser(send, "分享邀请码").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    })
                }
            }
            // A failure whose exception has no message leaves this null, so nothing is shown.
            errorText.value?.let { Text(it, color = TeamAccent, fontSize = 13.sp) }
        }
    }
    // The dialog closes before the removal request runs; the list refreshes only after that
    // request succeeds.
    removing.value?.let { m ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch { removeTeamMember(m, reloadTick, errorText) }
                }) { Text("移除", color = TeamAccent) }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("取消") } },
            title = { Text("移除成员") },
            text = { Text("确定把「${m.nickname}」移出团队？") },
        )
    }
}

@Composable
private fun MemberRow(member: TeamMember, role: String, onRemove: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(member.avatarUrl, null, modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFEEEEEE)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(member.nickname, fontSize = 14.sp)
            // Appends the join time when known, e.g. role "员工" with a joinedAt value gives "员工 · "
            // plus that value; a null joinedAt leaves just the role.
            Text(role + (member.joinedAt?.let { " · $it" } ?: ""), color = Color.Gray, fontSize = 12.sp)
        }
        if (onRemove != null) Text("移除", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onRemove))
    }
}

private suspend fun generateTeamInvite(
    generating: MutableState<Boolean>, position: MutableState<String>,
    code: MutableState<String?>, shareText: MutableState<String?>, errorText: MutableState<String?>,
) {
    // Clear the flag on this early return too, or generating stays true.
    val access = Graph.auth.validAccessToken() ?: run { generating.value = false; return }
    // The result is destructured into the join code and share text, so both update together on
    // success.
    runCatching { MerchantShopApi.teamInvite(position.value.trim(), access) }
        .onSuccess { (joinCode, text) -> code.value = joinCode; shareText.value = text }
        .onFailure { errorText.value = it.message ?: "生成失败，请重试" }
    // Runs after success or failure, because runCatching catches whatever teamInvite throws.
    generating.value = false
}

private suspend fun removeTeamMember(member: TeamMember, reloadTick: MutableIntState, errorText: MutableState<String?>) {
    // Without a valid token this returns silently, leaving errorText and reloadTick untouched.
    val token = Graph.auth.validAccessToken() ?: return
    // Success bumps reloadTick, which re-runs the screen's loading effect and fetches the list
    // without the removed member.
    runCatching { MerchantShopApi.teamRemove(member.userId, token) }
        .onSuccess { reloadTick.intValue++ }
        .onFailure { errorText.value = it.message }
}
