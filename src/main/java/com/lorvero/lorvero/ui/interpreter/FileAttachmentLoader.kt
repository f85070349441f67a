/*
 * Copies a picked content URI into the app cache under its display name and passes the copy's path
 * to stageFilePath, which updates the pending attachments or the error text.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

internal class FileAttachmentLoader(
    private val context: Context,
    private val uri: Uri,
    private val pending: SnapshotStateList<PendingAttachment>,
    private val errorText: MutableState<String>,
) {
    suspend fun load() {
        // If the stream can't be opened or read, the method returns without writing or staging
        // anything.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return
        var name = ""
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: ""
        }
        // Used when the name column is missing, the cursor is empty or the value is null.
        if (name.isEmpty()) name = "audio.opus"
        // Keep only the last path segment so the copy stays inside the cache directory.
        val file = File(context.cacheDir, "tchat-pick-${File(name).name}").apply { writeBytes(bytes) }
        stageFilePath(pending, errorText, file.absolutePath)
    }
}
