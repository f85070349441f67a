/*
 * Renders an editor for a merchant's shop profile. The profile is loaded once with the current
 * access token and kept in a single MutableState that the whole form reads and writes. Every edit,
 * whether typed into a field or returned from the category, map or hours pickers, replaces that
 * state with a copy of the profile carrying the new value, and the screen recomposes from that
 * copy. The picked logo is kept apart in its own Uri state. Saving is launched on the main
 * dispatcher through SaveShopProfileAction, which receives the saving flag, the error text, the
 * rendered profile, the picked logo and the dismiss callback.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.R
import com.lorvero.lorvero.ui.circle.LocationResult
import com.lorvero.lorvero.ui.circle.MapLocationPicker
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.publish.ListPickerSheet
import com.lorvero.lorvero.ui.publish.PlainField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accent colour shared by the required-field star, the progress spinners, the error text, the map
 * pin icon and the save button.
 */
private val MerchAccent = Color(0xFFE05A25)

/**
 * Grey page background, also filled behind the logo thumbnail.
 */
private val PageBg = Color(0xFFF5F5F5)

// Shop profile editor: loads the shop profile and categories, and hosts the
// pickers for categories, location and business hours.
@Composable
fun ShopProfileEditScreen(onDismiss: () -> Unit) {
    // Captured during composition because the save action runs later in a coroutine, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Scope bound to this composition, so a save launched from it is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Null until the load succeeds. The form is rendered only once it holds a profile, and every
    // edit replaces the whole value.
    val profile = remember { mutableStateOf<ShopProfile?>(null) }
    // Stays empty unless the shop's industry type is general, because only then is the category
    // row editable.
    val categories = remember { mutableStateOf<List<MerchantCategory>>(emptyList()) }
    var loadFailed by remember { mutableStateOf(false) }
    // Guards against double submission: the save button ignores taps while this is true.
    val saving = remember { mutableStateOf(false) }
    // Locally picked logo. When set, it takes precedence over the stored logo URL in the
    // thumbnail.
    val logoUri = remember { mutableStateOf<Uri?>(null) }
    // An empty string means no error, and the error line is hidden.
    val errorText = remember { mutableStateOf("") }
    val showCategorySheet = remember { mutableStateOf(false) }
    val showHoursSheet = remember { mutableStateOf(false) }
    // A plain delegated var, unlike the sheet flags, which are passed as MutableState so child
    // composables can set them.
    var showLocationPicker by remember { mutableStateOf(false) }

    // A cancelled pick delivers null, which keeps any earlier selection.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> if (uri != null) logoUri.value = uri }

    // Keyed on Unit, so the load runs once per entry into composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Without a valid token nothing is requested, and the failure state is shown directly.
        val access = Graph.auth.validAccessToken()
        if (access == null) {
            loadFailed = true
            return@LaunchedEffect
        }
        // Any failure of the profile request switches to the failure state and leaves profile
        // null.
        runCatching {
            val loaded = MerchantShopApi.profile(access)
            profile.value = loaded
            // Category metadata is fetched only for general shops. A failed category request falls
            // back to an empty list, so the profile still shows but the category sheet has no
            // items.
            if (loaded.industryType == "general") {
                categories.value = runCatching { MerchantApi.meta(access).categories }.getOrDefault(emptyList())
            }
        }.onFailure {
            loadFailed = true
        }
    }

    // Back navigation calls onDismiss directly, with no save.
    FullScreenPage(
        title = "店铺资料",
        onBack = onDismiss,
        background = PageBg,
    ) {
        // Failure is checked before loading, so a failed load never leaves the spinner running.
        when {
            loadFailed -> EmptyState(R.drawable.ic_nav_home, "店铺资料加载失败，请下拉重试")
            profile.value == null -> LoadingState()
            else -> {
                // The preceding branch has ruled out null for this read; p is the snapshot this
                // composition draws every field from.
                val p = profile.value!!
                // Weight 1f lets the scrolling form take the space left above the fixed save
                // button.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 14.dp)) {
                        // Tapping the thumbnail opens the system photo picker, and the chosen
                        // image replaces the stored logo in the preview.
                        FieldRow("店铺 Logo") {
                            AsyncImage(
                                logoUri.value ?: p.logoUrl, "店铺 Logo",
                                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(PageBg).clickable { launchImagePicker(launcher) },
                                contentScale = ContentScale.Crop,
                            )
                        }
                        HorizontalDivider(color = Color(0xFFF5F5F5))
                        ShopProfileFormContent(p, profile, showCategorySheet, showHoursSheet)
                    }
                    // Each section is its own white rounded card with the same horizontal padding,
                    // separated by the 12dp column spacing.
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 14.dp)) {
                        DescriptionField(p, profile, this)
                    }
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 14.dp)) {
                        ContactFields(p, profile, this)
                    }
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 14.dp)) {
                        LocationFields(p, { showLocationPicker = it }, { profile.value = it })
                    }
                    if (errorText.value.isNotEmpty()) Text(errorText.value, color = MerchAccent, fontSize = 13.sp)
                }
                // A tap during a running save returns early. Otherwise the flag is set and the
                // previous error cleared before the action is launched, so the spinner appears at
                // once.
                Button(
                    onClick = {
                        if (saving.value) return@Button
                        saving.value = true
                        errorText.value = ""
                        scope.launch(Dispatchers.Main) { SaveShopProfileAction(saving, context, p, logoUri, onDismiss, errorText)() }
                    },
                    modifier = Modifier.fillMaxWidth().padding(12.dp).height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MerchAccent),
                ) { SaveButtonContent(saving.value) }
            }
        }
    }
        // The flag is set from the category row in ShopProfileFormContent and cleared through
        // closeCategorySheet.
        if (showCategorySheet.value) {
            // Selection is matched by label, so with duplicate labels the first matching category
            // wins.
            ListPickerSheet(
                title = "主营类目",
                items = categories.value.map { it.label },
                onDismiss = { closeCategorySheet { showCategorySheet.value = it } },
                onPick = { label -> onCategoryPicked(label, categories.value, profile.value) { profile.value = it } },
            )
        }
        if (showLocationPicker) {
            // Open the map picker; the picked place is written to the profile for
            // the next save.
            MapLocationPicker(
                onSelect = { result -> onLocationResult(profile, result) },
                onDismiss = { showLocationPicker = false },
            )
        }
        if (showHoursSheet.value) {
            // Open the hours editor over the current hours.
            BusinessHoursEditorScreen(
                initialText = profile.value?.hours,
                onSave = { result -> onBusinessHoursPicked(profile, result) },
                onDismiss = { showHoursSheet.value = false },
            )
        }
}

@Composable
private fun EmptyState(@DrawableRes icon: Int, text: String) {
    // Shared failure placeholder: an icon and a message, centred 120dp below the top.
    Column(Modifier.fillMaxWidth().padding(top = 120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painterResource(icon), null, Modifier.size(48.dp), tint = Color(0xFFCCCCCC))
        Spacer(Modifier.height(12.dp))
        Text(text, color = Color(0xFF999999), fontSize = 14.sp)
    }
}

@Composable
private fun LoadingState() {
    Box(Modifier.fillMaxWidth().padding(top = 120.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MerchAccent)
    }
}

/**
 * Single writer for the profile state used by the description and contact fields. Assigning a new
 * object is what makes every reader recompose.
 */
private fun setProfile(profileState: MutableState<ShopProfile?>, value: ShopProfile) {
    profileState.value = value
}

private fun onEmailChanged(profile: ShopProfile, profileState: MutableState<ShopProfile?>, v: String) {
    setProfile(profileState, profile.copy(contactEmail = v.trim()))
}

private fun openFlag(open: MutableState<Boolean>) {
    open.value = true
}

@Composable
private fun ColumnScope.DescriptionField(
    profile: ShopProfile,
    profileState: MutableState<ShopProfile?>,
    formCard: ColumnScope
) {
    Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
        // The change lambda is remembered per profile instance, so a fresh lambda is built
        // whenever the profile it copies from changes. This keeps each edit from copying an older
        // profile and dropping other edits.
        PlainField(
            value = profile.description,
            onValueChange = remember(profile) { { v -> setProfile(profileState, profile.copy(description = v)) } },
            placeholder = "介绍一下你的店铺 / 公司(经营内容、特色等)",
            minHeight = 90.dp,
        )
    }
}

@Composable
private fun ColumnScope.ContactFields(
    profile: ShopProfile,
    profileState: MutableState<ShopProfile?>,
    formCard: ColumnScope
) {
    // Each contact field copies from the current profile, so edits to different fields add up
    // instead of overwriting each other.
    FieldRow("联系人") {
        PlainField(
            value = profile.contactName,
            onValueChange = remember(profile) { { v -> setProfile(profileState, profile.copy(contactName = v)) } },
            placeholder = "请输入",
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    // 电话 / WhatsApp 使用电话键盘
    FieldRow("电话") {
        PlainField(
            value = profile.contactPhone,
            onValueChange = remember(profile) { { v -> setProfile(profileState, profile.copy(contactPhone = v)) } },
            placeholder = "请输入",
            phone = true,
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("WhatsApp") {
        PlainField(
            value = profile.contactWhatsapp,
            onValueChange = remember(profile) { { v -> setProfile(profileState, profile.copy(contactWhatsapp = v)) } },
            placeholder = "请输入",
            phone = true,
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    FieldRow("微信") {
        PlainField(
            value = profile.contactWechat,
            onValueChange = remember(profile) { { v -> setProfile(profileState, profile.copy(contactWechat = v)) } },
            placeholder = "请输入",
        )
    }
    HorizontalDivider(color = Color(0xFFF5F5F5))
    // The email routes through onEmailChanged for trimming, unlike the other contact fields.
    FieldRow("邮箱") {
        PlainField(
            value = profile.contactEmail,
            onValueChange = remember(profile) { { v -> onEmailChanged(profile, profileState, v) } },
            placeholder = "请输入",
        )
    }
}


// ─── Helpers ─────────────────────────────────────────────────────────────────

@Composable
private fun LabelText(text: String, required: Boolean = false) {
    // The star is drawn after the label text, aligned to its top.
    Row(verticalAlignment = Alignment.Top) {
        Text(text, fontSize = 14.sp)
        if (required) Text(" *", color = MerchAccent, fontSize = 14.sp)
    }
}

@Composable
private fun FieldRow(label: String, required: Boolean = false, field: @Composable () -> Unit) {
    // The label column is a fixed 100dp and the field takes the rest, so labels line up across
    // rows.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(100.dp)) { LabelText(label, required) }
        Box(Modifier.weight(1f)) { field() }
    }
}

// Fields the location result leaves out keep the stored profile's values.
private fun onLocationResult(p: MutableState<ShopProfile?>, r: LocationResult) {
    // A result that arrives while no profile is loaded is dropped. Latitude and longitude are
    // always replaced, while empty text or null parts keep the stored values. For example, empty
    // text with a null cidade keeps the stored address and city.
    p.value = p.value?.let {
        it.copy(
            address   = r.text.ifEmpty { it.address ?: "" },
            state     = r.estado  ?: it.state  ?: "",
            city      = r.cidade  ?: it.city   ?: "",
            bairro    = r.bairro  ?: it.bairro ?: "",
            cep       = r.cep     ?: it.cep    ?: "",
            lat       = r.latitude,
            lng       = r.longitude
        )
    }
}

private fun onBusinessHoursPicked(p: MutableState<ShopProfile?>, h: BusinessHours) {
    // Ignored while no profile is loaded.
    p.value = p.value?.copy(hours = h)
}

private fun launchImagePicker(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // ImageOnly limits the picker to images; the result arrives in the launcher callback set up in
    // ShopProfileEditScreen.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// ── Form card ─────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.ShopProfileFormContent(
    profile: ShopProfile,
    localProfile: MutableState<ShopProfile?>,
    showCategorySheet: MutableState<Boolean>,
    showHoursSheet: MutableState<Boolean>
) {
    // 店铺名称
    FieldRow(label = "店铺名称", required = true) {
        // Copies from the profile passed in, which after each recomposition is the latest state.
        PlainField(
            value = profile.companyName,
            onValueChange = { v -> localProfile.value = profile.copy(companyName = v) },
            placeholder = "请输入"
        )
    }

    HorizontalDivider(color = Color(0xFFF5F5F5))

    // Only general shops get a tappable category row; every other industry type shows a read-only
    // type label instead.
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
            // Shows a grey placeholder when no category label is set.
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
            // The three known industry types map to fixed labels, and any other value falls back
            // to the default merchant label.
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
        // Hours count as set only when isConfigured() returns true; otherwise the row shows the
        // unset placeholder in grey.
        val hours = profile.hours?.takeIf { it.isConfigured() }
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

/** Endereço: linha de seleção no mapa, cidade e CEP. */
@Composable
private fun LocationFields(
    shop: ShopProfile,
    setMapPickerOpen: (Boolean) -> Unit,
    setProfile: (ShopProfile?) -> Unit,
) {
    // Tapping the address row raises the map picker flag through the callback.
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
        // An empty address shows a grey hint in place of the address.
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
    // The city row appears only when city or state is non-empty. Its text joins the non-empty
    // values among bairro, city and state with a middle dot; for example, an empty bairro with
    // city A and state B gives "A · B".
    if (shop.city.isNotEmpty() || shop.state.isNotEmpty()) {
        HorizontalDivider(color = Color(0xFFF5F5F5))
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("城市", color = Color(0xFF999999), fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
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
        // Optional numeric entry. Each change writes a copy of the shown profile through
        // setProfile.
        PlainField(
            shop.cep,
            "选填",
            onValueChange = { setProfile(shop.copy(cep = it)) },
            number = true,
        )
    }
}

/** Conteúdo do botão salvar: indicador enquanto salva, senão o rótulo. */
@Composable
private fun RowScope.SaveButtonContent(saving: Boolean) {
    // While saving, a small white spinner replaces the label so the button keeps its size.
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
    // Both id and label are copied, so the category row shows the new label at once. Nothing is
    // written while no profile is loaded.
    setProfile(profile?.copy(categoryId = category.id, categoryLabel = category.label))
}
