/*
 * Holds one server test outcome; the optional text fields default to empty strings.
 */
package com.altetix.translator.engine

data class ServerTestResult(
    val ok: Boolean,
    val latencyMs: Long,
    val message: String,
    val version: String = "",
    val asrProvider: String = "",
    val mtModel: String = "",
    val raw: String = "",
)
