/*
 * Hosts the messages tab: a title bar, a two-tab row switching between conversations and
 * interaction notices, and a chat room drawn over the tab when a conversation is opened. The
 * unread total from ChatStore labels the first tab and is refreshed on entry.
 */
package com.lorvero.lorvero.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.theme.LorveroRed

/** 底部“消息”标签页：私信会话列表与互动通知两栏；点会话打开聊天室。 */
@Composable
fun MessagesTab() {
    // 0 selects conversations, 1 selects interaction notices.
    val section = remember { mutableIntStateOf(0) }
    val open = remember { mutableStateOf<ChatConversation?>(null) }
    val unread by ChatStore.unread.collectAsState()
    LaunchedEffect(Unit) { ChatStore.refreshUnread() }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp), contentAlignment = Alignment.Center) {
            Text("消息", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        TabRow(selectedTabIndex = section.intValue, containerColor = Color.White, contentColor = LorveroRed) {
            Tab(selected = section.intValue == 0, onClick = { section.intValue = 0 },
                text = { Text(if (unread > 0) "私信 ($unread)" else "私信") })
            Tab(selected = section.intValue == 1, onClick = { section.intValue = 1 }, text = { Text("互动") })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Switching tabs removes the other screen from composition, so its remembered list is
            // dropped and loaded again on return.
            if (section.intValue == 0) ConversationListScreen(onOpen = { open.value = it })
            else NoticesScreen()
        }
    }

    // Drawn after the Column so the chat room covers the tab; leaving it sends a list refresh
    // signal, which the still-composed conversation list collects.
    open.value?.let { conversation ->
        ChatRoomScreen(conversation = conversation, onBack = {
            open.value = null
            ChatStore.notifyListRefresh()
        })
    }
}
