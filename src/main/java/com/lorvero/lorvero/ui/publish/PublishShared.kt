/*
 * Provides the Compose pieces that the publish forms are built from: white form cards with labels
 * and grey filled or borderless inputs, toggle chips, a photo grid backed by the system media
 * picker, several bottom-sheet pickers, and the final success screen. Every component is stateless
 * toward its caller except for small local state such as a picker's selected group or a search
 * query. Values flow back only through the callbacks passed in. Each sheet item's click runs
 * onDismiss before the pick callback, so callers can close the sheet and apply the choice in one
 * handler. Grey fills share the private PubBg color, so inputs, the add tile and the brand field
 * look the same.
 */
package com.lorvero.lorvero.ui.publish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorvero.lorvero.ui.theme.LorveroRed

/** Shared building blocks for the publish forms. */

private val PubBg = Color(0xFFF5F5F5)

/**
 * Rounded white card that stacks its content in a Column with 14dp inner padding; the content
 * lambda runs in ColumnScope, so callers can use weight and align on the children.
 */
@Composable
fun FormCard(header: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(14.dp)
    ) {
        // With a null header, both the title and its 12dp gap are skipped, so the content starts
        // right at the card's padding.
        if (header != null) {
            Text(header, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
        }
        content()
    }
}

/** Small grey caption above a form input. */
@Composable
fun FormLabel(text: String) {
    // Uses black at 60% alpha rather than a fixed grey, so the caption keeps the same tint
    // relation to black text.
    Text(text, color = Color.Black.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
}

/** Filled grey text input used inside a FormCard. */
@Composable
fun FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean = true,
    placeholder: String = "请输入",
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    minHeight: Dp = 48.dp,
) {
    // Both indicator colors are transparent, so no underline shows in any focus state. Only the
    // PubBg fill marks the field, and the 8dp shape rounds it. The heightIn minimum lets
    // multi-line input grow past minHeight instead of clipping.
    TextField(
        value = value, onValueChange = onValueChange, singleLine = singleLine,
        placeholder = { Text(placeholder, color = Color(0xFFBBBBBB), fontSize = 14.sp) },
        keyboardOptions = keyboardOptions,
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        shape = RoundedCornerShape(8.dp),
        colors = TextFieldDefaults.colors(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedContainerColor = PubBg,
            unfocusedContainerColor = PubBg
        )
    )
}

/**
 * Borderless input for label-value rows. number and phone switch the keyboard; a minHeight above
 * the single-line height makes it a multi-line box.
 */
@Composable
fun PlainField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    minHeight: Dp = 24.dp,
    number: Boolean = false,
    phone: Boolean = false,
) {
    // Single-line mode is inferred from the height rather than passed in. The default 24dp gives a
    // single line, while a value such as 80dp gives a wrapping box whose placeholder is pinned to
    // the top-left.
    val singleLine = minHeight <= 24.dp
    // The keyboard type is chosen in order, so number wins when both number and phone are true,
    // and text is used when neither is set.
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = singleLine,
        textStyle = TextStyle(fontSize = 14.sp, color = Color.Black),
        keyboardOptions = KeyboardOptions(
            keyboardType = when { number -> KeyboardType.Number; phone -> KeyboardType.Phone; else -> KeyboardType.Text }
        ),
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
        decorationBox = { inner ->
            Box(contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
                // The placeholder sits in the same Box as the inner field and is drawn beneath it
                // only while value is empty, so it disappears on the first typed character.
                if (value.isEmpty()) Text(placeholder, color = Color(0xFFBBBBBB), fontSize = 14.sp)
                inner()
            }
        }
    )
}

/**
 * Pill-shaped toggle that is red-tinted and outlined when isOn. Clip comes before background and
 * clickable so the fill and ripple follow the circle shape, and padding comes after clickable so
 * the whole padded pill is the touch target. A transparent border is still drawn when off, so the
 * chip size does not change when toggled.
 */
@Composable
fun ChipButton(text: String, isOn: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (isOn) Color(0xFFFFF1F0) else Color(0xFFF5F5F5))
            .border(1.dp, if (isOn) LorveroRed else Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
        color = if (isOn) LorveroRed else Color.Black.copy(alpha = 0.85f),
        fontSize = 13.sp,
        fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Normal
    )
}

@Composable
fun PublishPhotoGrid(uris: List<Uri>, maxImages: Int, onChange: (List<Uri>) -> Unit) {
    // The picker accepts up to 9 items per launch, but the merged list is cut to maxImages. For
    // example, with 7 existing images, maxImages 9 and 4 new picks, the 11 merged URIs become 9.
    // distinct() drops a re-picked URI, and an empty result, as on cancel, leaves the list
    // unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { new ->
        if (new.isNotEmpty()) onChange((uris + new).distinct().take(maxImages))
    }
    // A trailing null cell renders the "add" tile while there is room for more images
    val cells = if (uris.size < maxImages) uris + listOf<Uri?>(null) else uris
    // Cells are laid out three per row, so 4 images plus the add tile give rows of 3 and 2.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        cells.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each tile takes weight 1 and a 1:1 aspect ratio, so three tiles share the row
                // width as equal squares.
                row.forEach { uri ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(6.dp))
                    ) {
                        // The null cell is the add tile, and it can appear only as the last cell.
                        if (uri == null) {
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .background(PubBg)
                                    .clickable {
                                        // Only images are offered; the result arrives in the
                                        // picker callback above.
                                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Filled.Add, "添加图片", modifier = Modifier.size(28.dp), tint = Color(0xFFBBBBBB))
                            }
                        } else {
                            // Crop fills the square tile whatever the source aspect ratio.
                            AsyncImage(model = uri, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // Remove badge over the top-right corner; uris - uri drops the first
                            // matching entry, which is the only one after distinct().
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(20.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                                    .clickable { onChange(uris - uri) },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Filled.Close, "移除", modifier = Modifier.size(13.dp), tint = Color.White)
                            }
                        }
                    }
                }
                // Pads short rows with empty weighted spacers. Without them, a last row of 2 tiles
                // would stretch each tile to half the width instead of a third.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Single-column list of strings in a bottom sheet with a fixed 420dp list height. The picked
 * string is passed back after onDismiss is called.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListPickerSheet(title: String, items: List<String>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth()) {
            // Title centered above the scrolling list.
            Text(title, Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
                // Items are addressed by index, so duplicate strings each get their own row.
                items(items.size) { i ->
                    Text(
                        items[i],
                        Modifier.fillMaxWidth().clickable { onDismiss(); onPick(items[i]) }.padding(horizontal = 20.dp, vertical = 13.dp),
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}

/**
 * Two-pane picker: groups on a fixed 120dp left rail and the selected group's items on the right.
 * Picking an item returns only the item string, not its group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupedPickerSheet(title: String, groups: List<JobGroup>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Starts on the first group. The state is remembered without keys, so the index is kept even
    // if groups changes while the sheet is shown.
    var selected by remember { mutableStateOf(0) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth()) {
            Text(title, Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // getOrNull yields an empty right pane when groups is empty or selected points past
            // its end, instead of throwing.
            val items = groups.getOrNull(selected)?.items ?: emptyList()
            Row(Modifier.fillMaxWidth().height(440.dp)) {
                // The rail highlights the selected row with a white background and red semibold
                // text against the grey rail.
                LazyColumn(Modifier.width(120.dp).fillMaxSize().background(Color(0xFFF7F7F7))) {
                    items(groups.size) { i ->
                        Text(
                            groups[i].label,
                            Modifier
                                .fillMaxWidth()
                                .background(if (i == selected) Color.White else Color.Transparent)
                                .clickable { selected = i }
                                .padding(horizontal = 14.dp, vertical = 13.dp),
                            color = if (i == selected) LorveroRed else Color.Black.copy(alpha = 0.8f),
                            fontSize = 13.sp,
                            fontWeight = if (i == selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
                // Takes the width left over after the 120dp rail.
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    items(items.size) { i ->
                        Text(
                            items[i],
                            Modifier.fillMaxWidth().clickable { onDismiss(); onPick(items[i]) }.padding(horizontal = 16.dp, vertical = 12.dp),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Two-level item-type sheet: parent types on the left and their children on the right. A pick
 * reports the child's name, id and slug together with the parent's slug.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemTypePickerSheet(
    types: List<ItemType>,
    onDismiss: () -> Unit,
    onPick: (itemName: String, itemTypeId: Int, itemSlug: String, categorySlug: String) -> Unit
) {
    // Index into types for the left rail, starting at the first type.
    var selected by remember { mutableStateOf(0) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth()) {
            Text("物品类型", Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // An empty children list, from a missing type or a childless one, leaves the right
            // pane blank.
            val children = types.getOrNull(selected)?.children ?: emptyList()
            Row(Modifier.fillMaxWidth().height(440.dp)) {
                LazyColumn(Modifier.width(120.dp).fillMaxSize().background(Color(0xFFF7F7F7))) {
                    items(types.size) { i ->
                        Text(
                            types[i].name,
                            Modifier
                                .fillMaxWidth()
                                .background(if (i == selected) Color.White else Color.Transparent)
                                .clickable { selected = i }
                                .padding(horizontal = 14.dp, vertical = 13.dp),
                            color = if (i == selected) LorveroRed else Color.Black.copy(alpha = 0.8f),
                            fontSize = 13.sp,
                            fontWeight = if (i == selected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
                // Children are listed for whichever type the rail currently selects.
                LazyColumn(Modifier.weight(1f).fillMaxSize()) {
                    items(children.size) { i ->
                        val c = children[i]
                        // Child rows exist only when getOrNull found a type at selected, so the
                        // category slug is read from the same type whose children are listed.
                        Text(
                            c.name,
                            Modifier
                                .fillMaxWidth()
                                .clickable { onDismiss(); onPick(c.name, c.id, c.slug, types[selected].slug) }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Brand sheet with a list of known brands and a free-text field whose trimmed text is submitted as
 * a custom brand through onCustom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandPickerSheet(
    brands: List<Brand>,
    itemTypeId: Int?,
    onDismiss: () -> Unit,
    onPick: (Brand) -> Unit,
    onCustom: (String) -> Unit
) {
    // The query feeds only the custom-brand confirm action; it does not filter the list below.
    var query by remember { mutableStateOf("") }
    // Brands of the chosen item type, falling back to all brands when none match
    val filtered = remember(brands, itemTypeId) {
        // With no item type, every brand is shown. If itemTypeId is 3 and no brand has type 3,
        // ifEmpty restores the full list rather than showing nothing. The result is recomputed
        // only when brands or itemTypeId change.
        if (itemTypeId == null) brands
        else brands.filter { it.itemTypeId == itemTypeId }.ifEmpty { brands }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth()) {
            Text("品牌", Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Styled like FormInput, with a transparent indicator and a PubBg fill, but at a
                // fixed 48dp height.
                TextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        focusedContainerColor = PubBg,
                        unfocusedContainerColor = PubBg
                    )
                )
                // Confirm is disabled while the query is empty or only whitespace. An entry of "
                // Acme " is sent as "Acme".
                Text(
                    "确定",
                    Modifier
                        .clickable(enabled = query.trim().isNotEmpty()) { onDismiss(); onCustom(query.trim()) }
                        .padding(horizontal = 12.dp),
                    color = LorveroRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // Known brands are shown by displayName, and the whole Brand object is passed back on
            // pick.
            LazyColumn(Modifier.fillMaxWidth().height(380.dp)) {
                items(filtered.size) { i ->
                    Text(
                        filtered[i].displayName,
                        Modifier.fillMaxWidth().clickable { onDismiss(); onPick(filtered[i]) }.padding(horizontal = 20.dp, vertical = 12.dp),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/** Shared publish success view — pendingReview shows the review copy. */
@Composable
fun PublishSuccessView(pendingReview: Boolean, onDone: () -> Unit) {
    // spacedBy with CenterVertically keeps 14dp gaps and centers the whole group vertically on the
    // full white screen.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon and its orange or green tint both switch on pendingReview, and the two text
        // lines below follow the same flag.
        Icon(
            if (pendingReview) Icons.Filled.HourglassTop else Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = if (pendingReview) Color(0xFFFA8C16) else Color(0xFF52C41A)
        )
        Text(
            if (pendingReview) "已提交，等待审核" else "发布成功",
            fontSize = 19.sp, fontWeight = FontWeight.SemiBold
        )
        Text(
            if (pendingReview) "审核通过后将自动上架展示" else "你的信息已经上架展示",
            color = Color.Gray, fontSize = 13.sp
        )
        // Adds 8dp on top of the 14dp spacing to set the button apart from the text.
        Spacer(Modifier.height(8.dp))
        // Pill button; onDone is the only exit the view offers, and the view never navigates
        // itself.
        Text(
            "查看我的发布",
            modifier = Modifier
                .clip(CircleShape)
                .background(LorveroRed)
                .clickable { onDone() }
                .padding(horizontal = 40.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
