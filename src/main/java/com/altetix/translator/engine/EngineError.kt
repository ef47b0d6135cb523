package com.altetix.translator.engine

/**
 * 引擎错误：code 为统一错误码，message 为给用户看的中文说明。
 *
 * recoverable = true means the user can act on the error (sign in again, top up minutes, fix the
 * server address or language) and the engine will not retry by itself; recoverable = false marks
 * errors the engine recovers from on its own, such as NETWORK_ERROR with its automatic reconnect.
 */
data class EngineError(
    val code: String,
    val message: String,
    val recoverable: Boolean = true,
) {
    /** The session cannot go on without the user: true for every error the engine does not retry itself. */
    val fatal: Boolean get() = recoverable
}
