package com.lorvero.lorvero.ui.merchant

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.ui.messages.FullScreenPage
import com.lorvero.lorvero.ui.publish.ChipButton
import com.lorvero.lorvero.ui.publish.FormInput
import com.lorvero.lorvero.ui.publish.FormLabel
import kotlinx.coroutines.launch

private val CertAccent = Color(0xFFE05A25)

/**
 * Business-licence certification: the current state, then a photo that the server reads to
 * pre-fill the form, and the submission.
 */
@Composable
fun MerchantCertScreen(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<CertStatus?>(null) }
    val reloadTick = remember { mutableIntStateOf(0) }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    val extract = remember { mutableStateOf<CertExtract?>(null) }
    val extracting = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val licenseType = remember { mutableStateOf("br") }
    val registeredName = remember { mutableStateOf("") }
    val licenseNo = remember { mutableStateOf("") }
    val legalPerson = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reloadTick.intValue) {
        val token = Graph.auth.validAccessToken() ?: return@LaunchedEffect
        runCatching { MerchantShopApi.certStatus(token) }
            .onSuccess { status.value = it }
            .onFailure { errorText.value = it.message }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            photoUri.value = uri
            extract.value = null
            extracting.value = true
            errorText.value = null
            scope.launch { extractCertificate(extracting, context, uri, extract, licenseType, registeredName, licenseNo, legalPerson, errorText, photoUri) }
        }
    }
    FullScreenPage(title = "营业执照认证", onBack = onDismiss, background = Color(0xFFF5F5F5)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            status.value?.let { s ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp)) {
                    val pending = s.pending
                    val latest = s.latest
                    Text(
                        when {
                            pending != null -> "认证审核中"
                            s.isCertified -> "已认证" + (s.certifiedAt?.let { "（$it）" } ?: "")
                            latest?.status == "rejected" -> "认证未通过"
                            else -> "未认证"
                        },
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    (s.current ?: pending)?.let { c -> Text("${c.registeredName} · ${c.licenseNo}", color = Color.Gray, fontSize = 13.sp) }
                    latest?.rejectNote?.takeIf { latest.status == "rejected" }?.let { Text("原因：$it", color = CertAccent, fontSize = 13.sp) }
                    Text("剩余提交次数：${s.submitsLeft}", color = Color.Gray, fontSize = 12.sp)
                }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FormLabel("执照照片")
                Box(
                    Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF5F5F5))
                        .clickable { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    contentAlignment = Alignment.Center,
                ) {
                    val shown = photoUri.value ?: extract.value?.photoUrl
                    if (shown != null && !extracting.value) AsyncImage(shown, null, modifier = Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
                    else Text(if (extracting.value) "识别中…" else "点击上传执照照片", color = Color.Gray, fontSize = 13.sp)
                }
                FormLabel("执照类型")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChipButton("巴西 CNPJ", licenseType.value == "br") { licenseType.value = "br" }
                    ChipButton("中国营业执照", licenseType.value == "cn") { licenseType.value = "cn" }
                }
                FormLabel("注册名称")
                FormInput(registeredName.value, { registeredName.value = it })
                FormLabel("执照号码")
                FormInput(licenseNo.value, { licenseNo.value = it })
                FormLabel("法人（选填）")
                FormInput(legalPerson.value, { legalPerson.value = it })
            }
            errorText.value?.let { Text(it, color = CertAccent, fontSize = 13.sp) }
        }
        Button(
            onClick = {
                if (submitting.value || extracting.value) return@Button
                val photoUrl = extract.value?.photoUrl
                errorText.value = when {
                    photoUrl == null -> "请先上传执照照片"
                    registeredName.value.isBlank() || licenseNo.value.isBlank() -> "请填写注册名称和执照号码"
                    else -> null
                }
                if (photoUrl == null || errorText.value != null) return@Button
                submitting.value = true
                scope.launch {
                    submitCertificate(submitting, photoUrl, licenseType, licenseNo, registeredName, legalPerson, { reloadTick.intValue++ }, errorText)
                }
            },
            modifier = Modifier.fillMaxWidth().padding(12.dp).height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CertAccent),
        ) { Text(if (submitting.value) "提交中…" else "提交认证", fontSize = 16.sp) }
    }
}
