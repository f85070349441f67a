/*
 * Lets the user pick a location on a full-screen map by typing a query, tapping the map or using
 * the device position, and turns that location into a LocationResult. Each lookup asks the Android
 * Geocoder with a pt-BR locale first and falls back to the server geocode endpoint when the
 * Geocoder throws or finds nothing. The local helpers share one set of Compose state (query,
 * result, marker, geocoding, reverseSeq), and the search bar, dropdown, map and bottom panel all
 * read that state. A reverse lookup may write its result only while its sequence number is still
 * the newest. Confirming passes the current result to onSelect and then calls onDismiss.
 */
package com.lorvero.lorvero.ui.circle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.str
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.theme.LorveroRed
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 把 [Address] 规范化成 [LocationResult]（邮编只保留数字和 '-'）。 */
fun Address.toLocationResult(lat: Double, lng: Double): LocationResult {
    // Joins only the non-null street parts, so thoroughfare "Rua X" with subThoroughfare "100"
    // gives "Rua X, 100". If both are null the string is empty and text falls back to featureName,
    // then to "".
    val street = listOf(thoroughfare, subThoroughfare).filterNotNull().joinToString(", ")
    // Keeps only digits and '-', so " 01310 100" becomes "01310100" and "01310-100" is unchanged.
    // A code left empty after filtering becomes null rather than "".
    val postcode = postalCode?.filter { it.isDigit() || it == '-' }?.takeIf { it.isNotEmpty() }
    // The coordinates come from the caller rather than from the Address, so a reverse lookup keeps
    // the exact tapped point. The city uses subAdminArea when locality is null.
    return LocationResult(
        text = street.ifEmpty { featureName ?: "" },
        estado = BrazilStates.code(adminArea),
        cidade = locality ?: subAdminArea,
        bairro = subLocality,
        latitude = lat,
        longitude = lng,
        cep = postcode,
    )
}

/** 把服务器 app-geocode.php 返回的 item 规范化成 [LocationResult]（字段名 text/estado/cidade/bairro/lat/lng）。 */
private fun JSONObject.toLocationResult(): LocationResult = LocationResult(
    text = optString("text"),
    estado = str(this, "estado"),
    cidade = str(this, "cidade"),
    bairro = str(this, "bairro"),
    latitude = optDouble("lat"),
    longitude = optDouble("lng"),
)

/**
 * 服务器地理编码 · 地址文字搜索（Geocoder 不可用/未命中时的兜底）。
 * 异常返回空列表（不崩）。
 */
private suspend fun serverGeocodeSearch(q: String): List<LocationResult> = try {
    // The query is URL-encoded, so "Av Paulista" is sent as "Av+Paulista". The response body is
    // parsed as a JSON object with an "items" array.
    val body = Graph.api.get("/api/v1/app-geocode.php?action=search&q=${URLEncoder.encode(q, "UTF-8")}")
    val items = JSONObject(body).optJSONArray("items")
    // A missing "items" array counts as length 0 and gives an empty list, and entries that are not
    // JSON objects are skipped. CancellationException is rethrown so that a cancelled suggestion
    // search stops instead of returning an empty list.
    buildList { for (i in 0 until (items?.length() ?: 0)) items?.optJSONObject(i)?.toLocationResult()?.let(::add) }
} catch (e: CancellationException) { throw e
} catch (_: Throwable) { emptyList() }

/** 服务器地理编码 · 逆地理编码（点图选点兜底）。 */
private suspend fun serverGeocodeReverse(lat: Double, lng: Double): LocationResult? = try {
    // The coordinates are sent in Kotlin's default Double text form.
    val body = Graph.api.get("/api/v1/app-geocode.php?action=reverse&lat=$lat&lng=$lng")
    // Only the first item is used. A missing or empty array gives null, as does any exception.
    JSONObject(body).optJSONArray("items")?.optJSONObject(0)?.toLocationResult()
} catch (_: Throwable) { null }

/** [LocationResult] 直接转候选（服务器兜底项用）。 */
private fun LocationResult.toSuggest(): GeoSuggest = GeoSuggest(
    title = text.ifEmpty { cidade ?: "" },
    subtitle = listOfNotNull(bairro, cidade, estado).joinToString(" · "),
    result = this,
)

/** [Address] 转候选：title = 街道/地点名，subtitle = 区·市·州代码。 */
private fun Address.toSuggest(): GeoSuggest {
    // The title falls back in order: street parts, then featureName, then the first address line,
    // then "".
    val main = listOfNotNull(thoroughfare, subThoroughfare).joinToString(", ").ifEmpty { featureName ?: getAddressLine(0) ?: "" }
    // Null parts are left out, so an address with no subLocality shows only "city · state".
    val sub = listOfNotNull(subLocality, locality ?: subAdminArea, BrazilStates.code(adminArea)).joinToString(" · ")
    val base = toLocationResult(latitude, longitude)
    // The result text takes the title whenever the title is non-empty, so it can hold the first
    // address line, which toLocationResult never reads.
    val result = base.copy(text = main.ifEmpty { base.text })
    return GeoSuggest(main, sub, result)
}

/**
 * 地图选址（全屏）。
 *
 * - 顶部：搜索框，键入即出候选；按回车或点按钮按地址定位；
 * - 地图：点图落针并逆地理反查；右下「定位到我」；
 * - 底部：当前选中点 + 「使用该位置」按钮，选中后回调 [onSelect] 并关闭。
 */
@Composable
fun MapLocationPicker(
    onSelect: (LocationResult) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The search text. It drives the debounced suggestion effect, and applyResult clears it.
    var query by remember { mutableStateOf("") }
    // The chosen location. The bottom panel shows it, and the confirm button is enabled only while
    // it is non-null.
    var result by remember { mutableStateOf<LocationResult?>(null) }
    // Set while a search or reverse lookup runs. searchAddress is ignored while it is set, and the
    // bottom panel shows a progress line.
    var geocoding by remember { mutableStateOf(false) }
    // Set while a device fix is being fetched. locateMe ignores taps while it is set, and the
    // button shows a spinner.
    var locating by remember { mutableStateOf(false) }
    // Drawn as the only map marker. Taps, search hits and suggestions all move it.
    var marker by remember { mutableStateOf<LatLng?>(null) }
    // 下拉候选：防抖跟手搜索
    var suggestions by remember { mutableStateOf<List<GeoSuggest>>(emptyList()) }
    // Set during the debounce and lookup of suggestions, and shows "searching" when no earlier
    // list exists.
    var suggesting by remember { mutableStateOf(false) }
    // Set only when the server fallback also returned nothing. It shows the hint row.
    var noResult by remember { mutableStateOf(false) }
    // Only the most recent reverse lookup may write its result.
    var reverseSeq by remember { mutableStateOf(0) }

    // rememberSaveable：旋转/进程回收后镜头不丢
    val camera = rememberSaveable(saver = CameraPositionState.Saver) {
        // This block runs only when there is no saved camera state. Otherwise the restored
        // position wins over the default.
        CameraPositionState().apply {
            // 默认：圣保罗
            position = CameraPosition.fromLatLngZoom(LatLng(-23.5505, -46.6333), 11f)
        }
    }

    // Every confirmed pick goes through here: a search hit, a tapped suggestion, or the result of
    // the Address overload.
    fun applyResult(r: LocationResult) {
        val point = LatLng(r.latitude, r.longitude)
        marker = point
        camera.position = CameraPosition.fromLatLngZoom(point, 15f)
        // Bumping the counter makes any reverse lookup still running discard its result, so it
        // cannot overwrite the pick made here.
        reverseSeq++
        geocoding = false
        result = r
        // Clearing the query restarts the suggestion effect with an empty string, which empties
        // the list and hides the dropdown.
        query = ""
        suggestions = emptyList()
    }

    fun applyAddress(address: Address) {
        applyResult(address.toLocationResult(address.latitude, address.longitude))
    }

    // 逆地理（点击地图 / 定位）：Geocoder 拿不到时回退服务器。
    fun reverseGeocode(point: LatLng) {
        geocoding = true
        // Each call captures a new number. If tap A takes seq 1 and tap B takes seq 2, A's late
        // reply sees 1 != 2 and is dropped.
        val seq = ++reverseSeq
        // The marker moves at once, before the lookup finishes. The camera is not moved for map
        // taps.
        marker = point
        scope.launch(Dispatchers.IO) {
            // 优先 Geocoder，拿不到则回退服务器
            val geo = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale("pt", "BR")).getFromLocation(point.latitude, point.longitude, 1)?.firstOrNull()
            }.getOrNull()?.toLocationResult(point.latitude, point.longitude)
            val resolved = geo ?: serverGeocodeReverse(point.latitude, point.longitude)
            // State is written on the main thread. When the lookup is stale, geocoding stays as
            // the newer lookup set it.
            withContext(Dispatchers.Main) {
                if (seq == reverseSeq) {
                    result = resolved
                    geocoding = false
                }
            }
        }
    }

    fun searchAddress() {
        val q = query.trim()
        // Also returns while a reverse lookup is running, because both kinds of lookup share the
        // geocoding flag.
        if (q.isEmpty() || geocoding) return
        geocoding = true
        scope.launch(Dispatchers.IO) {
            val geo = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale("pt", "BR")).getFromLocationName(q, 1)?.firstOrNull()
            }.getOrNull()?.let { it.toLocationResult(it.latitude, it.longitude) }
            // Only the first server item is used, matching the single Geocoder result asked for
            // above.
            val hit = geo ?: serverGeocodeSearch(q).firstOrNull()  // Geocoder 不可用/未命中 → 服务器兜底
            withContext(Dispatchers.Main) {
                // The flag is cleared before both branches, so the spinner also stops when nothing
                // was found.
                geocoding = false
                when {
                    hit != null -> applyResult(hit)
                    else -> Toast.makeText(context, "未找到该地址", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Callers must check location permission first: locateMe checks it, the permission callback
    // runs only after a grant, and the opening effect checks it.
    fun locate() {
        locating = true
        // Any exception while asking the fused provider, such as a missing permission, only stops
        // the spinner.
        try {
            val fused = LocationServices.getFusedLocationProviderClient(context)
            // getCurrentLocation 现场定位
            fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null)
                .addOnSuccessListener { loc ->
                    locating = false
                    // A null fix leaves the camera and marker where they are.
                    if (loc != null) {
                        val point = LatLng(loc.latitude, loc.longitude)
                        // The camera centres on the fix before the address is known. The marker
                        // and result then follow through reverseGeocode.
                        camera.position = CameraPosition.fromLatLngZoom(point, 15f)
                        // 定位后顺带反查地址
                        reverseGeocode(point)
                    }
                }
                .addOnFailureListener { locating = false }
        } catch (_: Throwable) {
            locating = false
        }
    }

    // 运行时定位权限回调：任一权限获准即定位
    val locationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants -> if (grants.values.any { it }) locate() else locating = false }

    /** 定位入口：已授权直接定位，否则请求定位权限。 */
    fun locateMe() {
        // Stops repeated taps from starting parallel requests while a fix is pending.
        if (locating) return
        // Coarse permission alone is enough to locate directly. Otherwise both permissions are
        // requested, and the launcher callback locates if either one is granted.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) locate()
        else locationPermission.launch(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        )
    }

    // 跟手搜索：键入即出，防抖 350ms；Geocoder 未命中 → 回退服务器
    LaunchedEffect(query) {
        // The effect is keyed on query, so each keystroke cancels the previous run, even during
        // its delay. Typing "Pau" and then "Paul" within 350 ms searches only "Paul".
        val q = query.trim()
        noResult = false
        // Queries shorter than two characters after trimming clear the list and never reach a
        // geocoder.
        if (q.length < 2) {
            suggestions = emptyList()
            suggesting = false
            return@LaunchedEffect
        }
        suggesting = true
        delay(350)
        // Up to five Geocoder matches are asked for, and an exception counts as no matches.
        val geo = withContext(Dispatchers.IO) {
            runCatching {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale("pt", "BR")).getFromLocationName(q, 5)
            }.getOrNull().orEmpty()
        }.map { it.toSuggest() }
        if (geo.isNotEmpty()) {
            // Returns early when the Geocoder found anything, so the server is queried only when
            // the Geocoder result is empty.
            suggestions = geo; noResult = geo.isEmpty(); suggesting = false; return@LaunchedEffect
        }
        // Geocoder 返回空时兜底走服务器搜索
        val server = serverGeocodeSearch(q).map { it.toSuggest() }
        // noResult is set only here, after both sources came back empty.
        suggestions = server; noResult = server.isEmpty(); suggesting = false
    }

    // Runs once when the picker opens. It locates only when permission was already granted and
    // never shows a permission prompt.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // 开页带入定位：仅在权限已授时定位，不主动请求权限
        if (granted) locate()
    }

    FullScreenPage(title = "地图选点", onBack = onDismiss) {
        // The weight gives the map all the height left above the bottom panel.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // A map tap sends the point to reverseGeocode, which moves the marker and starts a
            // lookup.
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = camera,
                uiSettings = MapUiSettings(zoomControlsEnabled = false),
                onMapClick = { reverseGeocode(it) },
            ) {
                // No marker is drawn until the first tap, pick or location fix.
                marker?.let { Marker(state = MarkerState(position = it)) }
            }

            // 搜索框 + 回车搜索
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    Modifier.fillMaxWidth()
                        .shadow(4.dp, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Typing feeds the debounced suggestions. The keyboard's search action runs
                    // searchAddress, which applies the single best match directly.
                    TextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("搜索地址/地点(区·市)并回车") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { searchAddress() }),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                    // The same action as the keyboard search, for users who tap instead.
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = "搜索",
                        tint = LorveroRed,
                        modifier = Modifier.padding(end = 8.dp)
                            .size(34.dp)
                            .clip(CircleShape)
                            .clickable { searchAddress() }
                            .padding(7.dp),
                    )
                }
                // 跟手候选下拉（点选即定位）
                if (query.trim().length >= 2 && (suggesting || suggestions.isNotEmpty() || noResult)) {
                    Spacer(Modifier.height(6.dp))
                    // The dropdown appears only for queries of two or more characters, and only
                    // while there is something to show: progress, results or the hint.
                    Column(
                        Modifier.fillMaxWidth()
                            .shadow(4.dp, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The spinner shows only when there is no earlier list, so old suggestions
                        // stay visible while new ones load.
                        if (suggesting && suggestions.isEmpty()) {
                            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = LorveroRed)
                                Spacer(Modifier.width(8.dp))
                                Text("搜索中…", fontSize = 13.sp, color = Color.Gray)
                            }
                        }
                        if (noResult && !suggesting) {
                            Text("未找到匹配地址，试试更完整的写法（街道+城市）", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
                        }
                        // Tapping a suggestion applies its stored result with no further lookup.
                        suggestions.forEach { s ->
                            Column(
                                Modifier.fillMaxWidth()
                                    .clickable { applyResult(s.result) }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                            ) {
                                Text(s.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                if (s.subtitle.isNotEmpty()) Text(s.subtitle, fontSize = 11.sp, color = Color.Gray, maxLines = 1)
                            }
                        }
                    }
                }
            }

            // 定位按钮（右下）
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(14.dp)
                    .size(44.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable { locateMe() },
                contentAlignment = Alignment.Center,
            ) {
                if (locating) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LorveroRed)
                } else {
                    Icon(
                        Icons.Filled.MyLocation,
                        contentDescription = "定位到我",
                        tint = LorveroRed,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }

        // 底部：当前选中点 + 使用按钮
        Column(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Place, contentDescription = null, tint = LorveroRed, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The local copy lets the when branches use result as non-null.
                val r = result
                // geocoding is checked first, so the progress text hides the previous result while
                // a lookup runs.
                when {
                    geocoding -> Text("解析地址中…", fontSize = 13.sp, color = Color.Gray)
                    r != null -> Column {
                        Text(r.text.ifEmpty { "—" }, fontSize = 14.sp, maxLines = 1)
                        val sub = listOfNotNull(r.bairro, r.cidade, r.estado).joinToString(" · ")
                        Text(sub, fontSize = 12.sp, color = Color.Gray)
                    }
                    else -> Text("搜索或点按地图选择位置", fontSize = 14.sp, color = Color.Gray)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The button is enabled whenever some result exists, whatever its source.
            val canUse = result != null
            Text(
                "使用该位置",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(if (canUse) LorveroRed else Color(0xFFCCCCCC))
                    .clickable(enabled = canUse) {
                        // The caller receives the result before the picker is dismissed.
                        result?.let { onSelect(it); onDismiss() }
                    }
                    .padding(vertical = 13.dp),
            )
        }
    }
}
