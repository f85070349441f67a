package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateList

private fun takePictureCapture(context: Context, uri: Uri, pending: SnapshotStateList<PendingAttachment>) {
                // A null stream or failed open stages nothing; use closes the stream after
                // reading.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) {
                    stageCaptured(pending, bytes)
                }
}
