@file:Suppress(
    "PropertyName"
)

@file:Suppress("ktlint:standard:function-naming")

package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvero.lorvero.ui.theme.LorveroRed

// Shared composable lambdas used by the shop management screen.
internal object `ComposableSingletons$ShopManageScreenKt` {
  /**
   * Each value is built once and shared, so callers pass the same lambda instance on every
   * recomposition. This one is a lazy-list item that only adds 90dp of empty height.
   */
  internal val `lambda$1900045446`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(90.dp))
  }

  /**
   * The delete label is tinted LorveroRed to set it apart from neutral labels such as cancel. The
   * RowScope value below shows the same text for row-based slots.
   */
  internal val `lambda$_31690527`: @Composable () -> Unit = {
    Text(
            text = "删除",
            color = LorveroRed
        )
  }

  internal val `lambda$205774390`: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  /**
   * Restoring to on-sale tells the user to check the listing first. Restoring to delisted carries
   * no such prompt.
   */
  internal val `lambda$_978472291`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复到在售（先核对信息）")
  }

  internal val `lambda$_451078241`: @Composable RowScope.() -> Unit = {
    Text(text = "恢复到已下架")
  }

  internal val `lambda$_442818380`: @Composable RowScope.() -> Unit = {
    Text(
                text = "删除",
                color = LorveroRed
            )
  }

  internal val `lambda$_810974085`: @Composable () -> Unit = {
    Text(text = "删除商品")
  }

  internal val `lambda$13779763`: @Composable () -> Unit = {
    Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp)
        )
  }

  internal val `lambda$_1415882528`: @Composable () -> Unit = {
    Text(text = "恢复")
  }

  internal val `lambda$1706180772`: @Composable () -> Unit = {
    Text(text = "恢复商品")
  }

  internal val `lambda$_1531528855`: @Composable () -> Unit = {
    Text(text = "编辑")
  }

  /**
   * contentDescription gives screen readers a label for this icon. The gray tint keeps it subdued.
   */
  internal val `lambda$2124584412`: @Composable () -> Unit = {
    Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    modifier = Modifier.size(20.dp),
                    tint = Color.Gray
                )
  }
}
