package com.lorvero.lorvero.ui.merchant

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.R
import com.lorvero.lorvero.ui.circle.LocationResult
import com.lorvero.lorvero.ui.circle.MapLocationPicker
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.publish.ListPickerSheet
import kotlinx.coroutines.launch

// Shop profile editor: loads the shop profile and categories, and hosts the
// pickers for categories, location and business hours.
@Composable
fun ShopProfileEditScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<ShopProfile?>(null) }
    val categories = remember { mutableStateOf<List<MerchantCategory>>(emptyList()) }
    var selectedUri by remember { mutableStateOf<Uri?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Location chosen for the shop. When set, it takes precedence in the location
    // row and in the next save.
    var location by remember { mutableStateOf<LocationResult?>(null) }
    var showCategoryPicker by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }
    var showHoursPicker by remember { mutableStateOf(false) }

    // A cancelled pick delivers null, which clears any earlier selection.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> selectedUri = uri }

    // Runs once when the screen enters composition; nothing here reruns it, so a failed load stays
    // failed until the screen is reopened.
    LaunchedEffect(Unit) {
        val access = Graph.auth.validAccessToken()
        // Without a token there is nothing to load, so show the failure state instead of an
        // endless spinner.
        if (access == null) {
            loadFailed = true
            return@LaunchedEffect
        }
        runCatching {
            val loaded = MerchantShopApi.profile(access)
            profile.value = loaded
            // Categories are fetched only for "general" shops. For other shops the category picker
            // opens with an empty list.
            if (loaded.industryType == "general") {
                // A failed category fetch falls back to an empty list and does not mark the whole
                // profile load as failed.
                categories.value = runCatching { MerchantApi.meta(access).categories }.getOrDefault(emptyList())
            }
        }.onFailure {
            loadFailed = true
        }
    }

    FullScreenPage(
        title = "店铺资料",
        onBack = onDismiss,
        bodyBackground = PageBg,
    ) {
        // Failure is checked before the null profile, because a failed load leaves the profile
        // null and would otherwise show the loader forever.
        when {
            loadFailed -> EmptyState(R.drawable.ic_nav_home, "店铺资料加载失败，请下拉重试")
            profile.value == null -> LoadingN()
            else -> {
                // The location row prefers the chosen location over the saved one.
                val shownLocation = location ?: profile.value?.let {
                    LocationResult(it.locationText, it.latitude, it.longitude)
                }
                // The profile is non-null in this branch, so the `!!` here and in the edit
                // callbacks holds while the panel is shown.
                ShopProfilePanel(
                    profile = profile.value!!,
                    selectedUri = selectedUri,
                    locationValue = shownLocation,
                    busy = busy,
                    onPickImage = {
                        launcher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onBackgroundClick = { showCategoryPicker = true },
                    onNameChange = { profile.value = profile.value!!.copy(name = it) },
                    onHeadlineChange = { profile.value = profile.value!!.copy(headline = it) },
                    onIntroChange = { profile.value = profile.value!!.copy(intro = it) },
                    onHoursClick = { showHoursPicker = true },
                    onLocationClick = { showLocationPicker = true },
                    onCategoryClick = { showCategoryPicker = true },
                    onSave = {
                        val current = profile.value ?: return@ShopProfilePanel
                        scope.launch {
                            busy = true
                            // The message is either the success text or the exception's message,
                            // so the `error(...)` text below is what the toast shows.
                            val message = runCatching {
                                val token = Graph.auth.validAccessToken()
                                    ?: error("登录已失效，请重新登录")
                                // Include the selected location coordinates in the
                                // PATCH when present.
                                val patch = MerchantShopApi.ShopProfileUpdateRequest(
                                    name = current.name,
                                    headline = current.headline,
                                    intro = current.intro,
                                    category = current.category,
                                    background = current.background,
                                    hours = current.hours,
                                    locationText = current.locationText,
                                    latitude = location?.latitude ?: current.latitude,
                                    longitude = location?.longitude ?: current.longitude,
                                )
                                // The server's response replaces the local profile, so edits made
                                // while the request was in flight are lost.
                                profile.value = MerchantShopApi.updateProfile(token, patch)
                                // The image selection is cleared only on success. After a failure
                                // it stays selected for another attempt.
                                selectedUri = null
                                "保存成功"
                            }.getOrElse { (it.message ?: "保存失败") }
                            // Reset on both outcomes, before the toast, so the panel is usable
                            // again.
                            busy = false
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                )
            }
        }
    }
        if (showCategoryPicker) {
            // Selection is matched by label, so with duplicate labels the first matching category
            // wins. `isCommon` is reset to null on every pick.
            ListPickerSheet(
                title = "主营类目",
                options = categories.value.map { it.label },
                onDismiss = { showCategoryPicker = false },
                onSelect = { label ->
                    val selected = categories.value.firstOrNull { it.label == label } ?: return@ListPickerSheet
                    val currentProfile = profile.value ?: return@ListPickerSheet
                    profile.value = currentProfile.copy(
                        categoryCode = selected.code,
                        category = selected.label,
                        isCommon = null,
                    )
                },
            )
        }
        if (showLocationPicker) {
            // Open the map picker; the picked place is written to the profile for
            // the next save.
            MapLocationPicker(
                onSelect = { result ->
                    // Reflect the coordinates on the profile so a save includes them.
                    profile.value = profile.value?.copy(
                        locationText = result.address,
                        latitude = result.latitude,
                        longitude = result.longitude,
                    )
                },
                onDismiss = { showLocationPicker = false },
            )
        }
        if (showHoursPicker) {
            // Open the hours editor over the current hours.
            BusinessHoursEditorScreen(
                initialText = profile.value?.hours,
                onSave = { result ->
                    profile.value = profile.value?.copy(hours = result)
                },
                onDismiss = { showHoursPicker = false },
            )
        }
}

private val PageBg = Color(0xFFF5F5F5)
