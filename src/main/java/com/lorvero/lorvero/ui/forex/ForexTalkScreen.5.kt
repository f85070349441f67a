/*
 * Provides the building blocks of a forex talk screen: text-change handlers, an image grid section
 * with a photo-picker tile, a submit helper, a cycling currency chip and a modal composer that
 * publishes a post. The callers own all state and pass it in as MutableState objects. The small
 * setter helpers below only assign to that state, and Compose recomposes whatever reads it. The
 * composer works on its own: it keeps its own text and sending flag and calls
 * ForexRepository.createPost directly.
 */
package com.lorvero.lorvero.ui.forex

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Rejects any edit that would make the text longer than 600 characters and keeps the old text
 * instead of cutting it. For example, pasting 650 characters leaves the field as it was. The
 * composer below truncates instead.
 */
private fun onLimitedTextChanged(
    text: MutableState<String>,
    next: String
) {
    if (next.length <= 600) setText(text, next)
}

private fun onFirstTextChanged(
    text: MutableState<String>,
    next: String
) {
    setFirstText(text, next)
}

private fun onSecondTextChanged(
    text: MutableState<String>,
    next: String
) {
    setSecondText(text, next)
}

private fun androidx.compose.foundation.lazy.grid.LazyGridScope.addImageItems(
    imageUris: MutableState<List<Uri>>,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // The list is read once and the removal lambdas filter that snapshot by index. For example,
    // removing index 1 from [a, b, c] stores [a, c].
    val value = getImageUris(imageUris)
    items(value.size) { index ->
        ImageThumb(
            uri = value[index],
            onRemove = { setImageUris(imageUris, value.filterIndexed { i, _ -> i != index }) }
        )
    }

    // At most six images; the add tile is shown only while there is room.
    if (getImageUris(imageUris).size < 6) {
        item {
            Box(
                modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F5F5))
                    .clickable {
                        // The launcher's Uri? result type means one image per launch. Its result
                        // handling belongs to whoever registered the launcher.
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "添加图片",
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}

/**
 * Of its parameters, only the scope, the submitting flag and the callback are used here.
 */
private fun submitForexPost(
    scope: kotlinx.coroutines.CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    context: android.content.Context,
    firstText: MutableState<String>,
    secondText: MutableState<String>,
    amount: MutableState<Double>,
    currencies: MutableState<List<FXCurrency>>,
    onSubmitted: () -> Unit
) {
    // The flag is set before the coroutine starts, so it is already true on the next frame. The
    // finally block clears it even if onSubmitted throws or the scope is cancelled.
    setSubmitting(isSubmitting, true)
    scope.launch {
        try {
            onSubmitted()
        } finally {
            setSubmitting(isSubmitting, false)
        }
    }
}

/**
 * Shows the current code and leaves the choice of the next code to the caller through onClick.
 */
@Composable
private fun CurrencyChip(
    code: String,
    onClick: (String) -> Unit
) {
    // A code missing from this list gets indexOf -1, so a tap gives (-1 + 1) % 6 = 0 and yields
    // "USD". For example, "HKD" at index 5 wraps to "USD", and "CNY" at index 2 moves to "EUR".
    val codes = listOf("USD", "BRL", "CNY", "EUR", "JPY", "HKD")
    Text(
        text = code,
        modifier = Modifier.clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF0F0F0))
            // Each tap switches to the next code in the list, wrapping around.
            .clickable { onClick(codes[(codes.indexOf(code) + 1) % codes.size]) }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color(0xFF1A1A1A),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Like the setters that follow, this only writes the value. Readers of the state recompose when it
 * changes.
 */
private fun setPosts(state: MutableState<List<FXPost>>, value: List<FXPost>) {
    state.value = value
}

private fun setPageCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setPageIndex(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Reads through State, so it can take a read-only handle to the flag.
 */
private fun isComposerOpen(state: State<Boolean>): Boolean = state.value

private fun setText(state: MutableState<String>, value: String) { state.value = value }

private fun setImageUris(state: MutableState<List<Uri>>, value: List<Uri>) { state.value = value }

private fun setCurrencies(state: MutableState<List<FXCurrency>>, value: List<FXCurrency>) {
    state.value = value
}

private fun setFirstText(state: MutableState<String>, value: String) { state.value = value }

private fun setSecondText(state: MutableState<String>, value: String) { state.value = value }

private fun setAmount(state: MutableState<Double>, value: Double) { state.value = value }

@Composable
private fun ForexTalkComposer(onCancel: () -> Unit, onSubmit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Both values are remembered locally, so a draft and the in-flight flag are lost when the
    // composer leaves composition.
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(28.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(14.dp)) {
            Text("写汇评", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            // take(500) truncates instead of rejecting: a 520-character paste keeps its first 500
            // characters. maxLines limits the visible lines, not the length.
            OutlinedTextField(
                value = text, onValueChange = { text = it.take(500) },
                placeholder = { Text("今日汇评/抓面,500 字内") }, maxLines = 6, singleLine = false,
                modifier = Modifier.fillMaxWidth().height(140.dp),
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                androidx.compose.material3.OutlinedButton(onClick = onCancel) { Text("取消") }
                Spacer(Modifier.width(6.dp))
                // The check inside the handler repeats the enabled condition so that a second tap
                // before recomposition cannot send twice. Whitespace-only text trims to empty and
                // is never sent.
                Button(onClick = {
                    val body = text.trim()
                    if (body.isNotEmpty() && !sending) {
                        sending = true
                        scope.launch {
                            // runCatching turns any thrown exception into a failure result. also
                            // clears sending before either branch runs, so the button is enabled
                            // again after both success and failure. On failure a toast shows the
                            // exception's message, or the fallback text when the message is null.
                            runCatching { ForexRepository.createPost(body, "general", null) }
                                .also { sending = false }
                                .onSuccess { onSubmit() }
                                .onFailure { Toast.makeText(ctx, it.message ?: "发布失败", Toast.LENGTH_SHORT).show() }
                        }
                    }
                }, enabled = !sending && text.trim().isNotEmpty()) { Text("发布") }
            }
        }
    }
}
