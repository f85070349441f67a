package com.lorvero.lorvero.ui.forex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Shared composable lambdas of ForexCommentSheet.kt. */
internal object `ComposableSingletons$ForexCommentSheetKt` {

	/**
	 * This label is what accessibility services announce, since the icon shows no text of its own.
	 */
	internal val `lambda$_1429917200`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Send,
			contentDescription = "发送",
			tint = FXColor.brand
		)
	}

	internal val `lambda$_1928767888`: @Composable () -> Unit = {
		Text(
			text = "举报"
		)
	}

	internal val `lambda$_568440473`: @Composable () -> Unit = {
		Text(
			text = "删除"
		)
	}

	/**
	 * A null description marks the icon as decorative, so accessibility services skip it. The
	 * control wrapping it must carry the label.
	 */
	internal val `lambda$_680549794`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.MoreVert,
			contentDescription = null,
			modifier = Modifier.size(16.dp),
			tint = Color(4291611852)
		)
	}

	internal val `lambda$1976135190`: @Composable LazyItemScope.() -> Unit = {
		Spacer(
			modifier = Modifier.height(60.dp)
		)
	}

	/**
	 * Shrunk to 14dp from Icon's 24dp default. The description is kept, so the action is still
	 * announced at this small size.
	 */
	internal val `lambda$12230536`: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Close,
			contentDescription = "取消回复",
			modifier = Modifier.size(14.dp),
			tint = Color(4288256409)
		)
	}
}
