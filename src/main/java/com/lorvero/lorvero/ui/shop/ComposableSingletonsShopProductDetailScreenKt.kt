@file:Suppress(
    "PropertyName"
)

@file:Suppress("ktlint:standard:function-naming")

package com.lorvero.lorvero.ui.shop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the product detail screen.
internal object `ComposableSingletons$ShopProductDetailScreenKt` {
  /**
   * This is the same 22dp back arrow as on the manage screen. AutoMirrored flips it in
   * right-to-left layouts, and screen readers read out the description.
   */
  internal val `lambda$608387221`: @Composable () -> Unit = {
    Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp)
        )
  }
}
