package com.lorvero.lorvero

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.lorvero.lorvero.core.AppUpdateStore
import com.lorvero.lorvero.ui.theme.LorveroTheme

@Suppress("unused")
object ComposableSingletonsMainActivityKt {
    val lambda457250177: @Composable () -> Unit = {
        AppRoot()
    }

    /**
     * Wraps AppRoot in LorveroTheme, the same tree that MainActivity.onCreate sets as its content.
     */
    val lambda113500727: @Composable () -> Unit = {
        LorveroTheme(lambda457250177)
    }

    val lambda1780120023: @Composable RowScope.() -> Unit = {
        Text("去更新")
    }

    val lambda295283143: @Composable () -> Unit = {
        Text("发现新版本")
    }

    val lambda1599070256: @Composable () -> Unit = {
        Text("需要更新")
    }

    val lambdaNeg1715699410: @Composable RowScope.() -> Unit = {
        Text("去更新")
    }

    val lambdaNeg1244343060: @Composable RowScope.() -> Unit = {
        Text("稍后再说")
    }

    /**
     * Button for the soft update prompt. Tapping it calls AppUpdateStore.dismissSoft and shows
     * lambdaNeg1244343060 as its label.
     */
    val lambdaNeg176073207: @Composable () -> Unit = {
        TextButton(onClick = { AppUpdateStore.dismissSoft() }, content = lambdaNeg1244343060)
    }
}
