/*
 * Copies a recording into the shared Downloads collection through MediaStore: it inserts a pending
 * entry, streams the bytes in, then publishes the entry by clearing IS_PENDING. The eligible
 * callback is checked before the insert, before every 64 KiB block and before publishing, so the
 * caller can abort mid-copy. On success it returns the content URI string; on any failure it
 * deletes the entry and returns null.
 */
package com.altetix.translator.audio

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object RecordingDownloads {
    fun save(
        context: Context,
        source: File,
        mimeType: String = if (source.extension.equals("wav", true)) "audio/wav" else "audio/mp4",
        eligible: () -> Boolean = { true }
    ): String? {
        if (!eligible()) return null
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, source.name)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/易译"
            )
            // A pending entry stays hidden from other apps until it is published.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val target = resolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            values
        ) ?: return null
        return try {
            resolver.openOutputStream(target)?.use { out ->
                source.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        check(eligible()) { "Export owner changed" }
                        val count = input.read(buffer)
                        if (count < 0) break
                        out.write(buffer, 0, count)
                    }
                }
            } ?: error("Downloads stream unavailable")
            check(eligible()) { "Export owner changed" }
            val publish = ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            // An update that touches no rows counts as failure.
            check(resolver.update(target, publish, null, null) > 0)
            target.toString()
        } catch (throwable: Throwable) {
            // Drop the half-written pending entry.
            runCatching { resolver.delete(target, null, null) }
            null
        }
    }
}
