package com.lorvero.lorvero.ui.merchant

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvero.lorvero.ui.publish.PlainField

private fun launchImagePicker(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // The result type is `Uri?`, so the launcher's callback can receive null, and ImageOnly
    // restricts the picker to images.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// ── Form card ─────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ShopProfileFormContent(
    profile: ShopProfile,
    localProfile: MutableState<ShopProfile>,
    showCategorySheet: MutableState<Boolean>,
    showHoursSheet: MutableState<Boolean>
) {
    // 店铺名称
    FieldRow(label = "店铺名称", required = true) {
        // Each edit stores a copy of `profile`, not of `localProfile.value`, with only
        // `companyName` replaced, so any other field that differs between the two is overwritten
        // by the `profile` value.
        PlainField(
            value = profile.companyName,
            onValueChange = { v -> localProfile.value = profile.copy(companyName = v) },
            placeholder = "请输入"
        )
    }

    HorizontalDivider(color = Color(0xFFF5F5F5))

    // Exact, case-sensitive match: only "general" shops get the tappable category row; every other
    // value gets the read-only type row.
    if (profile.industryType == "general") {
        // 主营类目 (仅当 industry_type == 'general' 可改)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showCategorySheet.value = true }
                .padding(horizontal = 0.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            LabelText("主营类目", required = true)
            Spacer(Modifier.weight(1f))
            // A null label shows the grey placeholder. The Spacer above pushes the value and arrow
            // to the end.
            Text(
                profile.categoryLabel ?: "请选择",
                fontSize = 14.sp,
                color = if (profile.categoryLabel != null) Color.Black else Color(0xFFBBBBBB)
            )
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp),
                tint = Color(0xFFCCCCCC)
            )
        }
    } else {
        // 店铺类型 (只读行)
        Row(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            LabelText("店铺类型")
            Spacer(Modifier.weight(1f))
            // Any `industryType` other than the three listed falls back to "普通商家". "general" never
            // reaches here because it takes the branch above.
            Text(
                when (profile.industryType) {
                    "restaurant" -> "华人餐厅"
                    "market"     -> "华人超市"
                    "retail"     -> "零售/批发"
                    else         -> "普通商家"
                },
                fontSize = 14.sp,
                color = Color(0xFF999999)
            )
        }
    }

    HorizontalDivider(color = Color(0xFFF5F5F5))

    // 营业时间
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showHoursSheet.value = true }
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        LabelText("营业时间")
        Spacer(Modifier.width(12.dp))
        // Hours that exist but are not configured count as unset, so they show "未设置" in grey just
        // like null.
        val hours = profile.hours?.takeIf { it.isConfigured }
        // Weight plus maxLines = 2 lets a long summary wrap within the remaining width instead of
        // pushing the arrow off the row.
        Text(
            hours?.summaryText() ?: "未设置",
            fontSize = 13.sp,
            color = if (hours != null) Color.Black else Color(0xFFBBBBBB),
            modifier = Modifier.weight(1f),
            maxLines = 2
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            Modifier.size(18.dp),
            tint = Color(0xFFCCCCCC)
        )
    }

}
