package com.lorvero.lorvero.ui.forex

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

// Bottom sheet for composing a forex talk post: loads the currency list once and
// refreshes the anchor rate whenever the base or quote currency changes.
@Composable
private fun ForexTalkComposer(onDismiss: () -> Unit, onPosted: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var content by remember { mutableStateOf("") }
    var selectedUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var currencies by remember { mutableStateOf<List<FXCurrency>>(emptyList()) }
    var base by remember { mutableStateOf("USD") }
    var quote by remember { mutableStateOf("BRL") }
    var anchorRate by remember { mutableStateOf<Double?>(null) }
    var showSheet by remember { mutableStateOf(false) }
    // maxItems limits a single pick only, not the running total.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 6)) { uris ->
        if (uris.isNotEmpty()) {
            // Keep earlier picks, drop repeats and cap at six across picks: with 4 chosen and 4
            // new distinct URIs, the last 2 new ones are dropped.
            selectedUris = (selectedUris + uris).distinct().take(6)
        }
    }

    // Keyed on Unit so the list loads once while this composable stays composed; on failure it
    // stays empty.
    LaunchedEffect(Unit) {
        runCatching { ForexService.currencies() }
            .onSuccess { currencies = it }
    }
    // Restarts whenever base or quote changes, cancelling any pending request; a failed fetch
    // keeps the prior anchorRate.
    LaunchedEffect(base, quote) {
        runCatching { ForexService.quote(base, quote) }
            .onSuccess { anchorRate = it.rate }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        ForexTalkSheetContent(photoLauncher, scope, context, onPosted, onDismiss, content, base, quote, anchorRate, selectedUris, showSheet, /* onContentChange= */ { content = it }, /* onBaseChange= */ { base = it }, /* onQuoteChange= */ { quote = it }, /* onAnchorRateChange= */ { anchorRate = it }, /* onSelectedUrisChange= */ { selectedUris = it }, /* onShowSheetChange= */ { showSheet = it }, this@ModalBottomSheet)
    }
}
