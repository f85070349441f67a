/*
 * Provides shared composable lambdas for the learn search screen: a 22 dp back-arrow icon with a
 * content description, and a 26 dp spacer used as a lazy list item.
 */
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
 * A top-level val is created only once, so every use shares this same lambda instance.
 */
internal val searchBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp)) }

// Spacing item in the results list
internal val searchListSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(26.dp)) }
