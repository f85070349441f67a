package com.lorvero.lorvero.ui.merchant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvero.lorvero.ui.publish.PlainField

private fun openFlag(open: MutableState<Boolean>) {
    open.value = true
}

@Composable
private fun ColumnScope.DescriptionField(
    profile: ShopProfile,
    profile0: MutableState<ShopProfile>,
    formCard: ColumnScope
) {
    Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
        // The callback is remembered per profile value. Keying on profile rebuilds it after each
        // edit, so copy() starts from the current fields and not from an earlier snapshot that
        // would drop edits made since.
        PlainField(
            value = profile.description,
            onValueChange = remember(profile) { { v -> setProfile(profile0, profile.copy(description = v)) } },
            placeholder = "介绍一下你的店铺 / 公司(经营内容、特色等)",
            minHeight = 90.dp,
        )
    }
}

@Composable
private fun ColumnScope.ContactFields(
    profile: ShopProfile,
    profile0: MutableState<ShopProfile>,
    formCard: ColumnScope
) {
    FieldRow("联系人") {
        // Each field replaces the whole ShopProfile through copy(), so only contactName changes
        // and the other contact fields stay as they are.
        PlainField(
            value = profile.contactName,
            onValueChange = remember(profile) { { v -> setProfile(profile0, profile.copy(contactName = v)) } },
            placeholder = "请输入",
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    // 电话 / WhatsApp 使用电话键盘
    FieldRow("电话") {
        PlainField(
            value = profile.contactPhone,
            onValueChange = remember(profile) { { v -> setProfile(profile0, profile.copy(contactPhone = v)) } },
            placeholder = "请输入",
            phone = true,
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("WhatsApp") {
        PlainField(
            value = profile.contactWhatsapp,
            onValueChange = remember(profile) { { v -> setProfile(profile0, profile.copy(contactWhatsapp = v)) } },
            placeholder = "请输入",
            phone = true,
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("微信") {
        PlainField(
            value = profile.contactWechat,
            onValueChange = remember(profile) { { v -> setProfile(profile0, profile.copy(contactWechat = v)) } },
            placeholder = "请输入",
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("邮箱") {
        // Unlike the other fields, email edits go through onEmailChanged and not straight to
        // setProfile.
        PlainField(
            value = profile.contactEmail,
            onValueChange = remember(profile) { { v -> onEmailChanged(profile, profile0, v) } },
            placeholder = "请输入",
        )
    }
}
