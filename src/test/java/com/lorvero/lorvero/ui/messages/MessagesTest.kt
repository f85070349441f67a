/*
 * Robolectric tests for the chat list, the chat room, notices, push token registration and
 * Firebase start-up, against the in-process stub. Peers are extra stub users created directly
 * through server.auth with their own tokens. They act through peerCall, a plain HTTP post to
 * chat.php, while the signed-in user acts through ChatService and the screens. Push delivery is
 * driven by hand: registerDevice passes a token through LorveroMessagingService.onNewToken, and
 * deliverLastPush hands the stub's recorded push to onMessageReceived. Several tests skip
 * rendering and call the screens' state functions directly with mutableStateOf holders.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.ui.test.performScrollToNode
import android.graphics.Bitmap
import android.net.Uri
import android.content.ContentProvider
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceIdReceiver
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lorvero.lorvero.Backend
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.phoneComposeRule
import com.lorvero.lorvero.waitFor
import com.lorvero.lorvero.R
import com.lorvero.lorvero.core.PushManager
import com.lorvero.lorvero.ui.forex.ForexService
import com.lorvero.lorvero.ui.theme.LorveroTheme
import com.lorvero.stubs.MessagesRoutes
import com.lorvero.stubs.User
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics lets roomSendsAnImage create and compress a real bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {
    companion object {
        /**
         * Forces the backend to exist before any test in this class runs.
         */
        @JvmStatic @BeforeClass fun backend() { Backend.server }
    }

    @get:Rule val compose = phoneComposeRule()

    @Before fun fresh() = Backend.loggedOut()

    private val server get() = Backend.server
    private val chat get() = server.messages
    /**
     * The current account's id; the !! requires someone to be signed in.
     */
    private fun me(): Int = Graph.auth.user.value!!.id
    /**
     * An exact text match, unlike substring checks elsewhere, so a longer line that contains the
     * text does not count.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * May be null when nobody is signed in; callers that need a value add !!.
     */
    private fun token() = runBlocking { Graph.auth.validAccessToken() }
    /**
     * The node's top edge in root coordinates; a smaller value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun peer(name: String = "对方"): Pair<User, String> {
        // nextId keeps each peer's mail unique; every peer shares the password "secret1".
        val u = server.auth.createUser("p${server.nextId()}@example.com", "secret1", name)
        // The stub issues a token directly, so no login call is needed.
        return u to server.auth.issue(u).getString("access_token")
    }

    /** The peer's own calls to the chat API. */
    private fun peerCall(token: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url("${server.baseUrl}/api/v1/chat.php").header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // The response is closed by use; its body is parsed as JSON without checking the status
        // code.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun peerSays(token: String, conversationId: Int, text: String) = peerCall(token,
        JSONObject().put("action", "send").put("conversation_id", conversationId).put("type", "text").put("content", text))

    /** Registers a device token through the app's messaging service and waits for the stub to hold it. */
    private fun registerDevice(service: LorveroMessagingService): String {
        // A unique token per call, so pushes can be told apart by device.
        val t = "fcm-${server.nextId()}"
        service.onNewToken(t)
        // The upload happens asynchronously, so the test polls until the stub maps the token to
        // the current user.
        compose.waitFor { server.auth.deviceTokens[t] == me() }
        return t
    }

    /** Hands the newest push the stub sent to [device] to the app, as FCM would. */
    private fun deliverLastPush(service: LorveroMessagingService, device: String) {
        // The newest push recorded for this device; its string map is copied into a Bundle, which
        // RemoteMessage wraps.
        val data = chat.pushes.last { it.token == device }.data
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
    }

    @Test fun listLoadsAndPagesToTheEnd() {
        Backend.signIn()
        // 31 peers have written: one more than a page.
        repeat(31) { i ->
            val (u, t) = peer("联系人$i")
            // The signed-in user opens each conversation, then the peer writes into it.
            val cid = runBlocking { ChatService.getOrCreateConversation(u.id, u.nickname, null, token()).id }
            peerSays(t, cid, "消息$i")
        }
        compose.setContent { LorveroTheme { MessagesTab() } }
        // The newest writer, number 30, heads the first page.
        compose.waitFor { shows("联系人30") }
        // The server's second page holds the first writer.
        assertEquals(listOf("联系人0"), runBlocking { ChatService.fetchConversations(30, token()) }.items.map { it.displayName })
        assertFalse(shows("联系人0"))
        // The last row asks for the second page; its row then scrolls into view.
        compose.onNode(hasScrollAction()).performScrollToIndex(29)
        // Retried until it succeeds, because the target row exists only after the second page
        // arrives.
        compose.waitFor { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("联系人0")) }.isSuccess }
        // The header counts all 31 conversations, not just the loaded page.
        compose.onNodeWithText("私信 (31)").assertExists()
    }

    /**
     * Runs without rendering; the list functions update the holders just as the screen's state
     * would.
     */
    @Test fun pinMuteAndHideAConversation() = runBlocking {
        Backend.signIn()
        val (a, at) = peer("甲"); val (b, bt) = peer("乙")
        val ca = ChatService.getOrCreateConversation(a.id, a.nickname, null, token())
        val cb = ChatService.getOrCreateConversation(b.id, b.nickname, null, token())
        peerSays(at, ca.id, "一"); peerSays(bt, cb.id, "二")
        val items = mutableStateOf<List<ChatConversation>>(emptyList())
        // cursor and more hold the paging state that the list functions read and write.
        val cursor = mutableStateOf(0); val more = mutableStateOf(false)
        loadFirstConversationPage(cursor, items, more)
        // The newest message first: b wrote last.
        assertEquals(listOf(cb.id, ca.id), items.value.map { it.id })
        // Pinned goes first.
        togglePinAndReload(items.value[1], cursor, items, more)
        assertEquals(ca.id, items.value[0].id)
        assertTrue(items.value[0].isPinned)
        // Muted stays listed and leaves the tab badge.
        runThenReloadConversationList({ toggleConversationMute(items.value[0]) }, cursor, items, more)
        assertTrue(items.value.first { it.id == ca.id }.isMuted)
        ChatStore.refreshUnread()
        // Only b's unread message counts, because a's conversation is muted.
        assertEquals(1, ChatStore.unread.value)
        // Hidden leaves the list until the peer writes again.
        runThenReloadConversationList({ hideConversationAndRefreshUnread(items.value.first { it.id == cb.id }) }, cursor, items, more)
        assertEquals(listOf(ca.id), items.value.map { it.id })
        // Hiding b's conversation also drops its unread message from the count.
        assertEquals(0, ChatStore.unread.value)
        peerSays(bt, cb.id, "还在吗")
        loadFirstConversationPage(cursor, items, more)
        // A new message from the peer brings the hidden conversation back.
        assertEquals(2, items.value.size)
    }

    @Test fun roomMarksReadSendsTextAndSeesThePeersReply() {
        Backend.signIn()
        // setupService creates the service and runs its onCreate.
        val service = Robolectric.setupService(LorveroMessagingService::class.java)
        val device = registerDevice(service)
        val (p, pt) = peer("小王")
        val conv = runBlocking { ChatService.getOrCreateConversation(p.id, p.nickname, null, token()) }
        peerSays(pt, conv.id, "在吗")
        // The unread count is pulled from the server here, before the room is opened.
        runBlocking { ChatStore.refreshUnread() }
        assertEquals(1, ChatStore.unread.value)

        compose.setContent { LorveroTheme { ChatRoomScreen(conversation = conv, onBack = {}) } }
        compose.waitFor { shows("在吗") }
        // Opening the room marks it read.
        compose.waitFor { ChatStore.unread.value == 0 }

        compose.onNode(hasSetTextAction()).performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        // First the stub must hold the sent text; then the room must show it.
        compose.waitFor { chat.messages.any { it.conversationId == conv.id && it.content == "你好" } }
        compose.waitFor { shows("你好") }

        // The peer answers; the server's push reaches the open room.
        peerSays(pt, conv.id, "收到")
        // The stub's push is handed over by hand, since no real push channel exists.
        deliverLastPush(service, device)
        compose.waitFor { shows("收到") }
    }

    @Test fun aRecallPushMarksTheMessageInPlace() {
        Backend.signIn()
        val service = Robolectric.setupService(LorveroMessagingService::class.java)
        val device = registerDevice(service)
        val (p, pt) = peer()
        val conv = runBlocking { ChatService.getOrCreateConversation(p.id, p.nickname, null, token()) }
        // The message id from the send's JSON answer is needed for the recall.
        val first = peerSays(pt, conv.id, "一").getInt("message_id")
        peerSays(pt, conv.id, "二")
        compose.setContent { LorveroTheme { ChatRoomScreen(conversation = conv, onBack = {}) } }
        compose.waitFor { shows("一") && shows("二") }
        peerCall(pt, JSONObject().put("action", "recall").put("message_id", first))
        deliverLastPush(service, device)
        compose.waitFor { shows("对方撤回了一条消息") }
        // The recalled text must be gone from the screen.
        assertFalse(shows("一"))
        // Still where "一" was: above the newer "二".
        assertTrue(top("对方撤回了一条消息") < top("二"))
    }

    @Test fun firebaseStartsFromTheManifestAndAsksPlayServicesForAToken() {
        val ctx = Graph.appContext
        // What Android does at process start: create the providers the manifest declares.
        val init = ctx.packageManager.resolveContentProvider("${ctx.packageName}.firebaseinitprovider", 0)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(init.name) as Class<ContentProvider>).create(init)
        // The project id must match the one in the app's resources.
        assertEquals(ctx.getString(R.string.project_id), FirebaseApp.getInstance().options.projectId)
        // The token request gets as far as Google Play services, which this host lacks.
        val token = FirebaseMessaging.getInstance().token
        // The task completes with a failure, which the next line inspects.
        compose.waitFor { token.isComplete }
        assertTrue(token.exception!!.message!!.contains("MISSING_INSTANCEID_SERVICE"))
        // FCM's messages reach the app through the receiver firebase-messaging declares.
        val receivers = ctx.packageManager.queryBroadcastReceivers(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(ctx.packageName), 0)
        assertEquals(listOf(FirebaseInstanceIdReceiver::class.java.name), receivers.map { it.activityInfo.name })
    }

    @Test fun roomSendsAnImage() = runBlocking {
        Backend.signIn()
        val (p, _) = peer()
        val conv = ChatService.getOrCreateConversation(p.id, p.nickname, null, token())
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = File(ctx.cacheDir, "pick.jpg")
        // A 40×30 JPEG, so the sent message's aspect ratio can be checked.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val messages = mutableStateOf<List<ChatMessage>>(emptyList())
        // Starts true; sendPickedImage must clear it when done.
        val sending = mutableStateOf(true)
        sendPickedImage(sending, ctx, conv, Uri.fromFile(file), messages)
        assertFalse(sending.value)
        // No toast means no error was reported.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val sent = messages.value.single()
        assertEquals("image", sent.type)
        // 40/30 ≈ 1.33, and the message's display size must keep that ratio within 0.01.
        assertEquals(40f / 30f, sent.imageSizeDp.first / sent.imageSizeDp.second, 0.01f)
        // The bytes went to the signed URL and the message points at them.
        val key = sent.mediaUrl!!.substringAfter("/files/")
        assertTrue(server.files.stored[key]!!.isNotEmpty())
    }

    @Test fun olderPagesLoadAndRecallOnlyWithinTwoMinutes() = runBlocking {
        Backend.signIn()
        val (p, pt) = peer()
        val conv = ChatService.getOrCreateConversation(p.id, p.nickname, null, token())
        // 44 peer messages plus the user's own make 45 in all.
        repeat(44) { peerSays(pt, conv.id, "m$it") }
        val mine = ChatService.sendText(conv.id, "最新", token())
        val first = ChatService.fetchMessages(conv.id, token = token())
        // Reversed, so the list holds the newest first and older pages are added at its end, as
        // the m0 check below shows.
        val messages = mutableStateOf(first.items.reversed())
        val hasOlder = mutableStateOf(first.hasMore); val loading = mutableStateOf(false)
        // Loads the rest in one call; hasOlder then turns false.
        loadOlderMessages(hasOlder, loading, messages, conv)
        assertEquals(45, messages.value.size)
        assertEquals("m0", messages.value.last().content)
        assertFalse(hasOlder.value)

        ChatService.recall(mine, token())
        // The fetched page lists the oldest first, so its last item is the user's own newest
        // message.
        assertTrue(ChatService.fetchMessages(conv.id, token = token()).items.last().isRecalled)
        // A message older than two minutes is refused.
        val old = ChatService.sendText(conv.id, "旧", token())
        val stored = chat.messages.first { it.id == old }
        // Replaced with a copy dated three minutes back, beyond the two-minute window.
        chat.messages[chat.messages.indexOf(stored)] = MessagesRoutes.Message(stored.id, stored.conversationId, stored.senderId,
            stored.type, stored.content, null, null, createdAt = System.currentTimeMillis() - 180_000L)
        // fail() runs only if the recall does not throw.
        try { ChatService.recall(old, token()); fail() } catch (e: ChatService.ChatError) {
            assertEquals("超过2分钟的消息无法撤回", e.message)
        }
    }

    @Test fun othersLikesCommentsAndRepliesBecomeNoticesThatAreMarkedRead() {
        Backend.signIn()
        val (_, pt) = peer("小李")
        runBlocking {
            // The signed-in user posts; the peer then likes it and comments on it.
            ForexService.talkPost(token()!!, "雷亚尔要涨", "USD", "BRL", "mid")
            val post = ForexService.talkList(1, token()).first.first()
            ForexService.talkLike(pt, post.id)
            ForexService.talkCommentAdd(pt, post.id, "同意")
            ForexService.talkCommentAdd(token()!!, post.id, "谢谢关注")
            val mine = ForexService.talkComments(post.id, pt).first { it.content == "谢谢关注" }
            // A reply to the user's own comment, which makes a third notice.
            ForexService.talkCommentAdd(pt, post.id, "不客气", parentId = mine.id)
        }
        // My own comment on my own post is no notice.
        assertEquals(3, runBlocking { ChatService.fetchInteractions(1, token = token()) }.items.size)
        compose.setContent { LorveroTheme { NoticesScreen() } }
        compose.waitFor { shows("小李赞了你的汇评") && shows("小李评论了你的汇评") && shows("小李回复了你的评论") && shows("不客气") }
        // Opening the notices screen must mark all of this user's interactions as read.
        compose.waitFor { chat.interactions.filter { it.userId == me() }.all { it.read } }
    }

    @Test fun reportAndBlockThePeer() {
        Backend.signIn()
        val (p, _) = peer("骚扰者")
        val conv = runBlocking { ChatService.getOrCreateConversation(p.id, p.nickname, null, token()) }
        var closed = false
        compose.setContent { LorveroTheme { ChatRoomScreen(conversation = conv, onBack = { closed = true }) } }
        // The report the room's menu sends (the dialog's pick runs this), with the server's answer shown.
        runBlocking { reportPeer(conv.peer!!, "fake", ApplicationProvider.getApplicationContext()) }
        assertEquals("举报已提交", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("拉黑该用户").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitFor { closed }
        // The block is stored in the stub's home data under the blocker's id.
        assertTrue(server.home.blocks[me()]!!.contains(p.id))
        // Blocked: no more messages either way.
        try { runBlocking { ChatService.sendText(conv.id, "hi", token()) }; fail() } catch (e: ChatService.ChatError) {
            assertEquals("你已拉黑对方，无法发送", e.message)
        }
    }

    @Test fun startAChatAboutAProductSendsTheCardOnce() = runBlocking {
        Backend.signIn()
        val (seller, _) = peer("卖家")
        // The same product chat is opened twice, and a card is sent each time.
        repeat(2) {
            val conv = ChatService.getOrCreateConversation(seller.id, seller.nickname, null, token(), "product", "77")
            ChatService.sendListingCard(conv.id, "二手相机", 77, null, null, "https://example.com/p/77", token())
        }
        val cards = chat.messages.filter { it.type == "product_card" && it.senderId == me() }
        // Only one card may be stored for the two attempts.
        assertEquals(1, cards.size)
        val card = ChatService.fetchMessages(cards[0].conversationId, token = token()).items.single().productCard!!
        // A null price comes back as the text "面议".
        assertEquals("面议", card.price)
        assertEquals("https://example.com/p/77", card.productUrl)
    }

    @Test fun pushTokenIsRegisteredForTheAccountAndDroppedOnLogout() {
        Backend.signIn()
        val service = Robolectric.setupService(LorveroMessagingService::class.java)
        val device = registerDevice(service)
        // PushManager keeps the token once the server's answer is read.
        val kept = PushManager::class.java.getDeclaredField("uploadedToken").apply { isAccessible = true }
        // The stored value joins the device token and "auth" with "|".
        compose.waitFor { kept.get(PushManager) == "$device|auth" }
        runBlocking { Graph.auth.logout() }
        // Logging out must remove the device token from the stub.
        assertFalse(server.auth.deviceTokens.containsKey(device))
    }
}
