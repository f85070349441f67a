/*
 * Holds four fixed composable lambdas for a screen that lists sounds to practise: a back-arrow
 * icon, a grey hint line, a blank spacer and a close icon. Each is a property of the object, so
 * every access returns the same lambda instance. The two with a LazyItemScope receiver can only
 * run as items inside a lazy list.
 */
@file:Suppress("TooManyFunctions")

package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLearnDefectsScreenKt {
    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda328509635`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
        )
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-1064486987`: @Composable LazyItemScope.() -> Unit = @Composable {
        // The hint says these sounds were read several times without reaching the standard score.
        // Colour 0xFF999999 has alpha FF, so it is fully opaque mid-grey.
        Text(
            text = "这些音之前反复读了几次都没到标准分，挑一个练一练吧",
            modifier = Modifier.padding(top = 10.dp, bottom = 6.dp),
            color = Color(0xFF999999),
            fontSize = 12.sp,
        )
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda860206572`: @Composable LazyItemScope.() -> Unit = @Composable {
        // Adds 60dp of blank vertical space as its own list item.
        Spacer(Modifier.height(60.dp))
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-446224085`: @Composable () -> Unit = @Composable {
        // The explicit tint overrides Icon's default tint, which comes from LocalContentColor.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF999999),
        )
    }

}
