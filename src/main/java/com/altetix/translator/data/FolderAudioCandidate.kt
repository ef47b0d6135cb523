/*
 * Carries a record id and title with an audio path that may be null.
 */
package com.altetix.translator.data

data class FolderAudioCandidate(
    val id: Long,
    val title: String,
    val audioPath: String?
)
