/*
 * Checks an edited shop profile and saves it in a coroutine on the given scope, reporting progress
 * through caller-supplied callbacks. The saving flag is raised before the launch and lowered in
 * finally, so it resets whether the save succeeds or throws. onSaved runs only after a successful
 * save and a short pause.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.publish.PlainField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun onSaveClick(
    shop: ShopProfile?,
    setError: (String?) -> Unit,
    setSaving: (Boolean) -> Unit,
    scope: CoroutineScope,
    context: Context,
    savedMessage: MutableState<String?>,
    onSaved: () -> Unit,
) {
    // A null shop ignores the click entirely, leaving the error and saving state untouched.
    if (shop == null) return
    // Whitespace does not count toward the name length, so " A " trims to "A" (length 1) and is
    // rejected before any save starts.
    if (shop.companyName.trim().length < 2) {
        setError("店铺名称至少 2 个字")
        return
    }
    setSaving(true)
    // Clears any earlier error, such as the name-length one, before a new attempt.
    setError(null)
    scope.launch {
        try {
            ShopProfileEditRepository.saveShopProfile(context, shop)
            savedMessage.value = "店铺信息已保存"
            // Waits 800 ms so the saved message can be seen before onSaved runs.
            delay(800)
            onSaved()
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            setError(e.message ?: "保存失败")
        } finally {
            setSaving(false)
        }
    }
}
