/*
 * Holds an optional path plus exported, missing and failed counts.
 */
package com.altetix.translator.data

data class FolderAudioExport(
    val path: String?,
    val exported: Int,
    val missing: Int,
    val failed: Int
)
