/*
 * Copies a picked video from a content Uri into the cache and reads one frame as its thumbnail.
 * The copy and frame read run in the caller's coroutine context; only the state updates switch to
 * Dispatchers.Main. Picking a video clears any picked images, and loadingVideo is reset whether
 * the pick succeeded or failed.
 */
package com.lorvero.lorvero.ui.circle

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 选视频：拷贝到缓存并从缓存文件取封面帧，再回主线程更新状态；失败则删除缓存文件 */
internal suspend fun pickVideoFile(
    context: Context, uri: Uri,
    videoFile: MutableState<File?>,
    videoMime: MutableState<String?>,
    videoThumb: MutableState<Bitmap?>,
    imageUris: MutableState<List<Uri>>,
    loadingVideo: MutableState<Boolean>,
) {
    val mime = context.contentResolver.getType(uri) ?: "video/mp4"
    // Only QuickTime is saved as mov; every other type, including the fallback, is saved as mp4.
    val ext = if (mime == "video/quicktime") "mov" else "mp4"
    val out = File(context.cacheDir, "publish_${System.currentTimeMillis()}.$ext")
    val r = runCatching {
        // If openInputStream returns null, !! throws here, and runCatching records that as a
        // failure.
        context.contentResolver.openInputStream(uri)!!.use { ip ->
            out.outputStream().use { op -> ip.copyTo(op) }
        }
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(out.path)
            // The frame may be null, which still counts as success and leaves the thumbnail empty.
            mmr.frameAtTime // 取封面帧
        } finally {
            mmr.release()
        }
    }
    withContext(Dispatchers.Main) {
        r.onSuccess { frame ->
            videoFile.value = out; videoMime.value = mime; videoThumb.value = frame
            imageUris.value = emptyList() // 互斥：选视频清空已选图片
        }
        // A failed pick deletes the partly written copy.
        if (r.isFailure) out.delete()
        loadingVideo.value = false
    }
}
