/*
 * Runs the identity verification screen: it fetches the account's verification status, then shows
 * either a result panel or a form where the user picks a document type, chooses a document photo
 * from the gallery and records a selfie video with the system camera. IdentityVerifyScreen owns
 * all the state and passes values and callbacks down to IdentityForm, which only draws them;
 * StatePanel draws the approved and pending results. Submitting runs submitIdentityVerify on the
 * IO dispatcher, which compresses the photo, reads the video and posts both as one multipart form
 * through idHttp. After a successful submit, the dialog's button fetches the status again so the
 * screen shows the server's new state.
 */
package com.lorvero.lorvero.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.lorvero.lorvero.Graph
import com.lorvero.lorvero.core.ImageCompress
import com.lorvero.lorvero.ui.auth.AuthPrimaryButton
import com.lorvero.lorvero.ui.theme.LorveroRed
import com.lorvero.lorvero.ui.theme.lorveroRed
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One shared client for the upload. The write limit is the longest because the request body
 * carries the whole video file in memory.
 */
private val idHttp = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

/**
 * Each pair is the value sent as doc_type and the label shown. List order is row order, and the
 * first value matches docType's initial "cn_id".
 */
private val DOC_TYPES = listOf("cn_id" to "中国身份证", "passport" to "护照", "br_rnm" to "巴西永居卡")

/**
 * 实名认证页：上传证件照片并录制自拍视频，提交人工核验。
 * 展示服务端的认证状态；未提交或被拒时显示提交表单。
 */
@Composable
fun IdentityVerifyScreen(onBack: () -> Unit) {
    // Used for the cache directory, the FileProvider uri and the content resolver reads in
    // submitIdentityVerify.
    val ctx = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a late
    // response doesn't write to dropped state.
    val scope = rememberCoroutineScope()

    // 状态：loading / none / pending / approved / rejected
    var status by remember { mutableStateOf("loading") }
    // Only kept when the server sends a non-null note; IdentityForm shows the rejection banner
    // only when this is set and status is "rejected".
    var rejectNote by remember { mutableStateOf<String?>(null) }
    // Held as a state object so it can be handed to submitIdentityVerify, which reads .value while
    // it builds the request.
    val docTypeState = remember { mutableStateOf("cn_id") }
    var docType by docTypeState
    var docImage by remember { mutableStateOf<Uri?>(null) }     // 相册（文档照片）
    var videoUri by remember { mutableStateOf<Uri?>(null) }     // 系统相机录的自拍视频
    // Set only by a successful capture and never reset, so a cancelled re-record keeps the earlier
    // recording marked as done.
    var videoRecorded by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showSuccess by remember { mutableStateOf(false) }

    // 相册选文档
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) docImage = uri
    }
    // 系统相机录制自拍视频：CaptureVideo 拍摄。
    // 文件放在 cache，经 FileProvider 生成 content uri 交给相机写入。
    val videoFile = remember { File(ctx.cacheDir, "selfie_${System.currentTimeMillis()}.mp4") }
    // Built once, so every recording, including a re-record, overwrites the same cache file behind
    // the same uri.
    val videoContentUri = remember {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", videoFile)
    }
    // The camera app writes into videoContentUri; the callback's Boolean only reports whether
    // capture succeeded, so the uri is copied into videoUri here.
    val recordVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { ok ->
        if (ok) {
            videoUri = videoContentUri
            videoRecorded = true
        }
    }

    // 初次拉取认证状态
    LaunchedEffect(Unit) {
        // Any exception becomes status "none": a missing token, a failed request or a response
        // that isn't JSON all show the form instead of staying on the spinner.
        scope.launch {
            runCatching {
                val token = Graph.auth.validAccessToken() ?: throw Exception("登录已失效")
                val resp = Graph.api.get("/api/v1/app-identity.php", token)
                val j = JSONObject(resp)
                if (j.optBoolean("success")) {
                    status = j.optString("status", "none")
                    // isNull is true for a missing key or a JSON null; checking it first keeps
                    // rejectNote null rather than a text.
                    rejectNote = if (j.isNull("note")) null else j.optString("note")
                } else status = "none"
            }.onFailure { status = "none" }
        }
    }

    ProfilePage(title = "实名认证", onBack = onBack) {
        // Unknown status strings from the server fall into the else branch, so anything but
        // loading, approved or pending shows the submit form.
        when (status) {
            "loading" -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
            }
            "approved" -> StatePanel(
                icon = Icons.Filled.CheckCircle,
                tint = Color(0xFF52C41A),
                title = "已完成实名认证",
                detail = "你的个人主页已展示「已实名」标识。"
            )
            "pending" -> StatePanel(
                icon = Icons.Filled.CheckCircle,
                tint = Color(0xFFFAAD14),
                title = "审核中",
                detail = "已提交，我们会在 1-3 个工作日内完成审核，结果将通过系统消息通知你。"
            )
            else -> {
                // none / rejected：显示可提交的表单
                IdentityForm(
                    status = status,
                    rejectNote = rejectNote,
                    docType = docType,
                    onDocType = { docType = it },
                    docImage = docImage,
                    onPickDoc = {
                        pickDoc.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    videoRecorded = videoRecorded,
                    onRecord = { recordVideo.launch(videoContentUri) },
                    error = error,
                    submitting = submitting,
                    canSubmit = docImage != null && videoRecorded && !submitting,
                    onSubmit = {
                        val img = docImage ?: return@IdentityForm
                        val vid = videoUri ?: return@IdentityForm
                        submitting = true; error = null
                        scope.launch {
                            // Runs off the main thread; submitIdentityVerify already returns a
                            // Result, so a failed upload stays a failure. The lines after
                            // withContext run back on the composition scope's dispatcher, where
                            // the state writes belong.
                            val ok = withContext(Dispatchers.IO) {
                                // docTypeState is passed instead of docType so the type sent is
                                // whatever is selected when the form data is built, after
                                // compression and the video read.
                                submitIdentityVerify(ctx, img, vid, docTypeState)
                            }
                            // Reset before handling the result so the button is usable again after
                            // a failure.
                            submitting = false
                            ok.onSuccess { showSuccess = true }
                                .onFailure { e -> error = e.message ?: "网络异常，请重试" }
                        }
                    }
                )
            }
        }
    }

    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open;
    // only the button clears showSuccess.
    if (showSuccess) {
        AlertDialog(
            onDismissRequest = { },
            title = { Text("提交成功") },
            text = { Text("我们已收到你的资料。") },
            confirmButton = {
                TextButton(onClick = {
                    showSuccess = false
                    // 重新拉取认证状态
                    status = "loading"
                    scope.launch {
                        // Same fetch as on first load: success reads status and note, and any
                        // failure falls back to "none" and the form.
                        runCatching {
                            val token = Graph.auth.validAccessToken() ?: throw Exception("登录已失效")
                            val resp = Graph.api.get("/api/v1/app-identity.php", token)
                            val j = JSONObject(resp)
                            if (j.optBoolean("success")) {
                                status = j.optString("status", "none")
                                rejectNote = if (j.isNull("note")) null else j.optString("note")
                            } else status = "none"
                        }.onFailure { status = "none" }
                    }
                }) { Text("知道了") }
            }
        )
    }
}

/**
 * Holds no state of its own; every value comes from the caller and every change goes back through
 * a callback, so a submit can't proceed without the caller's checks.
 */
@Composable
private fun IdentityForm(
    status: String,
    rejectNote: String?,
    docType: String,
    onDocType: (String) -> Unit,
    docImage: Uri?,
    onPickDoc: () -> Unit,
    videoRecorded: Boolean,
    onRecord: () -> Unit,
    error: String?,
    submitting: Boolean,
    canSubmit: Boolean,
    onSubmit: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .verticalScroll(rememberScrollState())
            .padding(14.dp)
    ) {
        // Both conditions must hold: a rejection without a note shows the form with no banner.
        if (status == "rejected" && rejectNote != null) {
            Text(
                "上次未通过：$rejectNote，请修改后重新提交。",
                color = LorveroRed, fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFFF1F0), RoundedCornerShape(10.dp))
                    .padding(12.dp)
            )
            Spacer(Modifier.height(12.dp))
        }

        // 证件类型
        Text("证件类型", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp)
        ) {
            // Destructures each pair so the tapped row reports its value, not its label, to
            // onDocType.
            DOC_TYPES.forEach { (value, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onDocType(value) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The filled icon marks the one row whose value equals docType; the other rows
                    // show an empty circle.
                    Icon(
                        if (docType == value) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (docType == value) LorveroRed else Color(0xFFCCCCCC)
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(label, fontSize = 15.sp)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // 证件照片（相册）
        Text("证件照片", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(14.dp)
        ) {
            // The 96 dp box is both preview and tap target; tapping again replaces the chosen
            // photo.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                    .clickable { onPickDoc() },
                contentAlignment = Alignment.Center
            ) {
                if (docImage != null) {
                    // Crop fills the square box with the picked photo, trimming its edges rather
                    // than letterboxing.
                    AsyncImage(
                        model = docImage, contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                    )
                } else Text("+ 上传", color = Color.Gray, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("请拍摄证件信息页，确保文字清晰、四角完整、无反光。",
                color = Color.Gray, fontSize = 12.sp)
        }

        Spacer(Modifier.height(14.dp))
        // 自拍视频：系统相机录制
        Text("自拍验证", color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onRecord() }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Green check once a capture has succeeded; until then a red camera icon prompts
                // recording.
                Icon(
                    if (videoRecorded) Icons.Filled.CheckCircle else Icons.Filled.Videocam,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (videoRecorded) Color(0xFF52C41A) else LorveroRed
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    if (videoRecorded) "已录制，点击可重录" else "录制自拍短视频（3-5 秒）",
                    fontSize = 15.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            Text("正对前置摄像头，录制中眨眨眼即可。视频仅用于身份核验，不会对外展示。",
                color = Color.Gray, fontSize = 12.sp)
        }

        // Holds the message from the last failed submit; a new submit clears it before starting.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(error, color = LorveroRed, fontSize = 13.sp)
        }

        Spacer(Modifier.height(18.dp))
        // canSubmit already needs a photo, a recorded video and no submit in progress; onSubmit
        // checks the uris again before launching.
        AuthPrimaryButton("提交认证", enabled = canSubmit, loading = submitting, onClick = onSubmit)
        Spacer(Modifier.height(12.dp))
        Text(
            "证件与视频经加密通道提交，存储于隔离的私有空间，仅用于人工核验身份，永不对外展示或用于其他用途。",
            color = Color(0xFFBBBBBB),
            fontSize = 11.5.sp,
            lineHeight = 16.sp
        )
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Fixed top spacing with a centred icon, title and detail, used for both the approved and pending
 * states.
 */
@Composable
private fun StatePanel(icon: ImageVector, tint: Color, title: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(70.dp))
        Icon(icon, contentDescription = null, modifier = Modifier.size(56.dp), tint = tint)
        Spacer(Modifier.height(16.dp))
        Text(title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(detail, color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}

/** 提交身份验证：压缩证件照 + 读取视频 → multipart 上传。 */
internal suspend fun submitIdentityVerify(
    context: Context, img: Uri, vid: Uri, docType: MutableState<String>
): Result<Unit> = runCatching {
    // A null token ends the call before any compression or file read.
    val token = Graph.auth.validAccessToken() ?: throw Exception("登录已失效")
    // Only the compressed bytes are used; the second value of the returned pair is ignored, and a
    // null result becomes a failure.
    val (docBytes, _) = ImageCompress.compress(context, img) ?: throw Exception("证件照处理失败")
    // The whole video is read into memory; a null stream throws and becomes a failure like any
    // other.
    val vidBytes = context.contentResolver.openInputStream(vid)!!.use { it.readBytes() }
    // Field names and file names are fixed; the photo is always labelled image/jpeg and the video
    // video/mp4.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("doc_type", docType.value)
        .addFormDataPart("doc_image", "doc.jpg", docBytes.toRequestBody("image/jpeg".toMediaType()))
        .addFormDataPart("selfie_video", "selfie.mp4", vidBytes.toRequestBody("video/mp4".toMediaType()))
        .build()
    val req = Request.Builder()
        .url(Graph.api.baseUrl + "/api/v1/app-identity.php").post(body)
        .header("Authorization", "Bearer $token").build()
    // execute blocks, which is why the caller runs this on Dispatchers.IO; use closes the response
    // after the body is read.
    idHttp.newCall(req).execute().use { resp ->
        val json = JSONObject(resp.body?.string().orEmpty())
        // Only the success flag is checked, not the HTTP status code; the server's message is used
        // when present, otherwise a generic retry text.
        if (!json.optBoolean("success")) throw Exception(json.optString("message", "提交失败，请重试"))
    }
}

// Shared dialog texts and buttons for the identity verification screen.
internal object IdentityVerifyScreenSingletons {
  /**
   * Composable content in a RowScope, so it fits a button's content slot; the text uses
   * lorveroRed.
   */
  internal val `lambda$58587752`:
    @Composable
    (RowScope.() -> Unit) =
    {
        Text(color = lorveroRed, text = "好的")
    }

  /**
   * Title-sized text at 16 sp.
   */
  internal val `lambda$-1472885055`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "已提交", fontSize = 16.sp)
    }

  /**
   * Body text at 14 sp giving the 1-3 working day review notice.
   */
  internal val `lambda$1012178656`:
    @Composable
    (() -> Unit) =
    {
        Text(text = "我们会在 1-3 个工作日内完成审核，结果将通过系统消息通知你。", fontSize = 14.sp)
    }
}
