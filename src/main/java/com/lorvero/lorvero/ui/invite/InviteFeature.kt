/*
 * Shows the invite-rewards page and carries out its actions. InviteScreen loads the user's invite
 * info and application status in an effect keyed on reloadKey. Binding a friend's code and
 * submitting a partner application run as coroutines that end by bumping reloadKey, so the page
 * refetches afterwards. Every user-facing message goes through the toast state: any code can set
 * it, and one effect shows it once and clears it. Each network call first needs a valid access
 * token; the load path sends the user to login when there is none. The composable lambdas in the
 * singleton object are created once and reused on every recomposition.
 */
package com.lorvero.lorvero.ui.invite

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.theme.LorveroRed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shared, stateless composable content used by the invite screens. */
object ComposableSingletonsInviteFeature {
    /**
     * The content description gives screen readers the back label, and the tint stays black
     * whatever the theme.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.Black)
    }

    /**
     * Example code shown centred in the empty code field.
     */
    val codePlaceholder: @Composable () -> Unit = {
        Text("如 Q1G", textAlign = TextAlign.Center)
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot.
     */
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("确认", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Gray 14 sp label; like confirmLabel, its RowScope receiver lets it serve directly as a
     * button's content slot.
     */
    val noInviteCodeLabel: @Composable RowScope.() -> Unit = {
        Text("没有邀请码", color = Color.Gray, fontSize = 14.sp)
    }
}

/** 手填邀请码绑定：提示结果并触发重新加载。 */
private suspend fun bindInviteCode(
    bindCode: MutableState<String>,
    toast: MutableState<String?>,
    reloadKey: MutableIntState,
) {
    // Without a token nothing is shown and reloadKey stays unchanged.
    val token = Graph.auth.validAccessToken() ?: return
    // The device id goes to bind along with the trimmed code and the token.
    val deviceId = Graph.auth.deviceId
    // runCatching turns a thrown bind error into a failed result, so the coroutine goes on to show
    // a toast and bump reloadKey instead of ending early.
    val r = runCatching { InviteService.bind(bindCode.value.trim(), deviceId, token) }
    // On success the toast shows the text bind returns; on failure it shows the exception message
    // or the fixed fallback string.
    toast.value = r.getOrElse { it.message ?: "\u7ed1\u5b9a\u5931\u8d25" }
    // Bumped after both success and failure, so observers reload either way.
    reloadKey.intValue += 1
}

/** 记录一次邀请分享。 */
private suspend fun logInviteShare() {
    // Exceptions from logShare are not caught here and reach the caller.
    InviteService.logShare()
}

/** 提交邀请申请：校验登录 → 提交 → 提示结果，稍候回调 onDone。 */
private suspend fun submitInviteApply(
    onDone: () -> Unit,
    submitting: MutableState<Boolean>,
    name: MutableState<String>,
    whatsapp: MutableState<String>,
    wechat: MutableState<String>,
    note: MutableState<String>,
    toast: MutableState<String?>,
) {
    // Without a token it returns before submitting is set, so no toast and no onDone.
    val token = Graph.auth.validAccessToken() ?: return
    // While this is true the submit button is disabled (its enabled check reads submitting), so
    // repeated taps can't start a second request.
    submitting.value = true
    val r = runCatching {
        InviteService.apply(
            name = name.value.trim(),
            whatsapp = whatsapp.value.trim(),
            wechat = wechat.value.trim(),
            note = note.value.trim(),
            token = token,
        )
    }
    // On success the toast shows the text apply returns; on failure, the exception message or a
    // fixed fallback.
    val msg = r.getOrElse { it.message ?: "\u63d0\u4ea4\u5931\u8d25" }
    // The toast is set before submitting is cleared, so the message is queued while the button is
    // still disabled.
    toast.value = msg
    // This line is reached on success and on failure alike, because runCatching keeps exceptions
    // from escaping, so the button always comes back.
    submitting.value = false
    // Runs after success and failure alike; the 900 ms pause keeps the toast visible first.
    delay(900); onDone()
}

/** 分转成 R$ 金额文字。 */
private fun cashText(cents: Int): String = "R$ " + "%.2f".format(cents / 100.0).replace('.', ',')

/**
 * 邀请有奖：我的邀请码与链接、奖励规则、邀请统计、分享，
 * 可绑定时手填好友邀请码，非代理可提交合伙人申请。
 */
@Composable
fun InviteScreen(onBack: () -> Unit, onNeedLogin: () -> Unit) {
    // The context serves both the Toast and the clipboard and share intents below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet; after a later reload fails, the last loaded value is
    // kept.
    val info = remember { mutableStateOf<InviteInfo?>(null) }
    // This flag chooses between the spinner and the retry button while info is null.
    val failed = remember { mutableStateOf(false) }
    // Each increment restarts the load effect. The retry button, the bind call and the finished
    // application all bump it.
    val reloadKey = remember { mutableIntStateOf(0) }
    // A one-shot message slot. The toast effect shows the text and resets it to null.
    val toast = remember { mutableStateOf<String?>(null) }
    val bindCode = remember { mutableStateOf("") }
    val applyOpen = remember { mutableStateOf(false) }
    // Holds the status text from myApplication; it becomes null whenever that call fails.
    val applyStatus = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // The application form fields use remember, so they keep their text only while this screen
    // stays in composition.
    val name = remember { mutableStateOf("") }
    val whatsapp = remember { mutableStateOf("") }
    val wechat = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }

    // A new key cancels any load still running and starts a fresh one. myCode runs first, then
    // myApplication, whatever the first result was.
    LaunchedEffect(reloadKey.intValue) {
        // 未登录：请求重新登录（登录后本页重新加载）。
        val token = Graph.auth.validAccessToken() ?: run { failed.value = true; onNeedLogin(); return@LaunchedEffect }
        // On failure info is not cleared, so data from an earlier load stays on screen.
        runCatching { InviteService.myCode(token) }
            .onSuccess { info.value = it; failed.value = false }
            .onFailure { failed.value = true }
        // This call runs even when myCode failed, and its result replaces the previous status.
        applyStatus.value = runCatching { InviteService.myApplication(token) }.getOrNull()
    }
    // Clearing the slot right after showing means the same text set again is still a change from
    // null, so it shows again.
    LaunchedEffect(toast.value) {
        toast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); toast.value = null }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsInviteFeature.backIcon)
            Text("邀请有奖", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // The local copy lets the null check smart-cast for the rest of the lambda.
        val inf = info.value
        if (inf == null) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // Retry only bumps reloadKey; the effect then does the actual reload.
                if (failed.value) TextButton(onClick = { reloadKey.intValue += 1 }) { Text("加载失败，点击重试", color = Color.Gray) }
                else CircularProgressIndicator(color = LorveroRed)
            }
            // Returns from the outer Column lambda, so none of the cards are composed until info
            // exists.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InviteCard {
                Text("我的邀请码", color = Color.Gray, fontSize = 13.sp)
                Text(inf.code, color = LorveroRed, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // The link line is left out when the URL is empty.
                if (inf.inviteUrl.isNotEmpty()) Text(inf.inviteUrl, color = Color(0xFF666666), fontSize = 12.sp)
                // Cash and points are each optional. For example, rewardCashCents 500 with no
                // points gives ["R$ 5,00"], and both present are joined with " + ". When neither
                // is present, the rule sentence is skipped.
                val rewards = listOfNotNull(inf.rewardCashCents?.let { cashText(it) }, inf.rewardPoints?.let { "$it 侨分" })
                if (rewards.isNotEmpty()) {
                    Text(
                        "好友注册后 ${inf.windowDays} 天内活跃满 ${inf.activeDaysNeed} 天，你可获得 ${rewards.joinToString(" + ")}",
                        fontSize = 13.sp,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // If the clipboard service lookup returns null, setPrimaryClip is skipped.
                    OutlinedButton(onClick = {
                        val clipboard = context.getSystemService(android.content.ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("invite_code", inf.code))
                        toast.value = "已复制邀请码"
                    }) { Text("复制邀请码") }
                    // The share is logged in its own coroutine, so the chooser opens without
                    // waiting for it.
                    Button(
                        onClick = {
                            scope.launch { logInviteShare() }
                            val text = "我在用侨聚通，填我的邀请码 ${inf.code} 一起来：${inf.inviteUrl}"
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                                // non-Activity context. runCatching absorbs a failure to start the
                                // chooser.
                                context.startActivity(Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享",
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                    ) { Text("分享邀请") }
                }
            }
            InviteCard {
                Text("邀请统计", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    InviteStat("累计邀请", inf.statTotal)
                    InviteStat("已达标", inf.statQualified)
                    InviteStat("待达标", inf.statPending)
                }
                // These lines show the raw share count, click count and unique visitor count from
                // the loaded info.
                Text("分享 ${inf.shareCount} 次 · 点击 ${inf.clickPv} 次 · 访客 ${inf.clickUv} 人", color = Color.Gray, fontSize = 12.sp)
            }
            // This card appears only when the server returned a binding status.
            inf.myBindingStatus?.let { st ->
                InviteCard { Text("我的邀请人绑定：$st", fontSize = 14.sp) }
            }
            // The bind card appears only while canBind is true. The reload after a bind refreshes
            // this flag.
            if (inf.canBind) {
                InviteCard {
                    Text("填写好友邀请码", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = bindCode.value,
                        onValueChange = { bindCode.value = it },
                        placeholder = ComposableSingletonsInviteFeature.codePlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The code is trimmed inside bindInviteCode, and the reload that follows
                    // refreshes canBind and the binding status.
                    Button(
                        onClick = { scope.launch { bindInviteCode(bindCode, toast, reloadKey) } },
                        colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsInviteFeature.confirmLabel,
                    )
                }
            }
            // Agents never see the application card.
            if (!inf.isAgent) {
                InviteCard {
                    Text("申请成为推广合伙人", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    applyStatus.value?.let { Text("申请状态：$it", color = Color.Gray, fontSize = 13.sp) }
                    // Until "填写申请" is tapped, only the button shows; after that, the form replaces
                    // it.
                    if (!applyOpen.value) {
                        OutlinedButton(onClick = { applyOpen.value = true }, modifier = Modifier.fillMaxWidth()) { Text("填写申请") }
                    } else {
                        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true)
                        OutlinedTextField(whatsapp.value, { whatsapp.value = it }, Modifier.fillMaxWidth(), label = { Text("WhatsApp") }, singleLine = true)
                        OutlinedTextField(wechat.value, { wechat.value = it }, Modifier.fillMaxWidth(), label = { Text("微信") }, singleLine = true)
                        // The note field is the only one without singleLine, so it can span
                        // several lines.
                        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("备注") })
                        Button(
                            onClick = {
                                scope.launch {
                                    // onDone runs after the 900 ms pause. It collapses the form
                                    // and bumps reloadKey so the status line refreshes; the field
                                    // values are kept.
                                    submitInviteApply({ applyOpen.value = false; reloadKey.intValue += 1 }, submitting, name, whatsapp, wechat, note, toast)
                                }
                            },
                            enabled = !submitting.value && name.value.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("提交申请") }
                    }
                }
            }
            // The bottom spacer keeps the last card clear of the scroll end.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * A white card with 14 dp rounded corners and 16 dp inner padding, spacing its children 8 dp
 * apart.
 */
@Composable
private fun InviteCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Shows the number in large bold text above a small gray label.
 */
@Composable
private fun InviteStat(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.Gray, fontSize = 12.sp)
    }
}
