package com.altetix.translator.session

/**
 * Forwards captured PCM to the session.
 */
internal val beginEnginesPcmSink: (ByteArray, Int) -> Unit = { pcm, size ->
    SessionController.feedPcm(pcm, size)
}
