package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas of ForexScreen.kt. */
internal object `ComposableSingletons$ForexScreenKt` {

	internal val `lambda$_145718415`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(16.dp))
	}

	internal val `lambda$_1476786891`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(10.dp))
	}

	internal val `lambda$_1544672017`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(12.dp))
	}

	internal val `lambda$_194771660`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(40.dp))
	}

	internal val `lambda$1253235187`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(8.dp))
	}

	/**
	 * Same 12dp as the spacer above, but a separate instance, so changing one height leaves the
	 * other unchanged.
	 */
	internal val `lambda$1351341677`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(12.dp))
	}

	/**
	 * AutoMirrored flips the arrow in right-to-left layouts. The fixed black tint ignores the
	 * surrounding content colour.
	 */
	internal val `lambda$759132724`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			modifier = Modifier.size(22.dp),
			tint = Color.Black
		)
	}

	internal val `lambda$1512064738`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.SwapHoriz,
			contentDescription = "互换",
			tint = FXColor.brand
		)
	}

	/**
	 * Full width with centred content keeps the spinner in the middle of the list row. The
	 * vertical padding adds 40 + 40 = 80dp to the spinner's own height.
	 */
	internal val `lambda$2121108269`: @Composable LazyItemScope.() -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					vertical = 40.dp
				),
			contentAlignment = Alignment.Center
		) {
			// No progress value is given, so it spins indefinitely until this item is removed from
			// the list.
			CircularProgressIndicator(
				color = FXColor.brand
			)
		}
	}

	/**
	 * Only the size is fixed at 12sp. Colour and the rest of the style come from the enclosing
	 * text style.
	 */
	internal val `lambda$496901990`: @Composable () -> Unit = {
		Text(
			text = "金额",
			fontSize = 12.sp
		)
	}
}
