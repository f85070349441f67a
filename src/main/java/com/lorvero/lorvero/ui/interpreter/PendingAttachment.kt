package com.lorvero.lorvero.ui.interpreter

/** Picked file, held in memory as raw bytes. */
data class PendingAttachment(
    val kind: String,
    val bytes: ByteArray,
    val filename: String,
    val mime: String,
) {
    /** Human-readable size, in KB, or in MB above 999 KB. */
    val sizeLabel: String
        get() {
            // For example, 1,536,000 bytes is 1500 KB and shows as "1.5MB", while 512,000 bytes
            // shows as "500KB".
            val kb = bytes.size / 1024.0
            return if (kb > 999) "%.1fMB".format(kb / 1024.0) else "%.0fKB".format(kb)
        }
}
