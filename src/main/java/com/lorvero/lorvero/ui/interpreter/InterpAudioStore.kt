/*
 * Saves each interpreter turn's voice clip as a WAV file in a per-session folder under the app's
 * files directory, and reads it back for replay. put adds a 44-byte header to raw 16-bit PCM; get
 * returns the bytes or null.
 */
package com.lorvero.lorvero.ui.interpreter

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 对话翻译每轮 AI 语音的本地存档：每个会话一个目录，每轮一个 WAV 文件（seq 从 1 起），
 * 供历史详情回放。
 */
object InterpAudioStore {
    private fun dir(context: Context, sessionId: Int): File =
        File(context.filesDir, "interp-audio/$sessionId").apply { mkdirs() }

    /** 存一轮的 16 位 PCM（加 WAV 头）；会话 id、序号无效或数据为空时不存。 */
    fun put(context: Context, sessionId: Int, seq: Int, pcm: ByteArray, rate: Int, channels: Int) {
        if (sessionId <= 0 || seq <= 0 || pcm.isEmpty()) return
        // Write errors are swallowed, so that turn simply has no stored clip.
        runCatching { File(dir(context, sessionId), "$seq.wav").writeBytes(wav(pcm, rate, channels)) }
    }

    /** 取一轮的 WAV 字节；没有时为 null。 */
    fun get(context: Context, sessionId: Int, seq: Int): ByteArray? {
        val f = File(dir(context, sessionId), "$seq.wav")
        return if (f.isFile) runCatching { f.readBytes() }.getOrNull() else null
    }

    private fun wav(pcm: ByteArray, rate: Int, channels: Int): ByteArray {
        // Samples are two bytes each, so 16000 Hz mono gives 32000 bytes per second and a block
        // align of 2.
        val byteRate = rate * channels * 2
        val b = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(byteRate).putShort((channels * 2).toShort()).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size).put(pcm)
        return b.array()
    }
}
