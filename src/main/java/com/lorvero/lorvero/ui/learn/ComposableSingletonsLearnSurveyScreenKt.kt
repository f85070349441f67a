/*
 * Shares two composable lambdas for the learn survey screen: a 22 dp back-arrow icon and gray text
 * content for a skip button.
 */
package com.lorvero.lorvero.ui.learn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val surveyBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp)) }

/**
 * The RowScope receiver fits a button's content slot, so this lambda can be passed directly as
 * that content.
 */
internal val surveySkipButtonContent: @Composable RowScope.() -> Unit = { Text("跳过", color = Color(0xFF999999)) }
