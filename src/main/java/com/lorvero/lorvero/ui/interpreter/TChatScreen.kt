/*
 * Runs the translation chat screen and the sends it starts. Typed text, staged attachments and
 * recorded voice each go into the shared messages list first as a placeholder with a negative id.
 * Each is then posted through TChatService, and accept swaps the placeholder for the server
 * message and saves that message's conversation id under KEY_LAST. Every send reads conversationId
 * and forceNewConversation at call time to pick the target conversation; accept, the
 * new-conversation button and deleting the open conversation change them. List rows open a
 * conversation or pass pin, rename or delete to small action classes, which call convUpdate and
 * then reload the list. Voice bubbles play through one shared replayer, which loads audio from the
 * local cache or the server, and a gesture handler turns drags on the progress bar into seeks.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ShareRouteStore
import com.lorvero.lorvero.ui.theme.LorveroRed
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Brand colours the active mic button, the voice progress fill, the last-opened badge and the
 * delete entries.
 */
private val Brand = LorveroRed
/**
 * Screen background, behind the white header-less message list and the white input bar.
 */
private val TChatBg = Color(0xFFF5F6F8)

/**
 * 翻译聊天：发中文出葡语、发葡语出中文；文字、按住说话、照片、拍照、文件（如 WhatsApp 语音），
 * 从别的 App 分享进来的文件也落到这里；可翻历史、要回复建议，对话可重命名、置顶、删除。
 */
@Composable
fun TChatScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This file stores only one value in these preferences: the last opened conversation id, under
    // KEY_LAST. remember keeps the same handle across recompositions.
    val prefs = remember { context.getSharedPreferences("tchat", Context.MODE_PRIVATE) }
    // The UI, the senders, the loaders and the bubbles all share this one list. Placeholders use
    // negative ids and accept replaces them in place, so item keys stay unique.
    val messages = remember { mutableStateListOf<TChatService.Message>() }
    // 0 means no conversation has been chosen yet. accept overwrites it with the conversation id
    // of each server reply.
    val conversationId = remember { mutableStateOf(0) }
    // The new-conversation button and deleting the open conversation set this to true. Every send
    // passes it along until accept clears it after a successful reply.
    val forceNewConversation = remember { mutableStateOf(false) }
    val initialScrollDone = remember { mutableStateOf(false) }
    // Shows or hides the "older messages" item at the top of the list. The new-conversation button
    // and deleting the open conversation both set it to false.
    val canLoadMore = remember { mutableStateOf(false) }
    // Attachments wait here until the send button is pressed. sendTyped copies the list and then
    // clears it before any upload starts.
    val pending = remember { mutableStateListOf<PendingAttachment>() }
    val errorText = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Stays null until the first quota fetch succeeds, and the quota line under the header is
    // hidden while it is null.
    val usage = remember { mutableStateOf<TChatService.Usage?>(null) }
    // Counter for placeholder ids. It only increases, so placeholders get -1, -2, -3 and so on.
    val localIdSeed = remember { mutableStateOf(0) }
    val convs = remember { mutableStateOf<List<TChatService.ConvRow>>(emptyList()) }
    val renameText = remember { mutableStateOf("") }
    // Both get the composition scope. The DisposableEffect below stops them when the screen leaves
    // composition.
    val recorder = remember { TChatRecorder(scope) }
    val replayer = remember { InterpReplayer(scope) }
    val recCancelArmed = remember { mutableStateOf(false) }
    // null while access is being checked and false once access is denied or the check fails. Only
    // false hides the chat, so the normal chat UI also shows while the value is still null.
    val enabled = remember { mutableStateOf<Boolean?>(null) }
    val showConvs = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    // Computed once, at first composition. After that it changes only when the cache label in the
    // header is tapped.
    val cacheLabel = remember { mutableStateOf(TChatMediaStore.sizeLabel(TChatMediaStore.stats(context).totalBytes)) }
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) errorText.value = "需要麦克风权限才能发语音"
    }
    // The photo picker is capped at nine images per pick.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        scope.launch { PhotoAttachmentLoader(uris, pending, context).load() }
    }
    // GetContent returns null when the user cancels, and then nothing is staged.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { FileAttachmentLoader(context, uri, pending, errorText).load() }
    }
    // The TakePicture callback only receives a success flag, so the target uri is kept here. The
    // camera button sets it just before launching.
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = captureUri.value
        if (ok && uri != null) takePictureCapture(context, uri, pending)
    }

    // Runs once when the screen enters composition. The steps run in a fixed order: hook up
    // auto-stop, check access, stop early if not enabled, then load usage, the conversation list
    // and the history.
    LaunchedEffect(Unit) {
        // Bytes the recorder hands to onAutoStop go through the same sendRecordedVoice path, with
        // the same placeholder and state.
        recorder.onAutoStop = { pcm ->
            sendRecordedVoice(scope, localIdSeed, conversationId, forceNewConversation, messages, prefs, sending, errorText, context, usage, pcm)
        }
        val token = Graph.auth.validAccessToken()
        // Any exception from the access check counts as not enabled.
        enabled.value = runCatching { TChatService.access(token) }.getOrDefault(false)
        // Returning here skips usage, the conversation list and the history, so a user without
        // access never triggers those requests.
        if (enabled.value != true) return@LaunchedEffect
        // If the usage request fails, usage stays null and the quota line stays hidden.
        usage.value = runCatching { TChatService.usage(token) }.getOrNull()
        ConversationsLoader(convs).load()
        // Reopens the last conversation; a file shared from another app is staged in it.
        val row = TChatService.ConvRow(prefs.getInt(KEY_LAST, 0), "", "", 0)
        // A file shared from another app takes the HistoryLoader path, which also receives pending
        // and errorText. Otherwise only the history is loaded.
        val shared = ShareRouteStore.pendingFile.value
        if (shared != null) {
            // consume is called right after reading the value and before the history load
            // suspends.
            ShareRouteStore.consume()
            HistoryLoader(shared, row, messages, conversationId, forceNewConversation, initialScrollDone, canLoadMore, pending, errorText).load()
        } else {
            loadInitialHistory(row, messages, conversationId, forceNewConversation, initialScrollDone, canLoadMore)
        }
    }
    // Keyed on the last message's id, so it reruns when a message is appended or the tail
    // placeholder is replaced. When the load-more item sits at index 0, index messages.size is the
    // last message: 5 messages take indices 1 to 5.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) { listState.scrollToItem(messages.size); initialScrollDone.value = true }
    }
    // On leaving composition, playback stops and the recorder is stopped with true.
    DisposableEffect(Unit) { onDispose { replayer.stop(); recorder.stop(true) } }

    // Sends every staged attachment in order and then the typed text. A failure removes only that
    // item's placeholder and shows the error; the items after it are still sent.
    fun sendTyped() {
        val text = input.value.trim()
        val atts = pending.toList()
        // Nothing is sent when both the text and the attachments are empty, or while another send
        // is running.
        if ((text.isEmpty() && atts.isEmpty()) || sending.value) return
        // The input and the attachments are cleared before any network call, so the user can keep
        // typing. Only failed text is put back into the input box.
        input.value = ""; pending.clear(); errorText.value = ""
        sending.value = true
        scope.launch {
            val token = Graph.auth.validAccessToken()
            // Without a token, the send stops before any placeholder is added.
            if (token == null) { errorText.value = "请先登录"; sending.value = false; return@launch }
            for (a in atts) {
                // Image placeholders carry their bytes so the bubble can draw the image at once.
                // accept copies localImage onto the server message.
                val local = placeholder(localIdSeed, a.kind, a.filename, if (a.kind == "image") a.bytes else null)
                messages.add(local)
                // The cache key is the server id, and the extension is taken from the file name:
                // "voz.opus" gives "opus", and a name with no dot gives "bin".
                runCatching { sendTappedAttachment(a, conversationId, forceNewConversation, token) }
                    .onSuccess { m -> accept(messages, local, m, conversationId, forceNewConversation, prefs); TChatMediaStore.put(context, m.id, a.bytes, a.filename.substringAfterLast('.', "bin")) }
                    .onFailure { messages.remove(local); errorText.value = it.message ?: "发送失败" }
            }
            // The text goes after the attachments, so its request uses whatever conversation id
            // the attachment replies set through accept.
            if (text.isNotEmpty()) {
                val local = placeholder(localIdSeed, "text", text, null)
                messages.add(local)
                runCatching { sendTappedText(text, conversationId, forceNewConversation, token) }
                    .onSuccess { m -> accept(messages, local, m, conversationId, forceNewConversation, prefs) }
                    .onFailure { messages.remove(local); input.value = text; errorText.value = it.message ?: "发送失败" }
            }
            // A failed refresh keeps the old usage value instead of clearing it to null.
            usage.value = runCatching { TChatService.usage(token) }.getOrNull() ?: usage.value
            ConversationsLoader(convs).load()
            // The sending indicator stays on until every item has been sent and the quota and list
            // refreshes are done.
            sending.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(TChatBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(36.dp).clickable { onBack() }.padding(6.dp))
            Text("翻译聊天", fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            // Tapping the label clears the media cache and recomputes the size from fresh stats.
            Text("缓存 ${cacheLabel.value}", fontSize = 11.sp, color = Color.Gray, modifier = Modifier.clickable {
                TChatMediaStore.clear(context); cacheLabel.value = TChatMediaStore.sizeLabel(TChatMediaStore.stats(context).totalBytes)
            }.padding(6.dp))
            Icon(Icons.Filled.Add, "新对话", Modifier.size(36.dp).clickable {
                // Only local state is reset. The next send passes conversation id 0 with forceNew
                // true.
                messages.clear(); conversationId.value = 0; forceNewConversation.value = true; canLoadMore.value = false
            }.padding(6.dp))
            Icon(Icons.Filled.Menu, "对话列表", Modifier.size(36.dp).clickable { showConvs.value = !showConvs.value }.padding(6.dp))
        }
        usage.value?.let { u ->
            Text("今日 文字 ${u.text.used}/${u.text.limit} · 语音 ${u.voice.used}/${u.voice.limit} · 图片 ${u.image.used}/${u.image.limit} · 文件 ${u.file.used}/${u.file.limit}",
                fontSize = 11.sp, color = Color.Gray, modifier = Modifier.padding(horizontal = 12.dp))
        }
        // return@Column stops composing the rest of the column, so the list and the input bar are
        // hidden as well.
        if (enabled.value == false) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("翻译聊天暂未开通", color = Color.Gray) }
            return@Column
        }
        // The conversation list takes the same weighted slot as the message list. The two are
        // never shown together.
        if (showConvs.value) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
                // Rows are keyed by conversation id, so each row's menu and dialog state follows
                // its conversation when the list reorders.
                items(convs.value, key = { it.id }) { row -> ConvRowItem(row, prefs, messages, conversationId, forceNewConversation, canLoadMore, initialScrollDone, renameText, convs, scope, showConvs) }
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { awaitPointerEventScope { while (true) clearFocusOnTap(focusManager) } },
                state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This item comes first so it sits above the oldest message. It also shifts every
                // message index up by one.
                if (canLoadMore.value) item {
                    TextButton(onClick = { scope.launch { loadOlderHistory(messages, conversationId, canLoadMore) } }, modifier = Modifier.fillMaxWidth()) { Text("查看更早的消息") }
                }
                // The empty-state hint is a list item, so it appears only when no messages are
                // loaded.
                if (messages.isEmpty()) item(content = ComposableSingletonsTChatScreen.`lambda$-1937843090`)
                // Keyed by message id. Negative placeholder ids never clash with server ids, and
                // the key changes when accept swaps a placeholder for its server message.
                items(messages, key = { it.id }) { m -> TChatBubble(m, replayer, scope, messages, context) }
                // The progress row follows the last message and stays while any send, typed or
                // voice, holds the flag.
                if (sending.value) item(content = ComposableSingletonsTChatScreen.`lambda$1356068335`)
            }
        }
        if (errorText.value.isNotEmpty()) Text(errorText.value, color = Color(0xFFCF1322), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp))
        // Each chip removes its attachment when tapped. Iterating a toList copy keeps the loop
        // separate from those removals.
        if (pending.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            pending.toList().forEach { a ->
                Text("${a.filename} ${a.sizeLabel} ✕", fontSize = 12.sp, modifier = Modifier.background(Color.White, RoundedCornerShape(8.dp)).clickable { pending.remove(a) }.padding(8.dp))
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Image, "照片", Modifier.size(34.dp).clickable { pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }.padding(5.dp))
            Icon(Icons.Filled.PhotoCamera, "拍照", Modifier.size(34.dp).clickable {
                // Every capture reuses the same file in the cache directory, overwriting the
                // previous photo.
                val f = File(context.cacheDir, "tchat-camera.jpg")
                // The authority is the package name plus ".fileprovider" and must match the
                // FileProvider the app declares.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
                captureUri.value = uri
                takePicture.launch(uri)
            }.padding(5.dp))
            Icon(Icons.Filled.AttachFile, "文件", Modifier.size(34.dp).clickable { pickFile.launch("*/*") }.padding(5.dp))
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("中文或葡语") }, maxLines = 4)
            // The button's colour and the icon tint follow recorder.recording. The gesture handler
            // gets all the state the voice send path needs.
            Box(
                Modifier.padding(start = 6.dp).size(44.dp).background(if (recorder.recording) Brand else Color(0xFFEEEEEE), CircleShape)
                    .pointerInput(Unit, recordGestureHandler(context, micPermission, replayer, recorder, recCancelArmed, scope, localIdSeed, conversationId,
                        forceNewConversation, messages, prefs, sending, errorText, usage)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Mic, "按住说话", tint = if (recorder.recording) Color.White else Color.DarkGray) }
            // Disabled while sending, and sendTyped also refuses to start a second send.
            TextButton(onClick = { sendTyped() }, enabled = !sending.value) { Text("发送") }
        }
        // Under the input bar while recording, the hint shows either the release-to-cancel text,
        // when recCancelArmed is set, or the swipe hint with the elapsed seconds.
        if (recorder.recording) Text(if (recCancelArmed.value) "松开取消" else "上滑取消 · ${recorder.seconds}s", fontSize = 12.sp, color = Color.Gray,
            modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * Preference key for the conversation id saved by accept and by opening a row from the list.
 */
private const val KEY_LAST = "last_conversation"

/** 发送中的占位消息，id 为负以免与服务端 id 冲突。 */
private fun placeholder(seed: MutableState<Int>, kind: String, text: String, image: ByteArray?): TChatService.Message {
    seed.value += 1
    return TChatService.Message(-seed.value, kind, "", text, "", "", false, sending = true, localImage = image)
}

/** 服务端结果替换占位消息，记下所在对话。 */
private fun accept(
    messages: SnapshotStateList<TChatService.Message>, local: TChatService.Message, m: TChatService.Message,
    conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, prefs: SharedPreferences,
) {
    // Looks the placeholder up by equality. If it is gone, for example after the new-conversation
    // button cleared the list, the server message is appended instead.
    val i = messages.indexOf(local)
    if (i >= 0) messages[i] = m.copy(localImage = local.localImage) else messages.add(m)
    // The id comes from the server message, so a first send with id 0 switches to the conversation
    // the server assigned.
    conversationId.value = m.conversationId
    forceNewConversation.value = false
    // apply writes the preference in the background without blocking the UI thread.
    prefs.edit().putInt(KEY_LAST, m.conversationId).apply()
}

/** 录好的语音：先放占位，发出后换成带译文的消息，语音存进本地缓存，刷新用量。 */
internal fun sendRecordedVoice(
    scope: CoroutineScope,
    localIdSeed: MutableState<Int>,
    conversationId: MutableState<Int>,
    forceNewConversation: MutableState<Boolean>,
    messages: SnapshotStateList<TChatService.Message>,
    prefs: SharedPreferences,
    sending: MutableState<Boolean>,
    errorText: MutableState<String>,
    context: Context,
    usage: MutableState<TChatService.Usage?>,
    pcm: ByteArray,
) {
    // The placeholder is added at once, before the token is fetched, so the voice bubble appears
    // as soon as recording ends.
    val local = placeholder(localIdSeed, "voice", "", null)
    messages.add(local)
    // The earlier flag is kept so a voice send that overlaps a typed send does not turn the
    // indicator off too soon. If a typed send already set it, only sendTyped clears it.
    val wasSending = sending.value
    sending.value = true
    scope.launch {
        val token = Graph.auth.validAccessToken()
        runCatching { sendRecordedVoice(pcm, conversationId, forceNewConversation, token ?: "") }
            .onSuccess { m ->
                accept(messages, local, m, conversationId, forceNewConversation, prefs)
                // Recorded bytes are cached under the server id with extension "m4a", the same one
                // the bubble uses when it caches fetched audio.
                TChatMediaStore.put(context, m.id, pcm, "m4a")
                // Only a successful voice send refreshes the quota, and a failed refresh keeps the
                // old value.
                usage.value = runCatching { TChatService.usage(token) }.getOrNull() ?: usage.value
            }
            .onFailure { messages.remove(local); errorText.value = it.message ?: "发送失败" }
        if (!wasSending) sending.value = false
    }
}

/** 相机拍的照片：长边不超过 1600，JPEG q82，作为待发图片。 */
internal fun stageCaptured(pending: SnapshotStateList<PendingAttachment>, bytes: ByteArray) {
    // decodeByteArray returns null for bytes it cannot decode. Those bytes are then staged
    // unchanged as photo.jpg.
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    if (src == null) { pending.add(PendingAttachment("image", bytes, "photo.jpg", "image/jpeg")); return }
    // Caps the longer side at 1600 px. A 4000x3000 photo gives 1600/4000 = 0.4, or 1600x1200. A
    // 1200x900 photo gives min(1, 1.33) = 1 and keeps its size.
    val scale = minOf(1f, 1600f / maxOf(src.width, src.height))
    val scaled = if (scale < 1f) Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true) else src
    val out = ByteArrayOutputStream()
    // Every decodable photo is re-encoded at quality 82, including those already under 1600 px.
    scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
    pending.add(PendingAttachment("image", out.toByteArray(), "photo.jpg", "image/jpeg"))
}

/**
 * Keys are lowercase, and stageFilePath lowercases the extension before it looks anything up.
 */
private val VOICE_EXTS = mapOf("opus" to "audio/ogg", "ogg" to "audio/ogg", "m4a" to "audio/m4a", "mp3" to "audio/mpeg",
    "aac" to "audio/aac", "wav" to "audio/wav", "amr" to "audio/amr")
private val IMAGE_MIMES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp")
/**
 * 20 MiB, or 20,971,520 bytes. Files larger than that are rejected before they are read.
 */
private const val MAX_FILE_BYTES = 20 * 1024 * 1024

/** 把缓存目录里的文件（选的或分享进来的）按扩展名作为语音 / 图片 / 文件待发；读不了或太大时给出提示。 */
internal fun stageFilePath(pending: SnapshotStateList<PendingAttachment>, errorText: MutableState<String>, path: String) {
    val f = File(path)
    // A missing path or a directory is reported as a read failure.
    if (!f.isFile) { errorText.value = "文件读取失败"; return }
    if (f.length() > MAX_FILE_BYTES) { errorText.value = "文件过大（最大 20MB）"; return }
    // Any exception while reading also ends in the read-failure message, and nothing is staged.
    val bytes = runCatching { f.readBytes() }.getOrNull() ?: run { errorText.value = "文件读取失败"; return }
    // Removes one "tchat-share-" prefix and then one "tchat-pick-" prefix. "tchat-pick-voz.opus"
    // becomes "voz.opus".
    val name = f.name.removePrefix("tchat-share-").removePrefix("tchat-pick-")
    // Uses the text after the last dot, lowercased: "Photo.JPG" gives "jpg", and a name without a
    // dot gives "".
    val ext = name.substringAfterLast('.', "").lowercase()
    // Audio extensions are checked before image extensions. Anything else is sent as a file, with
    // a MIME type for pdf, txt or docx and octet-stream otherwise.
    val att = when {
        ext in VOICE_EXTS -> PendingAttachment("voice", bytes, name, VOICE_EXTS.getValue(ext))
        ext in IMAGE_MIMES -> PendingAttachment("image", bytes, name, IMAGE_MIMES.getValue(ext))
        else -> PendingAttachment("file", bytes, name, when (ext) {
            "pdf" -> "application/pdf"; "txt" -> "text/plain"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            else -> "application/octet-stream"
        })
    }
    pending.add(att)
}

/** 重新加载对话列表。 */
private suspend fun refresh(items: LazyItemScope, convs: MutableState<List<TChatService.ConvRow>>) {
    // The LazyItemScope argument is not used. Only the conversations loader runs.
    ConversationsLoader(convs).load()
}

/** 对话列表一行：点开；长按出菜单（置顶 / 重命名 / 删除）。 */
@Composable
private fun LazyItemScope.ConvRowItem(
    row: TChatService.ConvRow, prefs: SharedPreferences,
    messages: SnapshotStateList<TChatService.Message>, conversationId: MutableState<Int>,
    forceNewConversation: MutableState<Boolean>, canLoadMore: MutableState<Boolean>, initialScrollDone: MutableState<Boolean>,
    renameText: MutableState<String>, convs: MutableState<List<TChatService.ConvRow>>, scope: CoroutineScope, showConvs: MutableState<Boolean>,
) {
    // Per-row flags for the long-press menu and the two dialogs. They are remembered inside the
    // item keyed by the row id.
    val menu = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // This row's item scope, passed to the action classes, which hand it on to refresh.
    val items = this
    Box {
        Row(
            Modifier.fillMaxWidth().combinedClickable(
                onClick = {
                    showConvs.value = false
                    prefs.edit().putInt(KEY_LAST, row.id).apply()
                    scope.launch { loadInitialHistory(row, messages, conversationId, forceNewConversation, initialScrollDone, canLoadMore) }
                },
                onLongClick = { menu.value = true },
            ).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(row.title, fontSize = 15.sp, maxLines = 1)
                Text("${row.timeLabel} · ${row.msgCount} 条", fontSize = 12.sp, color = Color.Gray)
            }
            if (row.pinned) Icon(Icons.Filled.PushPin, null, Modifier.size(14.dp), Color(0xFFD48806))
            // The badge marks the row whose id equals the saved last-conversation id.
            if (prefs.getInt(KEY_LAST, 0) == row.id) Box(Modifier.background(Color(0xFFFFF1F0), RoundedCornerShape(6.dp))) {
                ComposableSingletonsTChatScreen.`lambda$-31851124`()
            }
        }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            DropdownMenuItem(text = { Text(if (row.pinned) "取消置顶" else "置顶", fontSize = 14.sp) }, leadingIcon = ComposableSingletonsTChatScreen.`lambda$729050435`,
                onClick = { menu.value = false; scope.launch { ConvPinAction(row, items, convs).run() } })
            DropdownMenuItem(text = ComposableSingletonsTChatScreen.`lambda$1094942991`, leadingIcon = ComposableSingletonsTChatScreen.`lambda$-1569169620`,
                onClick = { menu.value = false; renameText.value = row.title; renaming.value = true })
            DropdownMenuItem(text = ComposableSingletonsTChatScreen.`lambda$-2050192018`, leadingIcon = ComposableSingletonsTChatScreen.`lambda$-419337333`,
                onClick = { menu.value = false; deleting.value = true })
        }
    }
    // The dialog sits outside the row's Box. Confirm closes it before the rename request is
    // launched.
    if (renaming.value) AlertDialog(
        onDismissRequest = { renaming.value = false },
        title = ComposableSingletonsTChatScreen.`lambda$1152745423`,
        text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { renaming.value = false; scope.launch { ConvRenameAction(row, renameText, items, convs).run() } }, content = ComposableSingletonsTChatScreen.`lambda$-695843576`) },
        dismissButton = { TextButton(onClick = { renaming.value = false }, content = ComposableSingletonsTChatScreen.`lambda$-632724342`) },
    )
    // Confirm closes the dialog and runs ConvDeleteAction. That action also resets the open chat
    // when this row is the conversation being shown.
    if (deleting.value) AlertDialog(
        onDismissRequest = { deleting.value = false },
        title = ComposableSingletonsTChatScreen.`lambda$-1396949960`,
        text = ComposableSingletonsTChatScreen.`lambda$-1132929095`,
        confirmButton = { TextButton(onClick = {
            deleting.value = false
            scope.launch { ConvDeleteAction(row, messages, conversationId, forceNewConversation, canLoadMore, initialScrollDone, items, convs).run() }
        }, content = ComposableSingletonsTChatScreen.`lambda$225482545`) },
        dismissButton = { TextButton(onClick = { deleting.value = false }, content = ComposableSingletonsTChatScreen.`lambda$753524275`) },
    )
}

/** 一条消息：原文与译文；语音可播放、拖动进度；图片显示；可要 AI 回复建议。 */
@Composable
private fun TChatBubble(
    m: TChatService.Message, replayer: InterpReplayer, scope: CoroutineScope,
    messages: SnapshotStateList<TChatService.Message>, context: Context,
) {
    // Namespaced by message id. It is compared with replayer.playingKey to tell whether this
    // bubble is the one playing.
    val key = "tchat-${m.id}"
    val dragging = remember { mutableStateOf(false) }
    val dragFraction = remember { mutableStateOf(0f) }
    val replyError = remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (m.kind) {
            "image" -> AsyncImage(model = m.localImage ?: m.mediaUrl, contentDescription = null, modifier = Modifier.fillMaxWidth().height(180.dp))
            "voice" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (replayer.playingKey == key && !replayer.paused) Icons.Filled.Pause else Icons.Filled.PlayArrow, "播放",
                    Modifier.size(32.dp).clickable {
                        // Tapping the bubble that is already playing toggles pause. Any other tap
                        // loads this message's audio and starts it.
                        if (replayer.playingKey == key) replayer.togglePause(key)
                        else scope.launch {
                            // Looks in the local cache first, then fetches from the server and
                            // caches the result as m4a. If both fail, bytes is null and nothing
                            // plays.
                            val bytes = TChatMediaStore.get(context, m.id) ?: runCatching {
                                TChatService.fetchMedia(m.id, Graph.auth.validAccessToken())
                            }.getOrNull()?.also { TChatMediaStore.put(context, m.id, it, "m4a") }
                            if (bytes != null) replayer.playBytes(context, key, bytes)
                        }
                    })
                BoxWithConstraints(Modifier.weight(1f).height(24.dp)) {
                    val widthPx = constraints.maxWidth.toFloat()
                    // A drag in progress takes priority, then live progress for the playing
                    // bubble. Every other bubble shows 0.
                    val fraction = if (dragging.value) dragFraction.value else if (replayer.playingKey == key) replayer.progress else 0f
                    // Keyed on playingKey, so the handler restarts with a fresh isCurrent whenever
                    // a different bubble starts playing.
                    Box(Modifier.fillMaxSize().pointerInput(key, replayer.playingKey) {
                        VoiceBarGestureHandler(replayer.playingKey == key, widthPx, { replayer.seek(key, it) }, dragging, dragFraction).run { invoke() }
                    }) {
                        Box(Modifier.fillMaxWidth().height(4.dp).align(Alignment.Center).background(Color(0xFFE0E0E0)))
                        // The filled part covers fraction of the width: 0.25 on a 200 px bar fills
                        // 50 px.
                        Box(Modifier.fillMaxWidth(fraction).height(4.dp).align(Alignment.CenterStart).background(Brand))
                    }
                }
                // The duration is truncated, so 3.9 is shown as 3″.
                m.duration?.let { Text("${it.toInt()}″", fontSize = 12.sp, color = Color.Gray) }
            }
            "file" -> Text("📎 ${m.fileName.orEmpty()}", fontSize = 13.sp)
        }
        if (m.srcText.isNotEmpty()) Text(m.srcText, fontSize = 14.sp, color = Color(0xFF666666))
        if (m.dstText.isNotEmpty()) Text(m.dstText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (m.timeLabel.isNotEmpty()) Text(m.timeLabel, fontSize = 11.sp, color = Color.Gray)
        m.replies?.forEach { r -> Text("↪ ${r.zh} / ${r.pt}", fontSize = 13.sp, color = Color(0xFF1677FF)) }
        if (replyError.value.isNotEmpty()) Text(replyError.value, color = Color(0xFFCF1322), fontSize = 12.sp)
        // Shown only for settled server messages that have a translation and no replies yet. After
        // a successful fetch, replies is non-null and the button disappears.
        if (!m.sending && m.id > 0 && m.replies == null && m.dstText.isNotEmpty()) TextButton(onClick = {
            replyError.value = ""
            scope.launch {
                runCatching { TChatService.replies(m.id, Graph.auth.validAccessToken()) }.onSuccess { list ->
                    val i = messages.indexOfFirst { it.id == m.id }
                    if (i >= 0) messages[i] = messages[i].copy(replies = list)
                }.onFailure { replyError.value = it.message ?: "获取回复建议失败" }
            }
        }) { Text("回复建议", fontSize = 12.sp) }
    }
}

/**
 * Holds fixed composable lambdas that capture no state, so one instance of each is reused across
 * recompositions instead of being rebuilt.
 */
internal object ComposableSingletonsTChatScreen {
    /**
     * Shown as a list item, so it scrolls with the messages; the 60.dp top padding pushes it below
     * the top edge.
     */
    internal val `lambda$-1937843090`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.Companion.fillMaxWidth().padding(top = 60.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read only the text below.
            Icon(
                imageVector = Icons.Filled.GraphicEq,
                contentDescription = null,
                modifier = Modifier.Companion.size(34.dp),
                tint = Color.Companion.LightGray
            )
            // The embedded newlines give three centered lines; TextAlign.Center applies to each
            // line separately.
            Text(
                text = "发中文出葡语,发葡语出中文\n巴西人发来的 WhatsApp 语音,分享给侨聚通就能翻\n图片、截图、账单直接发进来",
                color = Color.Companion.Gray,
                fontSize = 13.sp,
                textAlign = TextAlign.Companion.Center
            )
        }
    }

    /**
     * List item shown while a translation is pending; the 14.dp spinner with a 2.dp stroke is
     * sized to sit beside 12.sp text.
     */
    internal val `lambda$1356068335`: @Composable LazyItemScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Companion.CenterVertically
        ) {
            // 14.dp with a 2.dp stroke keeps the spinner about the height of the 12.sp label
            // beside it.
            CircularProgressIndicator(
                modifier = Modifier.Companion.size(14.dp),
                strokeWidth = 2.dp
            )
            Text("翻译中...", color = Color.Companion.Gray, fontSize = 12.sp)
        }
    }

    /**
     * The padding forms a small badge around the label.
     */
    internal val `lambda$-31851124`: @Composable () -> Unit = {
        Text(
            text = "上次",
            modifier = Modifier.Companion.padding(horizontal = 7.dp, vertical = 2.dp),
            color = Brand,
            fontSize = 10.sp,
            fontWeight = FontWeight.Companion.Bold
        )
    }

    /**
     * Title of the rename dialog opened from a row's long-press menu.
     */
    internal val `lambda$1152745423`: @Composable () -> Unit = {
        Text("重命名对话")
    }

    /**
     * Confirm label of the rename dialog. Its RowScope receiver matches TextButton's content slot.
     */
    internal val `lambda$-695843576`: @Composable RowScope.() -> Unit = {
        Text("确定")
    }

    internal val `lambda$-632724342`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Title of the delete confirmation dialog.
     */
    internal val `lambda$-1396949960`: @Composable () -> Unit = {
        Text("删除这场对话?")
    }

    /**
     * Body text of the delete dialog, under the title above.
     */
    internal val `lambda$-1132929095`: @Composable () -> Unit = {
        Text("聊天记录将从列表移除")
    }

    /**
     * The delete confirm label uses Brand so it stands out from the grey cancel action.
     */
    internal val `lambda$225482545`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Brand)
    }

    internal val `lambda$753524275`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Pin, edit and delete icons all use 17.dp so menu entries line up.
     */
    internal val `lambda$729050435`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PushPin,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp)
        )
    }

    /**
     * 14.sp matches the pin and delete labels in the same menu.
     */
    internal val `lambda$1094942991`: @Composable () -> Unit = {
        Text(text = "重命名", fontSize = 14.sp)
    }

    /**
     * Edit icon for the rename entry, 17.dp like the pin and delete icons.
     */
    internal val `lambda$-1569169620`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp)
        )
    }

    /**
     * Delete menu label, in Brand like the confirm button of the delete dialog.
     */
    internal val `lambda$-2050192018`: @Composable () -> Unit = {
        Text(text = "删除", color = Brand, fontSize = 14.sp)
    }

    /**
     * The Brand tint matches the Brand-colored delete label beside it.
     */
    internal val `lambda$-419337333`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.Companion.size(17.dp),
            tint = Brand
        )
    }
}

/**
 * Sends a rename of the row's conversation with the trimmed text from the dialog, then reloads the
 * conversation list.
 */
private class ConvRenameAction(
    private val row: TChatService.ConvRow,
    private val renameText: MutableState<String>,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    /**
     * Runs in the screen's scope after the rename dialog has closed.
     */
    suspend fun run() {
        // Without a token the rename is skipped, but the list still refreshes.
        Graph.auth.validAccessToken()?.let {
            // Only the trimmed text is sent.
            TChatService.convUpdate(row.id, "rename", renameText.value.trim(), it)
        }
        // The list refreshes whether or not the request was sent.
        refresh(items, convs)
    }
}

/**
 * Deletes the row's conversation on the server when a token exists. If it is the conversation on
 * screen, it also resets the chat state before reloading the list.
 */
private class ConvDeleteAction(
    private val row: TChatService.ConvRow,
    private val messages: SnapshotStateList<TChatService.Message>,
    private val conversationId: MutableState<Int>,
    private val forceNewConversation: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
    private val initialScrollDone: MutableState<Boolean>,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    /**
     * Runs in the screen's scope after the confirm dialog has closed.
     */
    suspend fun run() {
        // Without a token the server delete is skipped, yet the local reset below still runs.
        Graph.auth.validAccessToken()?.let { TChatService.convUpdate(row.id, "delete", null, it) }
        // Closing the open conversation: its messages go, the id drops to 0, a new conversation is
        // forced, and paging and the first scroll start over.
        if (row.id == conversationId.value) {
            messages.clear(); conversationId.value = 0; forceNewConversation.value = true
            canLoadMore.value = false; initialScrollDone.value = false
        }
        refresh(items, convs)
    }
}

/**
 * Asks the server to flip the row's pinned flag, then reloads the list so the new order and pin
 * icon appear.
 */
private class ConvPinAction(
    private val row: TChatService.ConvRow,
    private val items: LazyItemScope,
    private val convs: MutableState<List<TChatService.ConvRow>>,
) {
    /**
     * Runs in the screen's scope after the menu has closed.
     */
    suspend fun run() {
        Graph.auth.validAccessToken()?.let {
            // The request is the opposite of the row's current pinned flag.
            TChatService.convUpdate(row.id, if (row.pinned) "unpin" else "pin", null, it)
        }
        // The list is reloaded even when no request was sent.
        refresh(items, convs)
    }
}

/**
 * Posts typed text with the current conversation id and new-conversation flag. A first send passes
 * 0 and true.
 */
private suspend fun sendTappedText(text: String, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    // State is read at call time; later changes don't affect this send.
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendText(text, cid, forceNew, connectionId)
}

/**
 * Uploads one staged attachment with its own kind, bytes, name and MIME type.
 */
private suspend fun sendTappedAttachment(attachment: PendingAttachment, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    // Values are read once here, so state changes during the suspended send don't alter this
    // request.
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendMedia(attachment.kind, attachment.bytes, attachment.filename, attachment.mime,
        cid, forceNew, connectionId)
}

/**
 * The file name and MIME type are fixed, so every recording is sent as an m4a voice upload.
 */
private suspend fun sendRecordedVoice(bytes: ByteArray, conversationId: MutableState<Int>, forceNewConversation: MutableState<Boolean>, connectionId: String): TChatService.Message {
    // Read once at call time, like the other send helpers.
    val cid = conversationId.value
    val forceNew = forceNewConversation.value

    return TChatService.sendMedia("voice", bytes, "voz.m4a", "audio/m4a", cid, forceNew, connectionId)
}

/**
 * Reads the photo the camera saved to the FileProvider uri and hands the bytes to stageCaptured to
 * resize and stage.
 */
private fun takePictureCapture(context: Context, uri: Uri, pending: SnapshotStateList<PendingAttachment>) {
                // A null stream or failed open stages nothing; use closes the stream after
                // reading.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    stageCaptured(pending, bytes)
                }
}

/** Загружает байты картинки с CDN по URL. Null — не взялось. */
private class CdnImageFetch(private val url: String) {
    /**
     * Any failure, whether a bad URL, a network error or a read error, ends as null, so no
     * exception reaches the caller.
     */
    suspend fun fetch(): ByteArray? = runCatching {
        // use closes the stream even when reading throws.
        URL(url).openStream().use { it.readBytes() }
    }.getOrNull()
}

// Arrastre horizontal sobre la barra: actualiza la fracción mientras se arrastra y busca al soltar.
private class VoiceBarGestureHandler(
    private val isCurrent: Boolean,
    private val widthPx: Float,
    private val onSeek: (Float) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val dragFraction: MutableState<Float>
) : PointerInputEventHandler {
    /**
     * Each new gesture restarts this loop, which follows one pointer from down to release.
     */
    override suspend fun PointerInputScope.invoke() {
        // Only the current bar reacts; other bars ignore all gestures.
        if (!isCurrent) return
        awaitEachGesture {
            // Waits for a press on the bar.
            val down = awaitFirstDown()
            // While dragging is true, the bar draws dragFraction instead of the replayer's
            // progress.
            dragging.value = true
            // Clamped so dragging past either edge stays in 0..1; widthPx 200, x 250 gives 1.
            dragFraction.value = (down.position.x / widthPx).coerceIn(0f, 1f)
            // A tap with no drag seeks to the down position.
            var last = dragFraction.value
            // drag follows only the pointer that went down, until it lifts or the gesture is
            // cancelled.
            drag(down.id) { change ->
                last = (change.position.x / widthPx).coerceIn(0f, 1f)
                dragFraction.value = last
                // Consumed so parent handlers don't also act on this drag.
                change.consume()
            }
            // Reset before the seek, so the bar goes back to showing the replayer's progress.
            dragging.value = false
            // Seeks once per gesture, with the last clamped fraction: releasing at x 50 on a 200
            // px bar seeks to 0.25.
            onSeek(last)
        }
    }
}
