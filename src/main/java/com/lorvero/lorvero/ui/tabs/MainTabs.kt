/*
 * Builds the app's home shell: a white column whose upper box shows the screen of the selected
 * bottom tab and whose NavigationBar switches between the five entries of `tabs`. One saveable int
 * state holds the selected index; the content `when` and every bar item read it, and the
 * push-route collector started once is also handed it. The login state from Graph.auth decides
 * whether the messages slot and the publish button show their content or send the user to login.
 * Pages over the tabs are opened only through the caller's callbacks.
 */
package com.lorvero.lorvero.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.home.HomeRoute
import com.lorvero.lorvero.ui.home.HomeTab
import com.lorvero.lorvero.ui.merchant.MerchantApprovalDialog
import com.lorvero.lorvero.ui.profile.MyScreen
import com.lorvero.lorvero.ui.messages.MessagesTab
import com.lorvero.lorvero.ui.circle.CircleScreen
import com.lorvero.lorvero.core.PushRouteStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import com.lorvero.lorvero.ui.theme.LorveroRed

/** 底部标签：首页 / 侨友圈 / 发布 / 消息 / 我的。 */
private val tabs = listOf(
    TabSpec("首页", Icons.Filled.Home),
    TabSpec("侨友圈", Icons.Filled.People),
    TabSpec("发布", Icons.Filled.AddCircle),
    TabSpec("消息", Icons.Filled.ChatBubble),
    TabSpec("我的", Icons.Filled.Person),
)

/**
 * 主页外壳：底部标签栏与各标签页。每个标签页是其所属模块的页面；“发布”不切换标签，
 * 未登录时请求登录，已登录时打开发布页。
 */
@Composable
fun MainTabs(
    onOpenLogin: () -> Unit,
    onOpenDetail: (type: String, code: Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenGames: () -> Unit,
    onOpenChannels: (String) -> Unit,
    onOpenInline: (HomeRoute) -> Unit,
) {
    // Saveable, so the tab survives pages opened over the tabs (the NavHost saves it with the entry).
    val selected = rememberSaveable { mutableIntStateOf(0) }
    // Null means logged out; because it is collected as state, logging in or out recomposes both
    // the messages slot and the publish button's click branch.
    val user by Graph.auth.user.collectAsState()
    // Unlike `selected`, these two use plain remember, so they are not restored through saved
    // instance state.
    val approvalName = remember { mutableStateOf("") }
    val showApproval = remember { mutableStateOf(false) }
    // Keyed on Unit, the collection starts once when MainTabs enters composition and is cancelled
    // when it leaves; the collector gets the dialog name, the dialog flag and the selected tab,
    // the states through which a push can change this screen.
    LaunchedEffect(Unit) { PushRouteStore.pendingType.collect(PushRouteCollector(approvalName, showApproval, selected)) }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        // weight(1f) gives the box all height the bar does not take, so the bar stays pinned at
        // the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Index 2, and any value outside 0..4, matches no branch and leaves the box empty.
            when (selected.intValue) {
                // Each tab's screen in its slot; 发布 (2) has none: its button opens the publish page.
                0 -> HomeTab(onOpenDetail, onOpenSearch, onOpenInline)
                1 -> CircleScreen(onOpenLogin, onOpenUser)
                // Logged out, the messages slot shows the login placeholder instead of
                // MessagesTab.
                3 -> if (user == null) LoginPrompt("登录后查看消息", onOpenLogin) else MessagesTab()
                4 -> MyScreen(onOpenLogin, onOpenChannels)
            }
        }
        // The dismiss callback only clears the flag; approvalName keeps its last value until the
        // collector sets it again.
        if (showApproval.value) MerchantApprovalDialog(approvalName.value) { showApproval.value = false }
        NavigationBar(containerColor = Color.White) {
            // The index i is the position in `tabs`, so the numbers in the `when` above and the `i
            // == 2` check depend on that list's order. Item 2 never becomes selected: logged out
            // it calls onOpenLogin, logged in onOpenChannels("publish"). Every other item only
            // sets `selected`.
            tabs.forEachIndexed { i, tab ->
                NavigationBarItem(
                    selected = selected.intValue == i,
                    onClick = {
                        if (i == 2) { if (user == null) onOpenLogin() else onOpenChannels("publish") }
                        else selected.intValue = i
                    },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(tab.title, fontSize = 11.sp) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = LorveroRed, selectedTextColor = LorveroRed, indicatorColor = Color.Transparent,
                    ),
                )
            }
        }
    }
}

/** 未登录时的占位：一句说明和“登 录”按钮。 */
@Composable
private fun LoginPrompt(text: String, onOpenLogin: () -> Unit) {
    // Fills the slot and centres the text and button as a group, with 14 dp between them.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = Color.Gray, fontSize = 14.sp)
        Button(
            onClick = onOpenLogin,
            colors = ButtonDefaults.buttonColors(containerColor = LorveroRed),
            content = ComposableSingletonsMainTabs.loginButtonContent,
        )
    }
}
