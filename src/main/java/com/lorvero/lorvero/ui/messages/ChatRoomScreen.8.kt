package com.lorvero.lorvero.ui.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private fun openProductUrl(
    payload: ProductCardPayload,
    scope: BoxScope,
    context: Context,
) {
    payload.productUrl?.let {
        // Any failure to start the activity is swallowed, such as no app handling the URL, so a
        // tap never crashes the screen. A null productUrl does nothing.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }
}

private fun openMedia(onMediaClick: (String?) -> Unit, message: ChatMessage) {
    // The URL may be null; the callback receives it unchanged.
    onMediaClick(message.mediaUrl)
}

// Only the sender's own messages open the menu on long press.
private fun openMenuOnLongPress(isMine: Boolean, showMenu: MutableState<Boolean>) {
    if (isMine) showMenu.value = true
}

private fun doNothing() {
}

private fun openMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = true
}

private fun dismissMenu(showMenu: MutableState<Boolean>) {
    showMenu.value = false
}

// Items of the message's dropdown menu: copy for text messages, delete for own messages.
@Composable
private fun ColumnScope.MessageMenuItems(
    message: ChatMessage,
    clipboard: ClipboardManager,
    isMine: Boolean,
    onDeleteRequest: () -> Unit,
    showMenu: MutableState<Boolean>,
) {
    if (message.type == "text") {
        DropdownMenuItem(
            text = { Text("Copy") },
            onClick = {
                showMenu.value = false
                clipboard.setText(AnnotatedString(message.content ?: ""))
            },
        )
    }
    if (isMine) {
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = {
                showMenu.value = false
                onDeleteRequest()
            },
        )
    }
}

@Composable
private fun BubbleAvatar(imageUrl: String?) {
    // One modifier serves both branches, so the placeholder keeps the image's 40dp size and
    // rounded clip.
    val mod = Modifier
        .size(40.dp)
        .clip(RoundedCornerShape(6.dp))
    if (imageUrl != null) {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = mod,
        )
    } else {
        // With no URL, a grey box of the same size stands in for the avatar.
        Box(modifier = mod.background(Color(0xFFCCCCCC)))
    }
}
