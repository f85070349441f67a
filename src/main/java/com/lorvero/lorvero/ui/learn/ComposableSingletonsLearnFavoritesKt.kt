package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * This holds single shared instances, like the defects screen object: one lambda each, reused by
 * every caller.
 */
internal object ComposableSingletonsLearnFavoritesKt {
    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-904891702`: @Composable () -> Unit = @Composable {
        // This is untinted, so it follows the surrounding LocalContentColor.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
        )
    }

    @Suppress("UnusedPrivateProperty", "ktlint:standard:property-naming")
    val `lambda-1096385267`: @Composable LazyItemScope.() -> Unit = @Composable {
        // This is a fixed 26dp gap that occupies a whole list item.
        Spacer(Modifier.height(26.dp))
    }

}
