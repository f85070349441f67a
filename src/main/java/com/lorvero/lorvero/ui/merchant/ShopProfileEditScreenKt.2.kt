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

private val MerchAccent = Color(0xFFE05A25)

/** Endereço: linha de seleção no mapa, cidade e CEP. */
@Composable
private fun LocationFields(
    shop: ShopProfile,
    setMapPickerOpen: (Boolean) -> Unit,
    setProfile: (ShopProfile?) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { setMapPickerOpen(true) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Place,
            contentDescription = null,
            tint = MerchAccent,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(8.dp))
        // An empty address shows the grey placeholder; tapping anywhere on the row opens the map
        // picker.
        Text(
            shop.address.ifEmpty { "地图选点 / 搜索地址" },
            modifier = Modifier.weight(1f),
            color = if (shop.address.isEmpty()) Color(0xFFBBBBBB) else Color.Black,
            fontSize = 14.sp,
            maxLines = 2,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Color(0xFFCCCCCC),
            modifier = Modifier.size(18.dp),
        )
    }
    // This row appears only when city or state is set; a bairro alone does not show it.
    if (shop.city.isNotEmpty() || shop.state.isNotEmpty()) {
        HorizontalDivider(color = Color(0xFFF5F5F5))
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("城市", color = Color(0xFF999999), fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            // Empty parts are dropped before joining, e.g. bairro "", city "A", state "B" gives "A
            // · B".
            Text(
                listOf(shop.bairro, shop.city, shop.state)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · "),
                fontSize = 14.sp,
            )
        }
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("CEP") {
        PlainField(
            shop.cep,
            "选填",
            onValueChange = { setProfile(shop.copy(cep = it)) },
            number = true,
        )
    }
}

private fun onSaveClick(
    shop: ShopProfile?,
    setError: (String?) -> Unit,
    setSaving: (Boolean) -> Unit,
    scope: CoroutineScope,
    context: Context,
    savedMessage: MutableState<String?>,
    onSaved: () -> Unit,
) {
    // A profile that is not loaded yet makes the click do nothing, with no error shown.
    if (shop == null) return
    // Whitespace is trimmed before counting, so "  a " counts as 1 character and is rejected
    // without saving.
    if (shop.companyName.trim().length < 2) {
        setError("店铺名称至少 2 个字")
        return
    }
    setSaving(true)
    // Clears any earlier error so only the outcome of this save is shown.
    setError(null)
    scope.launch {
        try {
            ShopProfileEditRepository.saveShopProfile(context, shop)
            savedMessage.value = "店铺信息已保存"
            // The 800 ms pause keeps the saved message on screen before onSaved runs.
            delay(800)
            onSaved()
        } catch (e: Exception) {
            // An exception without a message falls back to the generic failure text.
            setError(e.message ?: "保存失败")
        } finally {
            // Runs after success and failure alike, so the saving state is always cleared once the
            // coroutine ends.
            setSaving(false)
        }
    }
}

/** Conteúdo do botão salvar: indicador enquanto salva, senão o rótulo. */
@Composable
private fun RowScope.SaveButtonContent(saving: Boolean) {
    if (saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun closeCategorySheet(setCategorySheetOpen: (Boolean) -> Unit) {
    setCategorySheetOpen(false)
}

/** Aplica a categoria escolhida pelo rótulo; rótulos desconhecidos são ignorados. */
private fun onCategoryPicked(
    label: String,
    categories: List<MerchantCategory>,
    profile: ShopProfile?,
    setProfile: (ShopProfile?) -> Unit,
) {
    val category = categories.firstOrNull { it.label == label } ?: return
    // A null profile stays null, so the picked category is discarded.
    setProfile(profile?.copy(categoryId = category.id, categoryLabel = category.label))
}
