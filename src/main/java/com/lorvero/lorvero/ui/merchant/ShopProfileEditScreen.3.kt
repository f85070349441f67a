/*
 * Loads the merchant's shop profile and category list once, then shows an editable form for the
 * logo, name, category, invoice title, intro, contact handles and address, with a save bar fixed
 * at the bottom. Every edit replaces the whole profile state with a copy of the current snapshot,
 * so the form always renders from one immutable value. A newly picked logo is held apart from the
 * profile as a local content Uri until save. Saving passes the edited profile, the picked Uri and
 * a file extension from its MIME type to the repository, then either calls onSaved or shows the
 * error under the form.
 */
package com.lorvero.lorvero.ui.merchant

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.publish.FormCard
import com.lorvero.lorvero.ui.publish.FormInput
import com.lorvero.lorvero.ui.publish.FormLabel
import com.lorvero.lorvero.ui.publish.FullScreenPage
import com.lorvero.lorvero.ui.theme.LorveroColors
import kotlinx.coroutines.launch

/**
 * Shared accent for the loading spinner, the placeholder gradient's end stop, the camera badge,
 * error text and the save button.
 */
private val MerchAccent = Color(0xFFE05A25)

/**
 * 编辑店铺信息：Logo、基本信息、简介、联系方式与地址，底部固定"保存"按钮。
 */
@Composable
fun ShopProfileEditScreen(
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // Captured for the save call and the MIME lookup in extensionFor, both of which need a
    // ContentResolver-backed context.
    val context = LocalContext.current
    // Scope tied to this composable, so an in-flight save coroutine is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Null means the profile has not loaded yet or loading failed; loadFailed tells those two
    // cases apart.
    var profile by remember { mutableStateOf<ShopProfile?>(null) }
    var categories by remember { mutableStateOf<List<MerchantCategory>>(emptyList()) }
    // Holds only a logo picked in this session; it is null until the user chooses an image and
    // takes priority over the stored logo URL.
    var logoUri by remember { mutableStateOf<Uri?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // True while a save runs; it disables the button and swaps its label for a spinner.
    var saving by remember { mutableStateOf(false) }
    // Set only by a failed save and cleared at the start of the next attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Toggles the inline category list below the category field.
    var categoryDropdown by remember { mutableStateOf(false) }

    // GetContent returns null when the picker is dismissed, so a cancelled pick keeps any earlier
    // choice instead of clearing it.
    val logoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) logoUri = uri }

    // Runs once when the screen enters composition. The two loads are sequential: if loadProfile
    // throws, profile stays null and the failure text shows; if only loadCategories throws, the
    // form still appears with an empty category list, since the profile was already set.
    LaunchedEffect(Unit) {
        try {
            profile = ShopProfileRepository.loadProfile()
            categories = ShopProfileRepository.loadCategories()
        } catch (e: Exception) {
            loadFailed = true
        }
    }

    FullScreenPage(title = "编辑店铺信息", onBack = onBack) {
        // Local copy so the null check smart-casts; every onValueChange below copies from this
        // snapshot, which is rebound to the newest profile on each recomposition.
        val s = profile
        if (s == null) {
            if (loadFailed) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("加载失败", color = Color(0xFF999999))
                }
            } else {
                Box(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = MerchAccent) }
            }
        } else {
            // ─── 主滚动区 ───
            Column(Modifier.weight(1f)) {
                // Weight makes the scroll area take all height left over after the save bar, which
                // keeps the bar pinned below the scrolling content.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp),
                ) {
                    Spacer(Modifier.height(12.dp))

                    // ─── Avatar + Logo 上传 ───
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(Color.White, RoundedCornerShape(14.dp))
                            .padding(vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The whole avatar, camera badge included, is one tap target that opens
                        // the picker filtered to any image MIME type.
                        Box(
                            Modifier
                                .clickable { logoPicker.launch("image/*") },
                        ) {
                            // A freshly picked local Uri previews immediately; otherwise the
                            // stored URL is used, and when both are null the gradient placeholder
                            // with a shop icon is drawn.
                            val avatarModel = logoUri ?: s.logoUrl
                            if (avatarModel != null) {
                                AsyncImage(
                                    model = avatarModel,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(84.dp)
                                        .clip(RoundedCornerShape(20.dp)),
                                )
                            } else {
                                Box(
                                    Modifier
                                        .size(84.dp)
                                        .background(
                                            Brush.linearGradient(listOf(Color(0xFFFF9552), MerchAccent)),
                                            RoundedCornerShape(20.dp),
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.Storefront, null,
                                        Modifier.size(32.dp), Color.White,
                                    )
                                }
                            }
                            // Aligned to the avatar's bottom-right and pushed 4dp outward so the
                            // badge overlaps the corner.
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .offset(4.dp, 4.dp)
                                    .size(26.dp)
                                    .background(MerchAccent, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.PhotoCamera, null,
                                    Modifier.size(13.dp), Color.White,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("店铺 Logo（同时是账号头像）", color = Color(0xFF999999), fontSize = 12.sp)
                    }

                    Spacer(Modifier.height(12.dp))

                    // ─── 基本信息 ───
                    FormCard("基本信息") {
                        FormLabel("店铺名称")
                        // Input longer than 80 characters is cut to its first 80, so pasting 100
                        // characters keeps 80 and drops the rest.
                        FormInput(
                            value = s.shopName,
                            onValueChange = { v -> profile = s.copy(shopName = v.take(80)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        )
                        Spacer(Modifier.height(10.dp))

                        FormLabel("所属经营类目")
                        Spacer(Modifier.height(4.dp))
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(LorveroColors.Gray50, RoundedCornerShape(10.dp))
                                .clickable { categoryDropdown = !categoryDropdown }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null category shows the prompt text in the muted colour; any
                            // chosen label shows in the normal text colour.
                            Text(
                                text = s.category ?: "请选择",
                                modifier = Modifier.weight(1f),
                                color = if (s.category != null) LorveroColors.Text1 else LorveroColors.Text3,
                                fontSize = 14.sp,
                            )
                            Icon(Icons.Filled.KeyboardArrowDown, null, tint = LorveroColors.Text3)
                        }
                        // The list expands inline inside the card rather than as a popup, pushing
                        // the fields below it down; with no categories loaded it renders as an
                        // empty box.
                        if (categoryDropdown) {
                            Spacer(Modifier.height(6.dp))
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .background(Color.White, RoundedCornerShape(10.dp))
                                    .padding(8.dp),
                            ) {
                                categories.forEach { cat ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Only the category's label string is stored on the
                                                // profile, and picking one also collapses the list.
                                                profile = s.copy(category = cat.label)
                                                categoryDropdown = false
                                            }
                                            .padding(horizontal = 10.dp, vertical = 10.dp),
                                    ) {
                                        Text(cat.label, color = LorveroColors.Text1, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))

                        FormLabel("发票抬头（与营业执照主体一致）")
                        // Capped at 80 characters, the same rule as the shop name.
                        FormInput(
                            value = s.invoiceTitle,
                            onValueChange = { v -> profile = s.copy(invoiceTitle = v.take(80)) },
                            singleLine = true,
                            placeholder = "如：損业圖 · XX 工作室 / ××電商有限公司",
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // ─── 店铺简介 ───
                    FormCard("店铺简介") {
                        // Capped at 200 characters; min and max lines are both 4, so the box keeps
                        // a fixed height and longer text scrolls inside it.
                        OutlinedTextField(
                            value = s.intro,
                            onValueChange = { v -> profile = s.copy(intro = v.take(200)) },
                            placeholder = {
                                Text(
                                    "介绍您的店铺特色、经营范围、服务承诺…",
                                    fontSize = 13.sp,
                                    color = LorveroColors.Text3,
                                )
                            },
                            modifier = Modifier.fillMaxWidth().height(110.dp),
                            singleLine = false,
                            minLines = 4,
                            maxLines = 4,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // ─── 联系方式 ───
                    FormCard("联系方式（至少一项）") {
                        // Unlike the other fields, contact values are stored exactly as ContactRow
                        // passes them, with no length cap applied on this screen.
                        ContactRow(Color(0xFF25D366), "WhatsApp", s.whatsappId, "+x xxx xxx xxxx") {
                            profile = s.copy(whatsappId = it)
                        }
                        ContactRow(Color(0xFF06C755), "Line ID", s.lineId, "your.line.id") {
                            profile = s.copy(lineId = it)
                        }
                        ContactRow(Color(0xFF0084FF), "Facebook Messenger", s.messengerEmail, "fb 联系邮箱") {
                            profile = s.copy(messengerEmail = it)
                        }
                        ContactRow(Color(0xFFE4405F), "Instagram", s.instagramHandle, "@your.handle") {
                            profile = s.copy(instagramHandle = it)
                        }
                        ContactRow(Color(0xFF10B981), "邮箱", s.email, "shop@example.com") {
                            profile = s.copy(email = it)
                        }
                        // 微信：可选
                        ContactRow(
                            Color(0xFF07C160),
                            "微信 ID（可选）",
                            s.wechatId, "wechat_id",
                        ) { profile = s.copy(wechatId = it) }
                        Text(
                            "仅支持《东南亚》华人使用，多语种自动翻译",
                            fontSize = 11.sp,
                            color = Color(0xFF10B981),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // ─── 店铺地址 ───
                    FormCard("店铺地址") {
                        // Capped at 120 characters and fixed at three visible lines.
                        OutlinedTextField(
                            value = s.address,
                            onValueChange = { v -> profile = s.copy(address = v.take(120)) },
                            placeholder = {
                                Text(
                                    "唯一店铺地址 / 授权 办公地址",
                                    fontSize = 13.sp,
                                    color = LorveroColors.Text3,
                                )
                            },
                            modifier = Modifier.fillMaxWidth().height(90.dp),
                            singleLine = false,
                            minLines = 3,
                            maxLines = 3,
                        )
                    }

                    // Drawn at the end of the scrolling content, so the message can sit below the
                    // visible area on a long form.
                    errorMessage?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = message,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = MerchAccent,
                            fontSize = 13.sp,
                        )
                    }

                    Spacer(Modifier.height(80.dp)) // 给底部 sticky 按钮留隙间
                }

                // ─── Sticky 底部 "保存" ───
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(14.dp)
                        .navigationBarsPadding(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The save runs in a coroutine so the repository call can suspend without
                    // blocking the UI; disabling the button while saving stops a second tap from
                    // starting a parallel save.
                    Button(
                        onClick = {
                            scope.launch {
                                // Reads the latest profile at the moment of the tap rather than a
                                // value captured when the button was composed.
                                val current = profile ?: return@launch
                                saving = true
                                errorMessage = null
                                try {
                                    // Snapshot so the Uri passed to save and the one used for the
                                    // extension are the same, even if logoUri changes while
                                    // saving.
                                    val currentLogoUri = logoUri
                                    // The extension is only computed when a new logo was picked;
                                    // with no pick both logoUri and logoExtension are null.
                                    ShopProfileRepository.save(
                                        context = context,
                                        profile = current,
                                        logoUri = currentLogoUri,
                                        logoExtension = currentLogoUri?.let { extensionFor(context, it) },
                                    )
                                    // Called only after save returns without throwing; the finally
                                    // block still resets saving afterwards.
                                    onSaved()
                                } catch (e: Exception) {
                                    // Falls back to a generic retry message when the exception has
                                    // no message.
                                    errorMessage = e.message ?: "保存失败，请重试"
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !saving,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MerchAccent),
                    ) {
                        // While saving, the label becomes a small white spinner plus the
                        // in-progress text, so the button keeps its width and height.
                        if (saving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("保存中…")
                        } else {
                            Text(
                                "保存",
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the content type reported for the picked Uri to a file suffix. For example, image/webp
 * gives ".webp", and both image/jpeg and image/jpg give ".jpg". A null type, or any other type
 * such as image/gif, also falls back to ".jpg", so a non-null string is always returned.
 */
private fun extensionFor(context: Context, uri: Uri): String {
    val type = context.contentResolver.getType(uri)
    return when (type) {
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "image/jpeg", "image/jpg" -> ".jpg"
        else -> ".jpg"
    }
}
