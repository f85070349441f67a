package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each value is created once when the object initializes, so all callers share one lambda
 * instance.
 */
@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
object ComposableSingletonsLearnLessonScreenKt {
    /**
     * A null description means screen readers skip this check icon, unlike the labelled close
     * icon.
     */
    val lambda_265948_app: @Composable() () -> Unit = @Composable { Icon(Icons.Filled.Check, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(36.dp), tint = LearnColor.good) }

    val lambda_1817669365_app: @Composable() () -> Unit = @Composable { Icon(Icons.Filled.Close, "关闭", tint = Color(0xFF8A8A8A)) }

    /**
     * The RowScope receiver fits Row-scoped slots such as button content. This and the restart
     * label are the two choices for an unfinished lesson.
     */
    val lambda_2100357827_app: @Composable() RowScope.() -> Unit = @Composable { Text("继续上次") }

    val lambda_769165756_app: @Composable() () -> Unit = @Composable { Text("上次这节课还没学完") }

    val lambda_1736891329_app: @Composable() RowScope.() -> Unit = @Composable { Text("重新开始") }

    val lambda_587432507_app: @Composable() () -> Unit = @Composable { Text("要接着学没掌握的部分，还是从头重新学一遍？") }
}
