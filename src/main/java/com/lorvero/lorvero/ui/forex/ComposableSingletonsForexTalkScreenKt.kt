package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared composable lambdas of ForexTalkScreen.kt. */
internal object `ComposableSingletons$ForexTalkScreenKt` {

	internal val `lambda$1780479018`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(10.dp))
	}

	internal val `lambda$_1110288436`: @Composable () -> Unit = {
		Text(
			text = "删除"
		)
	}

	internal val `lambda$130661091`: @Composable () -> Unit = {
		Text(
			text = "举报"
		)
	}

	internal val `lambda$_2061792717`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "关闭"
		)
	}

	/**
	 * Left at Icon's default 24dp, unlike the 16dp MoreVert in the comment sheet. The null
	 * description leaves the announcement to the enclosing control.
	 */
	internal val `lambda$1709785168`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.MoreVert,
			contentDescription = null,
			tint = Color(4291611852)
		)
	}

	internal val `lambda$1078125340`: @Composable () -> Unit = {
		Text(
			text = "分享你的汇率观点…"
		)
	}

	/**
	 * At 12dp, white on whatever sits behind it. The description keeps the remove action announced
	 * despite the small size.
	 */
	internal val `lambda$1142465649`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "移除",
			modifier = Modifier.size(12.dp),
			tint = Color.White
		)
	}

	internal val `lambda$_1157737908`: @Composable () -> Unit = {
		Text(
			text = "拉黑"
		)
	}

	/**
	 * Row height is 14 + 20 + 14 = 48dp: the 20dp spinner plus 14dp of padding above and below.
	 */
	internal val `lambda$1976598789`: @Composable LazyItemScope.() -> Unit = {
		Box(
			modifier = Modifier
				.fillMaxWidth()
				.padding(vertical = 14.dp),
			contentAlignment = Alignment.Center
		) {
			// The explicit 20dp overrides the indicator's default size. Changing it changes the
			// 48dp row height worked out above.
			CircularProgressIndicator(
				modifier = Modifier.size(20.dp),
				color = FXColor.brand
			)
		}
	}

	/**
	 * Adds a fixed 80dp of blank list space. Changing it shifts everything placed after it.
	 */
	internal val `lambda$447925473`: @Composable LazyItemScope.() -> Unit = {
		Spacer(modifier = Modifier.height(80.dp))
	}
}
