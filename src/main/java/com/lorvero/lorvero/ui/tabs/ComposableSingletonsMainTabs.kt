/*
 * Holds the two fixed composable lambdas for the main-tab buttons, one showing the login label and
 * one the logout label, so each label content is a single shared instance.
 */
package com.lorvero.lorvero.ui.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 主标签页的 Compose 相关组件
 */
object ComposableSingletonsMainTabs {
    internal val loginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "登 录"
        )
    }

    internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "退出登录"
        )
    }
}
