package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is one top-level instance, so every recomposition receives the same reference. This
 * spacer adds a 26 dp gap as a lazy list item.
 */
internal val itemSpacerA: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

/**
 * The second argument is the content description that accessibility services read aloud. The icon
 * is drawn at 22 dp.
 */
internal val backIconA: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

internal val backIconB: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

internal val itemSpacerB: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

internal val backIconC: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

internal val itemSpacerC: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}

internal val backIconD: @Composable (() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(22.dp))
}

internal val itemSpacerD: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(26.dp))
}
