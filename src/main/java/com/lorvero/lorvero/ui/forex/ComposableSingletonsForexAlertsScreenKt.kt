package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

/** Shared composable lambdas of ForexAlertsScreen.kt. */
internal object `ComposableSingletons$ForexAlertsScreenKt` {

	/**
	 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. It
	 * captures nothing, so one shared instance serves every use.
	 */
	internal val `lambda$1543512935`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(10.dp))
	}

	internal val `lambda$1154752564`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "关闭"
		)
	}

	internal val `lambda$1337488464`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(80.dp))
	}

	/**
	 * A fixed tint overrides the ambient content colour, so the icon looks the same in any
	 * container.
	 */
	internal val `lambda$1376031152`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Delete,
			contentDescription = "删除",
			tint = Color(4291611852)
		)
	}
}
