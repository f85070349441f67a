package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Holder for the shared slot lambdas of the new-category dialog in ShopBatchPublish.kt.
 */
internal object `ComposableSingletons$ShopBatchPublishKt` {
  /** "创建" confirm button text of the new-category dialog. */
  internal val `lambda$_2046413550`: @Composable RowScope.() -> Unit = {
    Text(
      "创建",
      color =
        MerchAccent,
    )
  }

  /** Cancel button text of the new-category dialog. */
  internal val `lambda$1703681172`: @Composable RowScope.() -> Unit = {
    Text("取消", color = Color.Gray)
  }

  /** Title text of the new-category dialog. */
  internal val `lambda$2017536985`: @Composable () -> Unit = {
    Text("新建分类")
  }

  /** Text-field label of the new-category dialog. */
  internal val `lambda$_1607566509`: @Composable () -> Unit = {
    Text("分类名")
  }
}
