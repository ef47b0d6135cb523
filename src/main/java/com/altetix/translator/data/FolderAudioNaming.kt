/*
 * Builds export file names of the form record_<id>_<title><ext>. Characters from the regex are
 * replaced and titles are shortened. unique then adds number suffixes to clashing names, using a
 * caller-owned set that it updates.
 */
package com.altetix.translator.data

import java.util.Locale

object FolderAudioNaming {
    fun safePart(raw: String?): String {
        val text = raw.orEmpty()
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
        // The title is cut to 80 characters after replacement. A title that ends up blank falls
        // back to "audio" in base.
        return text.take(80)
    }

    fun extension(raw: String?): String {
        val ext = raw.orEmpty()
            .trim()
            .removePrefix(".")
            .ifBlank { "wav" }
            .lowercase(Locale.ROOT)
        return ".$ext"
    }

    fun base(id: Long, title: String?, rawExtension: String?): String {
        val safeTitle = safePart(title).ifBlank { "audio" }
        return "record_${id}_$safeTitle${extension(rawExtension)}"
    }

    fun unique(candidate: String, used: MutableSet<String>): String {
        if (used.add(candidate)) return candidate
        // A name without a dot has no extension and gets bare suffixes such as "clip_2".
        val ext = candidate.substringAfterLast('.', missingDelimiterValue = "")
        // A trailing _digits run is stripped first, so a clash on "take_3.wav" tries "take_2.wav"
        // instead of "take_3_2.wav".
        val stem = candidate.substringBeforeLast('.').replace(Regex("_\\d+$"), "")
        var index = 2
        while (true) {
            val next = if (ext.isBlank()) {
                "${stem}_$index"
            } else {
                "${stem}_$index.$ext"
            }
            if (used.add(next)) return next
            index += 1
        }
    }
}
